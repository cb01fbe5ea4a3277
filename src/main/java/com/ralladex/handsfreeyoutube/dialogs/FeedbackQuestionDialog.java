/*
 * Shows a two-choice question in a dialog and reports the chosen button to a host-supplied
 * FeedbackListener. The content comes from an inflated layout, and the positive and negative
 * buttons both call back into this fragment's onClick. That method picks onPositive or onNegative
 * from the button constant.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

public class FeedbackQuestionDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * One call per button tap. Back or an outside touch cancels the dialog without calling either
	 * method.
	 */
	public interface FeedbackListener
	{
		public void onPositive();
		public void onNegative();
	}

	/**
	 * Fields are not restored when the fragment is recreated, so the host must set the listener
	 * again after that.
	 */
	FeedbackListener listener;

	public void setListener(FeedbackListener listener) { this.listener = listener; }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (listener == null) return;
		// Only the two configured buttons are mapped. Any other which value leaves the switch
		// without a callback.
		switch (which)
		{
			case Dialog.BUTTON_POSITIVE:
				if (listener != null)
					listener.onPositive();
				break;
			case Dialog.BUTTON_NEGATIVE:
				if (listener != null)
					listener.onNegative();
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_WithPositiveButtonPrimary);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View contentView = inflater.inflate(R.layout.dialog_question_feedback, null);

		builder.setView(contentView);
		// Both buttons use this as their click listener, so the tap reaches onClick along with the
		// matching BUTTON_ constant.
		builder.setPositiveButton(R.string.DialogQuestionFeedback_PositiveButton, this);
		builder.setNegativeButton(R.string.DialogQuestionFeedback_NegativeButton, this);
		return builder.create();
	}
}
