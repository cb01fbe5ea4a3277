/*
 * Static helpers that read layout facts from a RecyclerView and its layout manager: a small
 * integer code for list, grid or staggered layout in either orientation, the orientation itself,
 * span counts and sizes, hit-testing a point against children, and first or last visible
 * positions. Codes from getLayoutTypeOf can be fed to toOrientation. Most lookups fall back to
 * RecyclerView.NO_POSITION, or 1 for span count, when the manager is null or of a kind the code
 * does not handle. The visible-item finders either defer to LinearLayoutManager or scan children
 * through findOneVisibleChild.
 */
package app.recycler.helpers;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.core.view.ViewCompat;

public class LayoutManagerUtils {
    /**
     * Even codes are horizontal and odd codes are vertical: list 0/1, grid 2/3, staggered 4/5, so
     * each horizontal code plus one gives its vertical twin.
     */
    private static final int HORIZONTAL_LIST = 0;
    private static final int HORIZONTAL_GRID = HORIZONTAL_LIST + 2;
    private static final int HORIZONTAL_STAGGERED = HORIZONTAL_LIST + 4;
    private static final int VERTICAL_LIST = HORIZONTAL_LIST + 1;
    private static final int VERTICAL_GRID = VERTICAL_LIST + 2;
    private static final int VERTICAL_STAGGERED = VERTICAL_LIST + 4;

    /**
     * Maps a layout-type code to RecyclerView.HORIZONTAL or VERTICAL; for example VERTICAL_GRID
     * (3) gives VERTICAL. NO_POSITION passes through, so the result of getLayoutTypeOf on an
     * unsupported manager can be fed in directly, while any other unknown code throws.
     */
    public static int toOrientation(int layoutType) {
        switch (layoutType) {
            case HORIZONTAL_LIST:
            case HORIZONTAL_GRID:
            case HORIZONTAL_STAGGERED:
                return RecyclerView.HORIZONTAL;
            case VERTICAL_LIST:
            case VERTICAL_GRID:
            case VERTICAL_STAGGERED:
                return RecyclerView.VERTICAL;
            case RecyclerView.NO_POSITION:
                return RecyclerView.NO_POSITION;
            default:
                throw new IllegalArgumentException("Unknown layout type (= " + layoutType + ")");
        }
    }

    /**
     * Returns the holder of the topmost child under the point, or null when no child contains it;
     * x and y are in the list's own coordinates because child bounds are compared directly.
     */
    public static RecyclerView.ViewHolder findViewHolderAt(RecyclerView list, float x, float y) {
        View child = findChildAt(list, x, y);
        return child != null ? list.getChildViewHolder(child) : null;
    }

