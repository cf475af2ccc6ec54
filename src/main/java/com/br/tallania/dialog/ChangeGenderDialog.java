/*
 * Shows man and woman as a single-choice list preselected from params[0] and reports the picked
 * code as soon as an item is tapped.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.br.tallania.R;

/**
 * Picks the user's gender, starting at params[0], and returns "H" (man) or "M" (woman).
 */
public class ChangeGenderDialog extends BaseDialog {

	public ChangeGenderDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		CharSequence[] items = {context.getText(R.string.man), context.getText(R.string.woman)};
		// Anything other than "H" in any case, null included, preselects woman.
		int checked = "H".equalsIgnoreCase((String) params[0]) ? 0 : 1;

		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.gender)
				.setSingleChoiceItems(items, checked, (dialog, which) -> {
					// The callback runs before the dismiss; Cancel closes the dialog without
					// calling it.
					callback.done(which == 0 ? "H" : "M");
					dialog.dismiss();
				})
				.setNegativeButton(R.string.btn_cancel, (dialog, id) -> dialog.cancel())
				.create();
		alert.show();

		return alert;
	}
}
