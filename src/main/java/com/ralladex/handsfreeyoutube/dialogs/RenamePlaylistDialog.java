/*
 * Shows a text field filled with a playlist's current name, plus custom positive and negative
 * buttons, and passes the trimmed new name to a callback. A watcher on the field enables the
 * positive button only while the trimmed text is non-empty. The click handler repeats that check
 * before it calls back.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ralladex.handsfreemusic.R;

public class RenamePlaylistDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Null when the system recreated the fragment through the no-argument constructor, so a
     * confirmed name then reaches nobody.
     */
    private RenameCallback callback;
    private EditText nameInput;
    private Button positiveButton;
    private String initialName;

    /**
     * Used by the system to recreate the fragment, which then has no callback; the field keeps
     * its own restored text.
     */
    public RenamePlaylistDialog() {
    }

    public RenamePlaylistDialog(String initialName, RenameCallback callback) {
        this.initialName = initialName;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // The negative button goes straight to dismiss. The positive one closes the dialog only
        // after a non-blank name, so text of only spaces leaves it open. A name such as "  Road
        // trip " is passed on as "Road trip".
        if(v.getId() == R.id.ButtonPositive) {
            if (this.nameInput.getText().toString().trim().isEmpty()) {
                return;
            }
            if (this.callback != null) {
                this.callback.onNameEntered(this.nameInput.getText().toString().trim());
            }
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rename_playlist, null);
        this.nameInput = dialogView.findViewById(R.id.EditText);
        // The text is set before the watcher is attached, so the watcher does not run for the
        // initial name. The positive button therefore stays disabled until the user edits the
        // field.
        this.nameInput.setText(this.initialName);
        this.nameInput.addTextChangedListener(new EmptyNameWatcher());
        this.positiveButton = dialogView.findViewById(R.id.ButtonPositive);
        this.positiveButton.setEnabled(false);
        dialogView.findViewById(R.id.ButtonNegative).setOnClickListener(this);
        this.positiveButton.setOnClickListener(this);
        return new AlertDialog.Builder(getContext()).setView(dialogView).create();
    }

    public interface RenameCallback {
        void onNameEntered(String name);
    }

    private class EmptyNameWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean enabled = !editable.toString().trim().isEmpty();
            RenamePlaylistDialog.this.positiveButton.setEnabled(enabled);
        }
    }
}
