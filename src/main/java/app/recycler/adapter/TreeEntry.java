package app.recycler.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One adapter on a walk through nested adapters, with the tag its parent gave it.
 */
public class TreeEntry {
    public final RecyclerView.Adapter adapter;
    public final Object tag;

    public TreeEntry(RecyclerView.Adapter adapter, Object tag) {
        this.adapter = adapter;
        this.tag = tag;
    }
}
