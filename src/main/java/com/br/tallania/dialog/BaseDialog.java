package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs: subclasses read their input from params, build and show the dialog
 * in onCreateDialog, and hand their answer to callback.
 */
public abstract class BaseDialog {

	protected Context context;
	protected Object[] params;
	protected CallbackDialog callback;

	public BaseDialog(Context context, Object[] params, CallbackDialog callback) {

		this.context = context;
		this.params = params;
		this.callback = callback;
	}

	/**
	 * Builds the dialog, shows it and returns it.
	 */
	public abstract Dialog onCreateDialog();
}
