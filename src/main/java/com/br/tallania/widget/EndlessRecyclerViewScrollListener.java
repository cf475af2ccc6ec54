package com.br.tallania.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end, once for each new item count,
 * and reports the visible rows when the list comes to rest or is laid out.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = -1;
    private boolean loading = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();

        // A new count means the last page arrived (or the list was reloaded).
        if (totalItemCount != previousTotalItemCount) {
            previousTotalItemCount = totalItemCount;
            loading = false;
        }

        if (dx == 0 && dy == 0) {
            // RecyclerView reports a layout as a scroll of zero.
            itemsVisibleOnIdle(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
        } else if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            itemsVisibleOnIdle(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    public abstract void itemsVisibleOnIdle(int firstVisiblePosition, int lastVisiblePosition);
}
