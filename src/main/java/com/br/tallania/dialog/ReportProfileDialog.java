/*
 * Shows a dialog with five report reasons, ids 101 to 105, and no "no reason" entry. The report
 * button calls back with the selected serverId only when a row is selected, so pressing it with
 * nothing selected just closes the dialog. select lets callers preselect a row, but only after
 * onCreateDialog has built the adapter.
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

public class ReportProfileDialog extends BaseDialog {

	private ReportItemAdapter reportItemAdapter;

	public ReportProfileDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

		super(context, params, callbackDialog);
	}

	@Override
	public Dialog onCreateDialog() {

		LayoutInflater inflater = LayoutInflater.from(context);
		AlertDialog alert;

		final View layout = inflater.inflate(R.layout.dialog_report_profile, null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);

		final ListView listItems = layout.findViewById(R.id.report_items);
		// Positions 0 to 4 map to ids 101 to 105. For example, select(1) followed by report sends
		// {102}.
		reportItemAdapter = new ReportItemAdapter(Arrays.asList(new ReportItemAdapter.ReportItem(R.drawable.baseline_chat_white_36, R.string.report_item_1, R.color.report1, 101),
				new ReportItemAdapter.ReportItem(R.drawable.ic_photo_camera_white_24dp, R.string.report_item_2,R.color.report2, 102),
				new ReportItemAdapter.ReportItem(R.drawable.baseline_face_white_36, R.string.report_item_3,R.color.report3, 103),
				new ReportItemAdapter.ReportItem(R.drawable.baseline_adb_white_36, R.string.report_item_4,R.color.report4, 104),
				new ReportItemAdapter.ReportItem(R.drawable.baseline_warning_white_36, R.string.report_item_5,R.color.report5, 105)), context);

		listItems.setAdapter(reportItemAdapter);

		listItems.setOnItemClickListener((arg0, arg1, pos, id) -> {

            reportItemAdapter.select(pos);
            reportItemAdapter.notifyDataSetChanged();
        });

		builder.setCancelable(true)
		.setPositiveButton(context.getResources().getText(R.string.report_report), (dialog, id) -> {

            ReportItemAdapter.ReportItem selected = reportItemAdapter.getSelected();

            // Unlike the block and delete dialogs, nothing is sent when no row is selected, so the
            // callback never gets 0.
            if (selected != null) callback.done(new Object[]{selected.serverId});

            dialog.cancel();
        })
		.setNegativeButton(context.getResources().getText(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

		alert = builder.create();
		alert.setCancelable(true);
		alert.show();

		return alert;
	}

	/**
	 * Precondition: onCreateDialog has already run. Before that, reportItemAdapter is null and
	 * this throws a NullPointerException.
	 */
	public void select(int pos){

		reportItemAdapter.select(pos);
		reportItemAdapter.notifyDataSetChanged();
	}
}
