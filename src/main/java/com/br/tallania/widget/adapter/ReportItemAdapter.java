/*
 * Shows a list of report reasons, each row with its icon on a coloured background and its text,
 * and remembers one chosen position. The caller stores the choice with select and reads the chosen
 * item back with getSelected. getView paints the stored position with the highlight colour, so a
 * new choice shows once the rows are bound again.
 */
package com.br.tallania.widget.adapter;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.tallania.R;

import java.util.List;

/**
 * Single-choice list of report reasons: each row shows its icon on its colour and its text, and
 * the selected row is highlighted.
 */
public class ReportItemAdapter extends BaseAdapter {

    private final List<ReportItem> items;
    private final Context context;
    /**
     * -1 marks "no choice", and getSelected treats any position outside 0..size-1 the same way.
     */
    private int selected = -1;

    public ReportItemAdapter(List<ReportItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * The position is stored as given, with no range check and no redraw.
     */
    public void select(int position) {
        selected = position;
    }

    /**
     * Null while nothing is selected.
     */
    public ReportItem getSelected() {
        // Positions past the end also give null: with 3 items, selected = 5 fails selected < 3.
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row slot, not a particular reason.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is, and only a null one is inflated, without being attached,
        // so the parent's layout params apply.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_report_item, parent, false);
        }
        ReportItem item = items.get(position);
        ImageView icon = view.findViewById(R.id.report_icon);
        icon.setImageResource(item.icon);
        // item.color is a colour resource id and is resolved to an ARGB value here.
        icon.setBackgroundColor(ContextCompat.getColor(context, item.color));
        ((TextView) view.findViewById(R.id.report_text)).setText(item.text);
        // 0 is transparent, which clears any highlight a recycled row carried over from the
        // selected position.
        view.setBackgroundColor(position == selected ? ContextCompat.getColor(context, R.color.row_selected) : 0);
        return view;
    }

    /**
     * One reason: its icon, text and colour, and the reason id sent to the server.
     */
    public static class ReportItem {
        public final int icon;
        public final int text;
        public final int color;
        public final int serverId;

        public ReportItem(@DrawableRes int icon, @StringRes int text, @ColorRes int color, int serverId) {
            this.icon = icon;
            this.text = text;
            this.color = color;
            this.serverId = serverId;
        }
    }
}
