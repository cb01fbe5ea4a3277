/*
 * Collects feedback by letting the user pick one radio option and, for the radio_5 option, type
 * free text. onCheckedChanged records the chosen id, enables the submit button and turns the text
 * field on or off. SubmitDisabler sets the submit button's starting state when the dialog shows.
 * On submit, onClick sends either the typed text or the chosen option's view tag to the
 * FeedbackListener.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

public class FeedbackDialog extends AppCompatDialogFragment implements RadioGroup.OnCheckedChangeListener, DialogInterface.OnClickListener {

    /**
     * Written only by onCheckedChanged; onClick uses it to find the chosen option.
     */
    private int selectedRadioId;

    RadioGroup radioGroup;

    EditText feedbackInput;

    /**
     * Null until the dialog is shown, because the AlertDialog creates its buttons at that point.
     */
    private Button submitButton;
    private FeedbackListener listener;

    public interface FeedbackListener {
        void onFeedback(String input);
    }

    private class SubmitDisabler implements DialogInterface.OnShowListener {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            AlertDialog dialog = (AlertDialog) dialogInterface;
            submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // A choice restored after recreation is already checked before the dialog shows.
            submitButton.setEnabled(radioGroup.getCheckedRadioButtonId() != View.NO_ID);
        }
    }

    public void setListener(FeedbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Any selection enables submit; a selection cannot be cleared by tapping, so it stays
        // enabled. A selection restored before the dialog shows comes before the button exists.
        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
        selectedRadioId = id;

        // Only radio_5 allows typing; choosing any other option disables the text field but does
        // not clear it.
        if(id == R.id.radio_5) {
            feedbackInput.setEnabled(true);
        }
        else {
            feedbackInput.setEnabled(false);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            if(listener != null) {
                CharSequence feedback;
                // For radio_5 the typed text is sent as it is, so it can be empty; for other
                // options the string comes from the chosen RadioButton's tag.
                if(selectedRadioId == R.id.radio_5) { // Feedback input
                    feedback = feedbackInput.getText();
                }
                else {
                    feedback = radioGroup.findViewById(selectedRadioId).getTag().toString();
                }
                // A positive-button click on an AlertDialog also dismisses the dialog after this
                // method returns, so no explicit dismiss is needed.
                listener.onFeedback(feedback.toString());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_feedback, null);
        builder.setView(dialogLayout);
        radioGroup = dialogLayout.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        feedbackInput = dialogLayout.findViewById(R.id.feedback_text);

        builder.setPositiveButton(R.string.Submit, this);
        // A null click listener lets the cancel button just dismiss the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = builder.create();
        // The listener runs once the dialog is shown, which is when getButton can return the
        // positive button.
        dialog.setOnShowListener(new SubmitDisabler());

        return dialog;
    }
}
