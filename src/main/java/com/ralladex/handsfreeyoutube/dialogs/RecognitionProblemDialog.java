package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

/**
 * Bottom, full-width problem notice that reports every dismissal, by button or by cancel, through
 * onDismiss.
 */
public class RecognitionProblemDialog extends AppCompatDialogFragment
{
	public interface RecognitionDismissListener
	{
		void onDismiss();
	}

	private RecognitionDismissListener listener;

	public void setListener(RecognitionDismissListener listener) { this.listener = listener; }

	@Override public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (listener != null)
			listener.onDismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.fragment_dialog_recognition_problem, null);
		layout.findViewById(R.id.button_ok).setOnClickListener(new DismissClickListener());
		builder.setView(layout);
		// The dialog has to be built before its window can be set to full width and bottom
		// gravity.
		Dialog dialog = builder.create();
		// The rest is just the standard way of making a dialog f the full screen width and at the bottom (instead of in the middle)
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.horizontalMargin = 0.0f;
		wlp.gravity = Gravity.BOTTOM;
		window.setAttributes(wlp);

		return dialog;
	}

	private class DismissClickListener implements View.OnClickListener
	{
		@Override public void onClick(View v) { dismiss(); }
	}
}