    private static View findChildAt(ViewGroup parent, float x, float y) {
        // Scans from the last child down so that, where children overlap, the one drawn last wins.
        // Bounds are inclusive on all four edges, so a point on a border shared by two children
        // hits the higher-index one.
        for (int i = parent.getChildCount() - 1; i >= 0; --i) {
            View child = parent.getChildAt(i);
            if (x >= child.getLeft() && x <= child.getRight()
                    && y >= child.getTop() && y <= child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns LinearLayoutManager's first completely visible position, which also covers
     * GridLayoutManager; other or null managers give NO_POSITION.
     */
    public static int findFirstVisibleItem(RecyclerView list) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findFirstCompletelyVisibleItemPosition();
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * With fullyVisible the result comes from this class's own child scan; otherwise it is the
     * first position that is at least partly visible.
     */
    public static int findFirstItem(RecyclerView list, boolean fullyVisible) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linearManager = (LinearLayoutManager) manager;
            if (fullyVisible) {
                return findFirstCompletelyVisibleItem(linearManager);
            } else {
                return linearManager.findFirstVisibleItemPosition();
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Scans children from index 0 upward; with no children the loop is empty and the result is
     * NO_POSITION.
     */
    private static int findFirstCompletelyVisibleItem(LinearLayoutManager manager) {
        View child = findOneVisibleChild(manager, 0, manager.getChildCount(), true, false);
        return child == null ? RecyclerView.NO_POSITION : manager.getPosition(child);
    }

    public static int findLastVisibleItem(RecyclerView list) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findLastCompletelyVisibleItemPosition();
        }
        return RecyclerView.NO_POSITION;
    }

    public static int findLastItem(RecyclerView list, boolean fullyVisible) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linearManager = (LinearLayoutManager) manager;
            if (fullyVisible) {
                return findLastCompletelyVisibleItem(linearManager);
            } else {
                return linearManager.findLastVisibleItemPosition();
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private static int findLastCompletelyVisibleItem(LinearLayoutManager manager) {
        // Scans from the last child index down to -1, exclusive, so the first match is the last
        // fully visible child; with no children both indexes are -1 and nothing is scanned.
        View child = findOneVisibleChild(manager, manager.getChildCount() - 1, -1, true, false);
        return child == null ? RecyclerView.NO_POSITION : manager.getPosition(child);
    }

    // The visible range runs from 0 to the layout manager's extent along its orientation.
    private static View findOneVisibleChild(LinearLayoutManager manager, int fromIndex, int toIndex,
                                            boolean completelyVisible, boolean acceptPartiallyVisible) {
        // A child overlaps the range when it starts before the end and ends after 0, and is
        // complete when it lies within 0 to end. With a height of 1000, a child spanning -20 to 80
        // overlaps but is not complete, so it is skipped unless kept as a fallback. Padding is not
        // subtracted from the range.
        int helperEnd;
        boolean vertical = manager.getOrientation() == LinearLayoutManager.VERTICAL;
        if (vertical) {
            helperEnd = manager.getHeight();
        } else {
            helperEnd = manager.getWidth();
        }
        // Direction follows the index order, so one loop serves forward and backward scans;
        // toIndex is exclusive.
        int next = toIndex > fromIndex ? 1 : -1;
        View partiallyVisible = null;
        for (int i = fromIndex; i != toIndex; i += next) {
            View child = manager.getChildAt(i);
            int childStart = vertical ? child.getTop() : child.getLeft();
            int childEnd = vertical ? child.getBottom() : child.getRight();
            if (childStart < helperEnd && childEnd > 0) {
                if (!completelyVisible) {
                    return child;
                } else if (childStart >= 0 && childEnd <= helperEnd) {
                    return child;
                } else if (acceptPartiallyVisible && partiallyVisible == null) {
                    // Only the first partly visible child in scan order is kept, and it is
                    // returned only when no complete child turns up.
                    partiallyVisible = child;
                }
            }
        }
        return partiallyVisible;
    }

    /**
     * Guards NO_POSITION, so a failed lookup from the other helpers can be passed in and yields
     * null.
     */
    public static View findViewByPosition(RecyclerView.LayoutManager manager, int position) {
        return position != RecyclerView.NO_POSITION ? manager.findViewByPosition(position) : null;
    }

    /**
     * Fills out with the four decoration insets the manager reports for the view (sizes, not
     * coordinates). It returns the same Rect the caller supplied.
     */
    public static Rect getDecoratedBounds(RecyclerView.LayoutManager manager,
                                          View view, Rect out) {
        out.left = manager.getLeftDecorationWidth(view);
        out.right = manager.getRightDecorationWidth(view);
        out.top = manager.getTopDecorationHeight(view);
        out.bottom = manager.getBottomDecorationHeight(view);
        return out;
    }

    /**
     * Yields null for a null holder or an item view not yet laid out, so getSpanSize reports
     * NO_POSITION before the first layout pass.
     */
    private static View getItemView(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            View view = holder.itemView;
            if (ViewCompat.isLaidOut(view)) {
                return view;
            }
        }
        return null;
    }

    public static Rect getMargins(View itemView, Rect out) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            out.left = marginParams.leftMargin;
            out.right = marginParams.rightMargin;
            out.top = marginParams.topMargin;
            out.bottom = marginParams.bottomMargin;
        } else {
            out.bottom = 0;
            out.top = 0;
            out.right = 0;
            out.left = 0;
        }
        return out;
    }

    /**
     * GridLayoutManager must be tested before LinearLayoutManager because it is a subclass;
     * reversing the checks would report every grid as a list.
     */
    public static int getLayoutTypeOf(RecyclerView.LayoutManager manager) {
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = (GridLayoutManager) manager;
            return (gridManager.getOrientation() == RecyclerView.HORIZONTAL ? HORIZONTAL_GRID : VERTICAL_GRID);
        } else if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linearManager = (LinearLayoutManager) manager;
            return (linearManager.getOrientation() == RecyclerView.HORIZONTAL ? HORIZONTAL_LIST : VERTICAL_LIST);
        } else if (manager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredManager = (StaggeredGridLayoutManager) manager;
            return (staggeredManager.getOrientation() == RecyclerView.HORIZONTAL ? HORIZONTAL_STAGGERED : VERTICAL_STAGGERED);
        }
        return RecyclerView.NO_POSITION;
    }

    public static int getLayoutType(RecyclerView list) {
        return getLayoutTypeOf(list.getLayoutManager());
    }

    public static int getOrientationOf(RecyclerView.LayoutManager manager) {
        if (manager instanceof GridLayoutManager) {
            return ((GridLayoutManager) manager).getOrientation();
        } else if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).getOrientation();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) manager).getOrientation();
        }
        return RecyclerView.NO_POSITION;
    }

    public static int getOrientation(RecyclerView list) {
        return getOrientationOf(list.getLayoutManager());
    }

    public static int getSpanCount(RecyclerView list) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            return ((GridLayoutManager) manager).getSpanCount();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) manager).getSpanCount();
        }
        return 1;
    }

    /**
     * A full-span staggered item covers the parent list's whole span count, for example 3 in a
     * three-span grid, and any other staggered item covers one. A grid item reports its configured
     * span size, and a plain RecyclerView item counts as one. The specific LayoutParams types are
     * tested first because both extend RecyclerView.LayoutParams.
     */
    public static int getSpanSize(RecyclerView.ViewHolder holder) {
        View view = getItemView(holder);
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams staggeredParams = (StaggeredGridLayoutManager.LayoutParams) params;
            return staggeredParams.isFullSpan() ? getSpanCount((RecyclerView) view.getParent()) : 1;
        } else if (params instanceof GridLayoutManager.LayoutParams) {
            return ((GridLayoutManager.LayoutParams) params).getSpanSize();
        } else if (params instanceof RecyclerView.LayoutParams) {
            return 1;
        }
        return RecyclerView.NO_POSITION;
    }

    public static boolean isVertical(int orientation) {
        return orientation == RecyclerView.VERTICAL;
    }
}
