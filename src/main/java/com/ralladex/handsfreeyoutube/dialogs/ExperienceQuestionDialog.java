/*
 * Asks a two-choice question in a dialog built from an inflated layout and passes the answer to a
 * listener the host sets. Both AlertDialog buttons share this fragment as their click listener,
 * and onClick maps the button constant to onPositive or onNegative. With no listener set, a tap
 * runs no callback and the button still closes the dialog as AlertDialog buttons do.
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

public class ExperienceQuestionDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Exactly one of these runs per button tap. Neither runs when the dialog is cancelled by back
	 * or an outside touch, because those do not reach onClick.
	 */
	public interface ExperienceListener
	{
		public void onPositive();
		public void onNegative();
	}

	/**
	 * Not saved with the fragment state, so after the fragment is recreated it is null until
	 * setListener is called again.
	 */
	ExperienceListener listener;

	public void setListener(ExperienceListener listener) { this.listener = listener; }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (listener == null) return;
		// Any other which value, such as BUTTON_NEUTRAL, ends the switch with no callback.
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
		View contentView = inflater.inflate(R.layout.dialog_question_experience, null);

		builder.setView(contentView);
		// Registering this for both buttons sends each tap to onClick, where the which argument
		// tells the two apart.
		builder.setPositiveButton(R.string.DialogQuestionExperience_PositiveButton, this);
		builder.setNegativeButton(R.string.DialogQuestionExperience_NegativeButton, this);
		return builder.create();
	}
}
