/*
 * Shows a dialog for deleting a conversation. It offers the same six reasons as blocking, a block
 * switch, and a favorite switch that is visible only when params[0] is true. The delete button
 * sends three values to the callback: the selected reason's serverId (or 0), the block switch
 * state and the favorite switch state. It then cancels the dialog.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.br.tallania.R;
import com.br.tallania.widget.adapter.ReportItemAdapter;

import java.util.Arrays;

public class DeleteTalkDialog extends BaseDialog {

    private ReportItemAdapter reportItemAdapter;
    /**
     * The switches are kept as fields so the delete-button lambda reads their checked state at
     * click time, not at build time.
     */
    private Switch switchBlock, switchFavorite;

    public DeleteTalkDialog(Context context, Object[] params, CallbackDialog callbackDialog) {

        super(context, params, callbackDialog);
    }

    @Override
    public Dialog onCreateDialog() {

        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog alert;

        final View layout = inflater.inflate(R.layout.dialog_delete_profile, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);

        final ListView listItems = layout.findViewById(R.id.report_items);
        switchBlock = layout.findViewById(R.id.switch_block);
        switchFavorite = layout.findViewById(R.id.switch_favorite);

        // A null params hides the favorite switch. A non-null params must hold a Boolean at index
        // 0; a null there fails on unboxing and any other type fails the cast.
        if (params != null && (boolean) params[0]) switchFavorite.setVisibility(View.VISIBLE);
        else switchFavorite.setVisibility(View.GONE);

        // Row 0 carries server id 0 and rows 1 to 5 carry 101 to 105, as in the block dialog.
        reportItemAdapter = new ReportItemAdapter(Arrays.asList(new ReportItemAdapter.ReportItem(R.drawable.baseline_block_white_36, R.string.block_no_reason, R.color.colorAccent, 0),
                new ReportItemAdapter.ReportItem(R.drawable.baseline_chat_white_36, R.string.report_item_1, R.color.report1, 101),
                new ReportItemAdapter.ReportItem(R.drawable.ic_photo_camera_white_24dp, R.string.report_item_2, R.color.report2, 102),
                new ReportItemAdapter.ReportItem(R.drawable.baseline_face_white_36, R.string.report_item_3, R.color.report3, 103),
                new ReportItemAdapter.ReportItem(R.drawable.baseline_adb_white_36, R.string.report_item_4, R.color.report4, 104),
                new ReportItemAdapter.ReportItem(R.drawable.baseline_warning_white_36, R.string.report_item_5, R.color.report5, 105)), context);

        listItems.setAdapter(reportItemAdapter);

        // Selection only updates the adapter; nothing is sent until the delete button is pressed.
        listItems.setOnItemClickListener((arg0, arg1, pos, id) -> {

            reportItemAdapter.select(pos);
            reportItemAdapter.notifyDataSetChanged();

        });

        builder.setCancelable(true)
                .setPositiveButton(context.getResources().getText(R.string.delete), (dialog, id) -> {

                    ReportItemAdapter.ReportItem selected = reportItemAdapter.getSelected();

                    // The favorite state is sent even when its switch is hidden. For example,
                    // choosing the row with id 103, with block on and favorite off, gives {103,
                    // true, false}. With no row chosen it gives {0, true, false}.
                    if (selected != null) callback.done(new Object[]{selected.serverId, switchBlock.isChecked(), switchFavorite.isChecked()});
                    else callback.done(new Object[]{0, switchBlock.isChecked(), switchFavorite.isChecked()});

                    dialog.cancel();

                })
                .setNegativeButton(context.getResources().getText(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        alert = builder.create();
        alert.setCancelable(true);
        alert.show();

        return alert;
    }

}
