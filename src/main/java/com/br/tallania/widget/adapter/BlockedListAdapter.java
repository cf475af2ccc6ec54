/*
 * Backs a list view with one row per blocked talk, showing only its nick. The list is kept as the
 * same reference the caller passed, so changes the caller makes to it appear once the adapter is
 * told its data changed.
 */
package com.br.tallania.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.br.tallania.R;
import com.br.tallania.entity.TalkChat;

import java.util.List;

/**
 * Rows of blocked profiles: nick and an unblock button, whose click the activity handles
 * (onDelete in the row layout).
 */
public class BlockedListAdapter extends BaseAdapter {

    private final Context context;
    private final List<TalkChat> talks;

    public BlockedListAdapter(Context context, List<TalkChat> talks) {
        this.context = context;
        this.talks = talks;
    }

    @Override
    public int getCount() {
        return talks.size();
    }

    @Override
    public Object getItem(int position) {
        return talks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a different talk after the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is; only its nick text is set again below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_blocked, parent, false);
        }
        ((TextView) view.findViewById(R.id.blocked_nick)).setText(talks.get(position).getNick());
        return view;
    }
}
