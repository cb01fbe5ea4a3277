/*
 * Asks for a playlist name in a dialog and passes the trimmed name to a NameListener. The positive
 * button starts disabled, and NameWatcher enables it only while the trimmed input is non-empty.
 * onClick checks the name again before calling the listener and then dismisses. The negative
 * button takes the same onClick path and just dismisses.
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

public class CreatePlaylistDialog extends DialogFragment implements View.OnClickListener {

    private EditText nameInput;
    private Button confirmButton;
    /**
     * Null when the dialog is created with the no-argument constructor, in which case confirming
     * only dismisses it.
     */
    private NameListener listener;

    public interface NameListener {
        void onNameEntered(String name);
    }

    /**
     * Used by the system to recreate the fragment, which then has no listener.
     */
    public CreatePlaylistDialog() {
    }

    public CreatePlaylistDialog(NameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The positive case has no break, so after a valid name it falls out of the switch to
        // dismiss; any other id, such as the negative button's, goes straight to dismiss.
        switch (v.getId()) {
            case R.id.ButtonPositive:
                // A blank name such as three spaces returns without dismissing, so the dialog
                // stays open.
                if(nameInput.getText().toString().trim().isEmpty()) {
                    return;
                }
                if(listener != null) {
                    listener.onNameEntered(nameInput.getText().toString().trim());
                }
        }
        dismiss();
    }

    /**
     * Watches for text changes in the 'name' input.
     * We do this so we can disable the positive button when the input is empty.
     */
    private class NameWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            // Because the text is trimmed, whitespace-only input such as two spaces keeps the
            // button disabled.
            confirmButton.setEnabled(!editable.toString().trim().isEmpty());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Nothing
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_create_playlist, null);
        nameInput = dialogView.findViewById(R.id.EditText);
        nameInput.addTextChangedListener(new NameWatcher());
        confirmButton = dialogView.findViewById(R.id.ButtonPositive);
        // Starts disabled because the input is empty until the watcher sees text.
        confirmButton.setEnabled(false);


        // Assign listeners
        dialogView.findViewById(R.id.ButtonNegative).setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        return new AlertDialog.Builder(getContext()).setView(dialogView).create();
    }
}
