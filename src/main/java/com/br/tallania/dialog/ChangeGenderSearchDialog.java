package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.br.tallania.R;

/**
 * Picks the searched gender, starting at params[0] ("H", "M" or "O"), and returns {men, women}
 * as Booleans: {true, false} for men, {false, true} for women and {false, false} for both, which
 * the callers store as "O".
 */
public class ChangeGenderSearchDialog extends BaseDialog {

	public ChangeGenderSearchDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		CharSequence[] items = {context.getText(R.string.man), context.getText(R.string.woman), context.getText(R.string.both)};
		String old = (String) params[0];
		int checked = "H".equalsIgnoreCase(old) ? 0 : "M".equalsIgnoreCase(old) ? 1 : 2;

		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.gender_search)
				.setSingleChoiceItems(items, checked, (dialog, which) -> {
					callback.done(which == 0, which == 1);
					dialog.dismiss();
				})
				.setNegativeButton(R.string.btn_cancel, (dialog, id) -> dialog.cancel())
				.create();
		alert.show();

		return alert;
	}
}
