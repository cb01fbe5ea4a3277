/*
 * Shows an offline notice as a full-width dialog at the bottom of the screen, with a retry button.
 * Retry dismisses the dialog and then calls the DismissListener, if one was set, so the caller can
 * try again.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

public class OfflineDialog extends AppCompatDialogFragment {

    /**
     * Called only from the retry button, not when the dialog closes in any other way.
     */
    private DismissListener dismissListener;

    public interface DismissListener {
        void onDismiss();
    }

    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
            if(dismissListener != null) dismissListener.onDismiss();
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_offline, null);
        View retryButton = dialogLayout.findViewById(R.id.button_try_again);
        retryButton.setOnClickListener(new RetryClickListener());
        builder.setView(dialogLayout);

        Dialog dialog = builder.create();
        // Stretch the dialog across the screen width and place it at the bottom
        final Window window = dialog.getWindow();
        // The window exists right after create(), so its layout can be changed before the dialog
        // is shown; MATCH_PARENT width with a horizontal margin of 0 leaves no side gap.
        WindowManager.LayoutParams windowManagerParams = window.getAttributes();
        windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowManagerParams.horizontalMargin = 0.0F;
        windowManagerParams.gravity = Gravity.BOTTOM;
        window.setAttributes(windowManagerParams);

        return dialog;
    }
}
