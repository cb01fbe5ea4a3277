/*
 * Shows a confirm-or-cancel dialog built from a custom layout and reports a confirmation through
 * ConfirmListener. Both buttons route through onClick, which dismisses the dialog; only the
 * positive button also calls the listener, and only if one was set.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.ralladex.handsfreemusic.R;

public class ConfirmDeleteDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set through setListener; while it is null, confirming just dismisses the dialog.
     */
    private ConfirmListener listener;

    public interface ConfirmListener {
        void onConfirm();
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // User clicks Cancel, dismiss dialog
            case R.id.ButtonNegative:
                dismiss();
                break;

            // User clicks confirm, perform callback and dismiss dialog
            case R.id.ButtonPositive:
                dismiss();
                if(listener != null) {
                    listener.onConfirm();
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null parent because AlertDialog.Builder.setView supplies the container.
        View dialogView = inflater.inflate(R.layout.dialog_confirm_delete_playlist, null);

        // Assign listeners
        dialogView.findViewById(R.id.ButtonNegative).setOnClickListener(this);
        dialogView.findViewById(R.id.ButtonPositive).setOnClickListener(this);

        // The AlertDialog gets only the custom view and no builder buttons, so the layout's own
        // two buttons are the dialog's only controls.
        return new AlertDialog.Builder(getContext()).setView(dialogView).create();
    }
}
