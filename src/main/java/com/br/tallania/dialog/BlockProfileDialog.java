/*
 * Shows a dialog for blocking a profile. The dialog lists six reasons, and the user taps one. Each
 * tap only moves the adapter's selection and redraws the list. The block button sends one value to
 * the callback and then cancels the dialog: the chosen item's serverId, or 0 when nothing is
 * chosen. The params array goes to BaseDialog and is not read here.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.br.tallania.R;
import com.br.tallania.widget.adapter.ReportItemAdapter;

import java.util.Arrays;

public class BlockProfileDialog extends BaseDialog {

	ReportItemAdapter reportItemAdapter;

	public BlockProfileDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		LayoutInflater inflater = LayoutInflater.from(context);
		AlertDialog alert = null;

		final View layout = inflater.inflate(R.layout.dialog_block_profile, null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);

		final ListView listItems = layout.findViewById(R.id.report_items);
		// The first item has server id 0 and the rest have 101 to 105. Picking that first row
		// sends the same 0 that is sent when no row is selected.
		reportItemAdapter = new ReportItemAdapter(Arrays.asList(new ReportItemAdapter.ReportItem(R.drawable.baseline_block_white_36, R.string.block_no_reason, R.color.colorAccent, 0),
				new ReportItemAdapter.ReportItem(R.drawable.baseline_chat_white_36, R.string.report_item_1, R.color.report1, 101),
				new ReportItemAdapter.ReportItem(R.drawable.ic_photo_camera_white_24dp, R.string.report_item_2, R.color.report2, 102),
				new ReportItemAdapter.ReportItem(R.drawable.baseline_face_white_36, R.string.report_item_3, R.color.report3, 103),
				new ReportItemAdapter.ReportItem(R.drawable.baseline_adb_white_36, R.string.report_item_4, R.color.report4, 104),
				new ReportItemAdapter.ReportItem(R.drawable.baseline_warning_white_36, R.string.report_item_5, R.color.report5, 105)), context);

		listItems.setAdapter(reportItemAdapter);

		// notifyDataSetChanged is needed after select so the ListView redraws its rows and shows
		// the new selection. Without it the highlight stays stale until the list redraws for some
		// other reason.
		listItems.setOnItemClickListener((arg0, arg1, pos, id) -> {

			reportItemAdapter.select(pos);
			reportItemAdapter.notifyDataSetChanged();

		});

		builder.setCancelable(true)
		.setPositiveButton(context.getResources().getText(R.string.action_block), (dialog, id) -> {

			ReportItemAdapter.ReportItem selected = reportItemAdapter.getSelected();

			// The callback always gets a one-element array, so it can read args[0] without
			// checking the length.
			if (selected != null) callback.done(new Object[] { selected.serverId });
			else callback.done(new Object[] { 0 });

			dialog.cancel();

		})
		.setNegativeButton(context.getResources().getText(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

		alert = builder.create();
		alert.setCancelable(true);
		alert.show();

		return alert;
	}
}
