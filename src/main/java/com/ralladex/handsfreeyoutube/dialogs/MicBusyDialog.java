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

/**
 * Notice shown at the bottom of the screen across its full width, closed by its OK button.
 */
public class MicBusyDialog extends AppCompatDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.fragment_dialog_mic_busy, null);
		layout.findViewById(R.id.button_ok).setOnClickListener(new DismissClickListener());
		builder.setView(layout);
		// The window attributes are changed after building, because the builder does not expose
		// width or gravity.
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
