package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.br.tallania.R;

/**
 * Picks the searched age range, starting at the Longs in params[0] (from) and params[1] (to), and
 * returns both as Integers in the order shown; the callers sort them.
 */
public class ChangeAgeSearchDialog extends BaseDialog {

	public ChangeAgeSearchDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_age_search, null);
		final NumberPicker from = picker(layout, R.id.age_from, (Long) params[0]);
		final NumberPicker to = picker(layout, R.id.age_to, (Long) params[1]);

		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.age_range)
				.setView(layout)
				.setPositiveButton(R.string.btn_ok, (dialog, id) -> callback.done(from.getValue(), to.getValue()))
				.setNegativeButton(R.string.btn_cancel, (dialog, id) -> dialog.cancel())
				.create();
		alert.show();

		return alert;
	}

	private NumberPicker picker(View layout, int id, long value) {

		NumberPicker picker = layout.findViewById(id);
		picker.setMinValue(ChangeMyAgeDialog.MIN_AGE);
		picker.setMaxValue(ChangeMyAgeDialog.MAX_AGE);
		picker.setValue((int) value);

		return picker;
	}
}
