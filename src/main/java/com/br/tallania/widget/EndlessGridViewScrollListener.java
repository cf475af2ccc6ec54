package com.br.tallania.widget;

import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Runs onLoadMore when the grid is scrolled to its last row, then waits for notifyMorePages
 * before asking again. While refreshing is set (a search running, or no more pages) it asks
 * nothing.
 */
public class EndlessGridViewScrollListener implements AbsListView.OnScrollListener {

    private final GridView grid;
    private final Runnable onLoadMore;
    private boolean refreshing = false;
    private boolean waiting = false;

    public EndlessGridViewScrollListener(GridView grid, Runnable onLoadMore) {
        this.grid = grid;
        this.onLoadMore = onLoadMore;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * A page arrived or a new search started: more pages may follow.
     */
    public void notifyMorePages() {
        waiting = false;
        refreshing = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!refreshing && !waiting && totalItemCount > 0 && grid.getChildCount() > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            waiting = true;
            onLoadMore.run();
        }
    }
}
