package app.recycler.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Where a position lands in a child adapter; reused across the steps of a walk.
 */
public class TreeCursor {
    public RecyclerView.Adapter adapter;
    public Object tag;
    public int position = RecyclerView.NO_POSITION;

    public void reset() {
        adapter = null;
        tag = null;
        position = RecyclerView.NO_POSITION;
    }

    public boolean isValid() {
        return adapter != null && position != RecyclerView.NO_POSITION;
    }
}
