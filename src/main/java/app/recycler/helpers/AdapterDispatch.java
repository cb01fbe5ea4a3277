package app.recycler.helpers;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.adapter.AdapterStateCallbacks;
import app.recycler.adapter.TreeNodeAdapter;

/**
 * Each method takes exactly one path: the position-aware callback or the plain adapter call, never
 * both.
 */
public class AdapterDispatch {
    /**
     * Dispatches the failed-recycle query to the adapter, passing the position when the adapter
     * is an {@code AdapterStateCallbacks}.
     */
    public static boolean onFailedToRecycle(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int holdingPosition) {
        if (adapter instanceof AdapterStateCallbacks) {
            return ((AdapterStateCallbacks) adapter).onFailedToRecycleView(holder, holdingPosition);
        }
        return adapter.onFailedToRecycleView(holder);
    }

    /**
     * Dispatches the attach notification to the adapter, passing the position when the adapter
     * is an {@code AdapterStateCallbacks}.
     */
    public static void onViewAttached(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int attachingPosition) {
        if (adapter instanceof AdapterStateCallbacks) {
            ((AdapterStateCallbacks) adapter).onViewAttachedToWindow(holder, attachingPosition);
        } else {
            adapter.onViewAttachedToWindow(holder);
        }
    }

    /**
     * Dispatches the detach notification to the adapter, passing the position when the adapter
     * is an {@code AdapterStateCallbacks}.
     */
    public static void onViewDetached(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int detachingPosition) {
        if (adapter instanceof AdapterStateCallbacks) {
            ((AdapterStateCallbacks) adapter).onViewDetachedFromWindow(holder, detachingPosition);
        } else {
            adapter.onViewDetachedFromWindow(holder);
        }
    }

    /**
     * Dispatches the recycle notification to the adapter, passing the position when the adapter
     * is a {@code TreeNodeAdapter}.
     */
    public static void onViewRecycled(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int recyclingPosition) {
        // Recycling checks TreeNodeAdapter, not AdapterStateCallbacks like the other three
        // methods. An adapter that is only AdapterStateCallbacks gets the plain call here.
        if (adapter instanceof TreeNodeAdapter) {
            ((TreeNodeAdapter) adapter).onViewRecycled(holder, recyclingPosition);
        } else {
            adapter.onViewRecycled(holder);
        }
    }
}
