/*
 * Shows a fixed layout with an OK button. The button has no listener, so pressing it only closes
 * the dialog, as an AlertDialog does after a button click.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

public class RewardedUnlockDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_unlock_app_free_rewarded);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
