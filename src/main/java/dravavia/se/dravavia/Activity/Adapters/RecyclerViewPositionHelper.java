package dravavia.se.dravavia.Activity.Adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The first and last adapter positions that a RecyclerView with a LinearLayoutManager shows, even
 * in part; -1 when it shows none.
 */
public class RecyclerViewPositionHelper {
    private final LinearLayoutManager mLayoutManager;

    private RecyclerViewPositionHelper(RecyclerView recyclerView) {
        mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        return new RecyclerViewPositionHelper(recyclerView);
    }

    public int findFirstVisibleItemPosition() {
        return mLayoutManager.findFirstVisibleItemPosition();
    }

    public int findLastVisibleItemPosition() {
        return mLayoutManager.findLastVisibleItemPosition();
    }
}
