/*
 * Wires a click listener onto each row view as the RecyclerView attaches it, so a tap hands one
 * OnItemClickListener the list, the row's adapter position and the row view.
 */
package dravavia.se.dravavia.Activity.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reports a tap on any row of a RecyclerView with the row's adapter position.
 */
public class ItemClickSupport {
    private final RecyclerView mRecyclerView;

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Only rows attached after this call get a click listener; rows already on screen get one
        // when they are attached again.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, so it follows rows that moved; it can
                        // be RecyclerView.NO_POSITION (-1).
                        listener.onItemClicked(mRecyclerView, mRecyclerView.getChildAdapterPosition(v), v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
