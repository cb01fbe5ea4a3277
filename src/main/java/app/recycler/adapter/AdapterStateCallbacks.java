package app.recycler.adapter;

/**
 * Adapter callbacks that also receive the holder's position.
 */
public interface AdapterStateCallbacks<VH> {
    boolean onFailedToRecycleView(VH holder, int position);

    void onViewAttachedToWindow(VH holder, int position);

    void onViewDetachedFromWindow(VH holder, int position);
}
