/*
 * Maps an item position through nested adapters. traverse steps from a start adapter down through
 * TreeNodeAdapter children, asking each one to resolve the position into a child adapter, child
 * position and tag, and can record each step in a TreeAccumulator. findPosition and
 * findAncestorOfType are thin wrappers over it. accumulate and computeRange walk a recorded chain
 * back up, converting a deeper adapter's position into a shallower one's coordinates.
 */
package app.recycler.helpers;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.adapter.TreeAccumulator;
import app.recycler.adapter.TreeCursor;
import app.recycler.adapter.TreeEntry;
import app.recycler.adapter.TreeNodeAdapter;

import java.util.List;

/**
 * Follows an item position through a chain of adapters that are nested inside one another.
 */
public class TreeNavigator {
    /**
     * Walks from adapter with no stop, then returns the first recorded adapter that is an instance
     * of type, in recorded order beginning with adapter itself. It returns null when the walk
     * fails or nothing matches.
     */
    public static <T> T findAncestorOfType(RecyclerView.Adapter adapter, Class<T> type, int startPosition) {
        TreeAccumulator accumulator = new TreeAccumulator();
        int landPosition = traverse(adapter, null, null, startPosition, accumulator);
        if (landPosition == RecyclerView.NO_POSITION) {
            return null;
        }
        for (TreeEntry mark : accumulator.getEntries()) {
            if (type.isInstance(mark.adapter)) {
                return type.cast(mark.adapter);
            }
        }
        return null;
    }

    /**
     * Find the landing position of a tree cursor pointing to start position on the starting adapter.
     */
    public static int findPosition(RecyclerView.Adapter start, RecyclerView.Adapter stop, Object stopLeaf, int startPosition) {
        return traverse(start, stop, stopLeaf, startPosition, null);
    }

    /**
     * The walk ends when stop is reached, the position becomes NO_POSITION, the adapter is not a
     * TreeNodeAdapter, or a child resolves to a null adapter. With a stop, ending anywhere else
     * fails; without one, the final position is the landing position. A non-null stopLeaf must be
     * identical to the last resolved tag. On failure the accumulator is cleared, so callers never
     * see a partial chain.
     */
    public static int traverse(RecyclerView.Adapter start, RecyclerView.Adapter stop, Object stopLeaf, int startPosition, TreeAccumulator accumulator) {
        TreeCursor cursor = new TreeCursor();
        RecyclerView.Adapter adapter = start;
        int position = startPosition;
        Object tag = null;
        if (accumulator != null) {
            accumulator.clear();
        }
        if (adapter == null) {
            return RecyclerView.NO_POSITION;
        }
        if (accumulator != null) {
            accumulator.addEntry(new TreeEntry(adapter, null));
        }
        while (position != RecyclerView.NO_POSITION && adapter != stop) {
            if (!(adapter instanceof TreeNodeAdapter)) {
                if (stop != null) {
                    position = RecyclerView.NO_POSITION;
                }
                break;
            }
            TreeNodeAdapter treeAdapter = (TreeNodeAdapter) adapter;
            // Reset before each resolve so fields from the previous level cannot carry into this
            // one.
            cursor.reset();
            treeAdapter.resolveChild(cursor, position);
            position = cursor.position;
            tag = cursor.tag;
            if (cursor.isValid() && accumulator != null) {
                accumulator.addCursor(cursor);
            }
            adapter = cursor.adapter;
            if (adapter == null) {
                break;
            }
        }
        if (stop != null && adapter != stop) {
            position = RecyclerView.NO_POSITION;
        }
        // tag is set only inside the loop. When start is stop, it stays null and any non-null
        // stopLeaf fails.
        if (stopLeaf != null && tag != stopLeaf) {
            position = RecyclerView.NO_POSITION;
        }
        if (position == RecyclerView.NO_POSITION && accumulator != null) {
            accumulator.clear();
        }
        return position;
    }

    public static int accumulate(TreeAccumulator accumulator, int start, int stop, int startPosition) {
        List<TreeEntry> marks = accumulator.getEntries();
        int position = startPosition;
        // Walks entries from index start down to stop, converting through each parent's adapter.
        // Start 2 and stop 0 make two conversions, via entries 1 and 0; start equal to stop
        // returns startPosition unchanged. NO_POSITION ends the walk early.
        for (int i = start; i > stop; --i) {
            TreeEntry child = marks.get(i);
            TreeEntry parent = marks.get(i - 1);
            TreeNodeAdapter adapter = (TreeNodeAdapter) parent.adapter;
            position = adapter.toParentPosition(child, position);
            if (position == RecyclerView.NO_POSITION) {
                break;
            }
        }
        return position;
    }

    public static int computeRange(TreeAccumulator accumulator, RecyclerView.Adapter start, RecyclerView.Adapter stop, int startPosition) {
        List<TreeEntry> marks = accumulator.getEntries();
        int count = marks.size();
        // A null start means the deepest entry and a null stop means the root entry. Otherwise
        // each is found by identity, with the last match winning, and an unmatched one stays -1,
        // which equals NO_POSITION. For entries A, B, C with start C and stop A, accumulate is
        // called with 2 and 0; a stop deeper than start, or an empty list, gives NO_POSITION.
        int startIndex = start == null ? count - 1 : -1;
        int stopIndex = stop == null ? 0 : -1;

        if (start != null || stop != null) {
            for (int index = 0; index < count; ++index) {
                TreeEntry mark = marks.get(index);
                if (start != null && mark.adapter == start) {
                    startIndex = index;
                }
                if (stop != null && mark.adapter == stop) {
                    stopIndex = index;
                }
            }
        }

        if (startIndex == RecyclerView.NO_POSITION || stopIndex == RecyclerView.NO_POSITION || stopIndex > startIndex) {
            return RecyclerView.NO_POSITION;
        }
        return accumulate(accumulator, startIndex, stopIndex, startPosition);
    }
}
