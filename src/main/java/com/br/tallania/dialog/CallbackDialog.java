package com.br.tallania.dialog;

/**
 * Receives a dialog's answer; what the values are is told by each dialog.
 */
public interface CallbackDialog {

	void done(Object... values);
}
