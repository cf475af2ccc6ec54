/*
 * Builds and shows a square profile card for a TalkChat. The card has the nick, a gender-and-age
 * line, a needs-evaluation marker, an image slider and an overflow menu. The whole view is built
 * while holding the talk's monitor. The menu's report entry opens ReportProfileDialog. That
 * dialog's reason is then sent from a background executor to ReportProfileController, with a new
 * TalkChat built on the spot when no stored talk exists for the profile. Any exception while
 * building is logged and null is returned.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.tallania.R;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.controller.ReportProfileController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.ImageProfile;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.util.AppUtils;
import com.tallania.profileimages.ImageGallery;
import com.crashlytics.android.Crashlytics;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.util.ArrayList;
import java.util.List;

public class DialogProfile extends BaseDialog {
	
	/**
	 * Must be non-null. synchronized on null throws a NullPointerException, which the catch below
	 * turns into a null return.
	 */
	private TalkChat talk;
	
	/**
	 * There are no params; everything shown comes from the talk.
	 */
	public DialogProfile(Context context, CallbackDialog callback, TalkChat talk) {

		super(context, null, callback);
		
		this.talk = talk;
	}

	@Override
	public Dialog onCreateDialog() {

		// The view is built while holding the talk's monitor, so code synchronizing on the same
		// TalkChat cannot interleave. Click listeners run later, outside the lock.
		try {
            // lock profile
            synchronized (talk) {
                LayoutInflater inflater = LayoutInflater.from(context);
                AlertDialog alert;

                final View layout = inflater.inflate(R.layout.dialog_info_perfil, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(layout);

                final ImageButton btnMoreButton = layout.findViewById(R.id.btn_more);
                btnMoreButton.setOnClickListener(v -> {

                    PopupMenu popup = new PopupMenu(context, btnMoreButton);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    menuInflater.inflate(R.menu.info_profile, popup.getMenu());

                    popup.setOnMenuItemClickListener(item -> {

                    // Only the report entry does something; every item click still returns true,
                    // which marks it as handled.
                    if (item.getItemId() == R.id.action_report) dialogReport();

                    return true;
                });

                popup.show();

                });

                TextView valueApelido = layout.findViewById(R.id.valueApelido);
                valueApelido.setText(talk.getNick());

                TextView ageView = layout.findViewById(R.id.item_age);

                LinearLayout needEval = layout.findViewById(R.id.needEval);
                needEval.setVisibility(talk.isNeedEval()?View.VISIBLE:View.GONE);

                // The man label is used only for a gender of "H" in any case. Null or any other
                // value gets the woman label. The line reads label + ", " + age.
                if(talk.getGender() != null && talk.getGender().equalsIgnoreCase("H")){

                    ageView.setText(context.getText(R.string.man)+", "+talk.getAge());
                } else {

                    ageView.setText(context.getText(R.string.woman)+", "+talk.getAge());
                }

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);

                // The card side is the smaller screen dimension, so it fits in both orientations.
                // For example, a 1080x2280 portrait screen and a 2280x1080 landscape screen both
                // give 1080.
                int width = metrics.widthPixels;

                if(metrics.heightPixels<width){

                    width = metrics.heightPixels;
                }

                SliderLayout mDemoSlider = layout.findViewById(R.id.slider);
                mDemoSlider.stopAutoCycle();

                // A non-empty profile image switches on the gallery slider. Otherwise one
                // default-avatar slide is shown.
                if(!AppUtils.isEmpty(talk.getImageProfile())){

                    mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                    mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);

                    mDemoSlider.getLayoutParams().height = width;
                    mDemoSlider.getLayoutParams().width = width;

                    List<String> urls = new ArrayList<>();

                    // Loaded gallery images are preferred. When the list is null or empty, only
                    // the profile image URL is shown.
                    if (talk.getImages() != null && !talk.getImages().isEmpty()) {

                        // get all loaded images
                        for (Object image : talk.getImages()) {

                            // Elements that are neither ImageProfile nor ImageGallery are skipped,
                            // so the slider can have fewer slides than getImages() has entries.
                            if (image instanceof ImageProfile)
                                urls.add(((ImageProfile) image).getImg());
                            else if (image instanceof ImageGallery)
                                urls.add(((ImageGallery) image).getImg());
                        }
                    } else urls.add(talk.getImageProfile());

                    // url is final so each slide's click listener captures its own URL. That URL
                    // is passed under the key "file" to the full-screen image activity.
                    for (final String url : urls) {

                        DefaultSliderView textSliderView = new DefaultSliderView(context);
                        // When an image fails to load, the slide shows the default avatar instead.
                        textSliderView.error(R.drawable.default_avatar)
                                .image(url)
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                .setOnSliderClickListener((view) -> {

                            Bundle bundle = new Bundle();
                            bundle.putString("file", url);

                            final Intent intent = new Intent(context, SingleTouchImageViewActivity.class);
                            intent.putExtras(bundle);

                            context.startActivity(intent);
                        });

                        mDemoSlider.addSlider(textSliderView);
                    }

                } else {

                    // This fallback slide has no click listener, so tapping it opens nothing.
                    DefaultSliderView textSliderView = new DefaultSliderView(context);
                    textSliderView.image(R.drawable.default_avatar)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop);

                    mDemoSlider.addSlider(textSliderView);

                    mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                    mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);
                    mDemoSlider.stopAutoCycle();

                    mDemoSlider.getLayoutParams().height = width;
                    mDemoSlider.getLayoutParams().width = width;
                }

                alert = builder.create();
                alert.setCancelable(true);
                alert.show();
                // Sizes the dialog window to the same square side as the slider, so the card
                // matches the image area.
                alert.getWindow().setLayout(width, width);

                return alert;
            }
		
		} catch (Exception e) {
			
			Log.e("DialogProfile", e.getLocalizedMessage(), e);
			
			Crashlytics.logException(e);
		}
		
		// Reached only when an exception was caught, so callers must expect a null Dialog.
		return null;
	}

	/**
	 * Opens the report dialog with its second reason preselected, and sends the chosen reason for
	 * this talk's profile.
	 */
	private void dialogReport(){

		ReportProfileDialog dialog = new ReportProfileDialog(context, null, (args) -> {

            // args[0] is the int serverId that ReportProfileDialog passes. That dialog calls back
            // only when a reason is selected.
            final int reason = (int) args[0];

            // The lookup and the report run on the executor, so the dialog's UI thread does not do
            // this work.
            UserController.getInstance().getExecutor().execute(()-> {

                try {
					// A stored talk is reused when one exists for the profile. Otherwise a new
					// TalkChat is built with the profile id and a generated uid, so the controller
					// always gets a talk.
					TalkChat reportedTalk = TalkController.getInstance().getTalkByProfile(talk.getIdProfile());

					if (reportedTalk == null) {

						reportedTalk = new TalkChat();
						reportedTalk.setIdProfile(talk.getIdProfile());
						reportedTalk.setIdServer(reportedTalk.generateUid());
					}

					// Passes the reason, the literal "PROFILE_DIALOG", the talk and true. Any
					// failure is only logged, and the user is not told.
					ReportProfileController.getInstance().add(reason, "PROFILE_DIALOG", reportedTalk, true);

				} catch (Exception e) {

                    Crashlytics.logException(e);
                }
            });
        });

        // Must run before select, because onCreateDialog creates the adapter that select uses.
        // Calling them in the other order throws a NullPointerException.
        dialog.onCreateDialog();
        // Position 1 of ReportProfileDialog's five reasons is report_item_2, whose serverId is
        // 102.
        dialog.select(1);
	}
}
