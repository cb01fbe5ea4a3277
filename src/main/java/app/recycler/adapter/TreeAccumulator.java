package app.recycler.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapters passed on a walk, root first.
 */
public class TreeAccumulator {
    private final List<TreeEntry> entries = new ArrayList<>();

    public void clear() {
        entries.clear();
    }

    public void addEntry(TreeEntry entry) {
        entries.add(entry);
    }

    /**
     * Copies the cursor, which the walk reuses.
     */
    public void addCursor(TreeCursor cursor) {
        entries.add(new TreeEntry(cursor.adapter, cursor.tag));
    }

    public List<TreeEntry> getEntries() {
        return entries;
    }
}
