/*
 * Shows a fixed title and message with a single OK button; it takes no params and no callback, so
 * nothing is reported back.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.br.tallania.R;

/**
 * Shows the rules for profile photos.
 */
public class TermsImageDialog extends BaseDialog {

	public TermsImageDialog(Context context) {

		super(context, null, null);
	}

	@Override
	public Dialog onCreateDialog() {

		// A null listener lets OK simply close the dialog.
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.action_rules)
				.setMessage(R.string.terms_image)
				.setPositiveButton(R.string.btn_ok, null)
				.create();
		alert.show();

		return alert;
	}
}
