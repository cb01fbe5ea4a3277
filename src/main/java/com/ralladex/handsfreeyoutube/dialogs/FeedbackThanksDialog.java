/*
 * Shows a fixed thank-you message with a single OK button. The dialog is its own click listener,
 * and that listener does nothing. The AlertDialog closes itself after handling the button, so
 * pressing OK simply dismisses it.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

public class FeedbackThanksDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {


    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_thanks_for_feedback, null));
        builder.setPositiveButton(android.R.string.ok, this);
        return builder.create();
    }
}
