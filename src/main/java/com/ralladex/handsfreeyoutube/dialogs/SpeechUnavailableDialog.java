/*
 * Shows a message that speech recognition is unavailable. It has no buttons, so the user can close
 * it only by cancelling it. setDismissListener keeps nothing it is given, and
 * DialogDismissListener declares no methods, so no caller is notified.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

public class SpeechUnavailableDialog extends AppCompatDialogFragment {

    public void setDismissListener(DialogDismissListener dismissListener) {
    }

    public interface DialogDismissListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_speech_recognition_not_available, null));
        return builder.create();
    }
}
