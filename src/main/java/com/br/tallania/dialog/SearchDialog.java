/*
 * Shows a loader while a presence search runs and waits for its result on EventBus. onCreateDialog
 * registers this instance and starts either a list search or a single search, depending on
 * AppConstants.SHOW_RESULT_IN_LIST. The matching result event closes the loader, unregisters and
 * calls back. Cancelling, or a failure, unregisters and sets the cancel flag. Once cancel is set,
 * events that arrive late are ignored.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.br.tallania.R;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.util.AppConstants;
import com.crashlytics.android.Crashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDialog extends BaseDialog {

	private static final String TAG = "SearchDialog";

	/**
	 * Static, so it counts onCreateDialog calls across all instances, and nothing here resets it.
	 * The list-mode callback gets this value; for example, the third search in the process passes
	 * 3.
	 */
	private static int count = 0;

	private Dialog alert;
	private boolean cancel = false;

	public SearchDialog(Context context, CallbackDialog callbackDialog) {

		super(context, null, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		// Reset so an instance that was cancelled before reacts to events again.
		cancel = false;

		// Registers before the search starts so a fast result event is not missed.
		EventBus.getDefault().register(this);

		LayoutInflater inflater = LayoutInflater.from(context);

		final View layout = inflater.inflate(R.layout.loader_main, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);

		builder.setCancelable(true)
		.setOnCancelListener(dialog -> {

            EventBus.getDefault().unregister(this);
            cancel = true;
        })
		.setNegativeButton(context.getResources().getText(R.string.btn_cancel), (dialog, id) -> {

            EventBus.getDefault().unregister(this);
            cancel = true;

            alert.dismiss();
        });

		// When the previous dialog is still showing it is kept, and this new builder and its
		// listeners are discarded.
		if(alert == null || !alert.isShowing()) {

			alert = builder.create();

			alert.show();
		}

		++count;

		try{

			final PresenceController presenceController = PresenceController.getInstance();

			if(AppConstants.SHOW_RESULT_IN_LIST) {

				presenceController.searchList(0);

			} else
				presenceController.search(true);

		} catch (Exception e) {

			Crashlytics.logException(e);
			// When the search cannot start, the loader is closed and the subscription dropped so
			// no later event calls back.
			closeAlert();
			EventBus.getDefault().unregister(this);
		}

		return alert;
	}

	public void closeAlert(){

		if (alert != null && alert.isShowing()) {

			try{

				// Set before dismiss so any event that arrives afterwards is ignored.
				cancel = true;

				alert.dismiss();

			} catch (IllegalArgumentException e){

				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached. It is logged and ignored.
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * MAIN thread mode delivers the event on the UI thread, which is where closeAlert and the
	 * callback run.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onResultSearchList(final ResultSearchListEvent event) {

		try {

			if (!cancel) {

				closeAlert();
				EventBus.getDefault().unregister(this);

				// Only the running search count is passed; the event itself is not forwarded.
				callback.done(new Object[]{count});
			}

		} catch (Exception e) {

			Crashlytics.logException(e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onResultSearch(final ResultSearchEvent event) {

		try {

			Log.d(TAG, "onResultSearch");

			if (!cancel) {

                // A null result retries after 1.5 s with search(false) and stays registered for
                // the next event. Cancelling stops further retries; a failed retry closes the
                // loader.
                if (event.getSearch() == null) {

                    // try again
                    new Thread(() -> {

                            try {

                                Thread.sleep(1500L);
                                PresenceController.getInstance().search(false);

                            } catch (Exception e) {

                                Crashlytics.logException(e);
                                closeAlert();
                                EventBus.getDefault().unregister(this);
                            }

                    }).start();

                } else {

                    // Unregisters before the callback so a second result cannot reach it again.
                    EventBus.getDefault().unregister(this);
                    callback.done(new Object[]{event});
                }
            }

		} catch (Exception e) {

			Crashlytics.logException(e);
		}
	}
}
