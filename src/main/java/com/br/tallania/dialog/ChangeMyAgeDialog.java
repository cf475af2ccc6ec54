/*
 * Inflates a NumberPicker bounded to the class's age range and set to params[0], then passes the
 * picked value to the callback on OK; Cancel closes the dialog without an answer.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.br.tallania.R;

/**
 * Picks the user's age, starting at the Long in params[0], and returns it as an Integer.
 */
public class ChangeMyAgeDialog extends BaseDialog {

	/**
	 * These bounds also limit both pickers of ChangeAgeSearchDialog.
	 */
	public static final int MIN_AGE = 18;
	public static final int MAX_AGE = 99;

	public ChangeMyAgeDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_age, null);
		final NumberPicker age = layout.findViewById(R.id.age);
		age.setMinValue(MIN_AGE);
		age.setMaxValue(MAX_AGE);
		// params[0] must be a Long: the cast unboxes it and then narrows it to int.
		age.setValue((int) (long) (Long) params[0]);

		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.age)
				.setView(layout)
				.setPositiveButton(R.string.btn_ok, (dialog, id) -> callback.done(age.getValue()))
				.setNegativeButton(R.string.btn_cancel, (dialog, id) -> dialog.cancel())
				.create();
		alert.show();

		return alert;
	}
}
