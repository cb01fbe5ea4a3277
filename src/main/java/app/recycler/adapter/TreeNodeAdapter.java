package app.recycler.adapter;

/**
 * An adapter that wraps child adapters and maps positions between them.
 */
public interface TreeNodeAdapter<VH> {
    void onViewRecycled(VH holder, int position);

    /**
     * Sets the cursor to the child adapter, tag and child position that the position falls in.
     */
    void resolveChild(TreeCursor cursor, int position);

    /**
     * Maps a position in the child of entry to this adapter's position.
     */
    int toParentPosition(TreeEntry entry, int childPosition);
}
