/*
 * Shows a text field filled in with params[0] and lets the user edit it. OK passes the trimmed
 * text to the callback as the only element, and Cancel just cancels the dialog.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.br.tallania.R;

public class ChangeIPDialog extends BaseDialog {

	private String oldIp;
	
	public ChangeIPDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		AlertDialog alert = null;

		final View layout = inflater.inflate(R.layout.dialog_ip, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle("IP");

		// params must be non-null and hold at least one element. If params[0] is not a String,
		// this cast throws ClassCastException before the dialog is built.
		oldIp = (String) params[0];
		
		final EditText editText = (EditText) layout.findViewById(R.id.edittext);
		editText.setText((String) params[0]);
	     
		builder.setCancelable(false)
			.setPositiveButton(context.getResources().getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// The text is trimmed but not checked, so an empty or malformed value reaches
					// the callback unchanged.
					String ip = editText.getText().toString().trim();
					
					callback.done(new Object[]{ip});
				}

			})
			.setNegativeButton(context.getResources().getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {


				@Override
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
				}

			});

		alert = builder.create();
		// This call on the built dialog overrides the builder's setCancelable(false), so the back
		// key still cancels it.
		alert.setCancelable(true);
		alert.show();

		return alert;
	}

}
