package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;

import com.br.tallania.R;

/**
 * Edits the nick in params[0] and returns the trimmed text: ChangeIPDialog under the nick title.
 */
public class ChangeNameDialog extends ChangeIPDialog {

	public ChangeNameDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		Dialog alert = super.onCreateDialog();
		alert.setTitle(R.string.nick);

		return alert;
	}
}
