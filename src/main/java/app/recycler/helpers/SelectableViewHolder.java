/*
 * A RecyclerView holder that gives each instance its own SelectionState, created with the holder,
 * and answers the PositionHolder selection getter and setter by forwarding to it.
 */
package app.recycler.helpers;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.selection.SelectionState;
import app.recycler.selection.PositionHolder;

/**
 * Base ViewHolder that implements {@code PositionHolder} by delegating to a {@code SelectionState}.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder implements PositionHolder {
    private final SelectionState selection = new SelectionState();

    public SelectableViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getSelection() {
        return selection.getSelection();
    }

    @Override
    public void setSelection(int selection) {
        this.selection.setSelection(selection);
    }
}
