package app.recycler.selection;

public interface PositionHolder {
    int getSelection();

    void setSelection(int selection);
}
