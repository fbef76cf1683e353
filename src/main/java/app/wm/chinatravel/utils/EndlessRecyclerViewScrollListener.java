package app.wm.chinatravel.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Paging for a list: calls onLoadMore when the last visible row comes within VISIBLE_THRESHOLD
 * rows of the end. After a call it waits until the adapter reports a change (a page arrived, or
 * the list was refreshed) or the item count differs, so one scroll does not ask twice. Callers
 * keep their own "request in flight" and "all loaded" guards.
 *
 * Kept in Java so that Kotlin overrides may declare the view as RecyclerView or RecyclerView?.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    /** Pages asked for since the list last got shorter (a refresh). */
    private int currentPage = 0;
    private int lastItemCount = 0;
    /** The item count onLoadMore was last called for; -1 when none. */
    private int requestedAtCount = -1;
    private RecyclerView.Adapter<?> observedAdapter;
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            requestedAtCount = -1;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            requestedAtCount = -1;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            requestedAtCount = -1;
        }
    };

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * RecyclerView also calls this with dx = dy = 0 after a layout, so a first page that does
     * not fill the screen still leads to the next one.
     */
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        watchAdapter(view.getAdapter());
        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount < lastItemCount) {
            // the list got shorter (refresh): start counting pages again
            currentPage = 0;
        }
        lastItemCount = totalItemCount;
        if (totalItemCount == 0 || totalItemCount == requestedAtCount) {
            return;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            requestedAtCount = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    // A refreshed page may hold as many rows as before, so a data change also re-arms the call.
    private void watchAdapter(RecyclerView.Adapter<?> adapter) {
        if (adapter == observedAdapter) {
            return;
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    /**
     * @param page            pages asked for by this listener since the last refresh, from 1
     * @param totalItemsCount rows in the list when the end was reached
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
