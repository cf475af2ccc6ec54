/*
 * Fills a grid with found profiles, showing each one's photo, nick and age. The list is held by
 * reference and can be swapped with setSearchList. The column count is only stored for the caller
 * to read. Once setItemHeight receives a positive height, getView forces that height on every cell
 * it binds and redraws the grid only when the value changes. Photos load through the shared
 * Picasso instance and fall back to a default avatar.
 */
package com.br.tallania.widget.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.tallania.R;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;

import java.util.List;

/**
 * Grid of found profiles: photo, nick and age in square cells whose side the activity sets.
 */
public class ResultSearchAdapter extends BaseAdapter {

    /**
     * This field is not final, because setSearchList replaces the list without notifying the grid.
     */
    private List<UserDetail> searchList;
    /**
     * The adapter itself never reads this value; it stays 0 until the caller sets it.
     */
    private int numColumns = 0;
    /**
     * 0 keeps the cell layout's own height, and any positive value overrides it in getView.
     */
    private int itemHeight = 0;

    public ResultSearchAdapter(List<UserDetail> searchList) {
        this.searchList = searchList;
    }

    public List<UserDetail> getSearchList() {
        return searchList;
    }

    public void setSearchList(List<UserDetail> searchList) {
        this.searchList = searchList;
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public void setItemHeight(int itemHeight) {
        // Skipping an unchanged value avoids rebinding every cell. For example, calling twice with
        // 240 refreshes the grid only once.
        if (this.itemHeight != itemHeight) {
            this.itemHeight = itemHeight;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return searchList.size();
    }

    @Override
    public Object getItem(int position) {
        return searchList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_result_search, parent, false);
        }
        // The params are AbsListView.LayoutParams because the grid is an AbsListView. MATCH_PARENT
        // fills the column width, so the cell becomes itemHeight tall.
        if (itemHeight > 0) {
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
        }

        UserDetail item = searchList.get(position);
        ((TextView) view.findViewById(R.id.result_nick)).setText(item.getNick());
        ((TextView) view.findViewById(R.id.result_age)).setText(String.valueOf(item.getAge()));

        ImageView image = view.findViewById(R.id.result_image);
        // With no thumb URL, the default avatar is set directly and Picasso is not called.
        if (AppUtils.isEmpty(item.getImgProfileThumb())) {
            image.setImageResource(R.drawable.default_avatar);
        } else {
            // The default avatar shows while the photo loads and stays if the load fails. fit
            // scales the photo to the measured cell, and centerCrop fills it and trims the
            // overflow.
            PicassoBigCache.getInstance().getPicassoBigCache().load(item.getImgProfileThumb())
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .fit()
                    .centerCrop()
                    .into(image);
        }
        return view;
    }
}
