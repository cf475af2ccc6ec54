/*
 * Shows a spinner of the locales from LocaleUtils.list(), labelled by their capitalized display
 * names. It preselects the locale whose toString matches params[0], ignoring case. OK passes the
 * Locale at the spinner's position to the callback. If anything in the setup throws, the exception
 * is logged and the dialog is still shown, possibly without its buttons.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.br.tallania.R;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.LocaleUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChangeLanguageDialog extends BaseDialog {

	private String oldLanguage;
	
	public ChangeLanguageDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		AlertDialog alert = null;

		final View layout = inflater.inflate(R.layout.dialog_language, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(context.getResources().getText(R.string.language));

		try{
		
			oldLanguage = (String) params[0];
			
			Spinner spinnerLanguages = layout.findViewById(R.id.languages);
			List<Locale> loc = LocaleUtils.list();
			List<String> list = new ArrayList<>();
			
			// The default stays at 0 when no locale matches or params[0] is null. For example, an
			// oldLanguage of "pt_br" matches a Locale whose toString is "pt_BR" at index 3, so
			// selected becomes 3.
			int selected = 0;
			
			for(int i=0; i<loc.size(); i++){
				
				Locale l = loc.get(i);
				
				// The labels are added in the same order as loc, so spinner position i always maps
				// to loc.get(i).
				list.add(AppUtils.capitalize(l.getDisplayName()));
				
				if(l.toString().equalsIgnoreCase(oldLanguage)){
					
					selected = i;
				}
			}
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spinnerLanguages.setAdapter(dataAdapter);
			spinnerLanguages.setSelection(selected);
			
			builder.setCancelable(false)
				.setPositiveButton(context.getResources().getText(R.string.btn_ok), (dialog, id) -> {

					// Relies on that matching order; the list holds only display strings, so the
					// Locale is read back from loc.
					Locale l = loc.get(spinnerLanguages.getSelectedItemPosition());

					callback.done(new Object[]{l});
				})
				.setNegativeButton(context.getResources().getText(R.string.btn_cancel), (dialog, id) -> dialog.cancel());
		
		}catch (Exception e) {
			
			// Any failure above, such as a bad params cast, ends up here. The dialog is then
			// created with whatever the builder already held, which is no buttons if the failure
			// came before setPositiveButton.
			Crashlytics.logException(e);
		}
		
		alert = builder.create();
		// This overrides the builder's setCancelable(false), so back-key cancel stays on.
		alert.setCancelable(true);
		alert.show();

		return alert;
	}

}
