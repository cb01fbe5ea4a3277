package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

/**
 * Reports every dismissal to the listener, whether it came from the OK button or from the dialog
 * being cancelled.
 */
public class PermissionRequiredDialog extends AppCompatDialogFragment
{
	public interface PermissionCallback
	{
		public void onDismissed();
	}

	private PermissionCallback listener;

	public void setListener(PermissionCallback listener)
	{
		this.listener = listener;
	}

	@Override public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		Log.d("DlgPermissionRequired", "onDismiss");
		if (listener != null)
			listener.onDismissed();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.fragment_dialog_permission_required, null);
		layout.findViewById(R.id.button_ok).setOnClickListener(new DismissClickListener());
		builder.setView(layout);

		return builder.create();
	}

	private class DismissClickListener implements View.OnClickListener
	{
		@Override public void onClick(View v) { dismiss(); }
	}
}
