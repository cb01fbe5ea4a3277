package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

/**
 * OK calls onConfirm; cancelling by back or outside touch calls onCancelled instead. Both are
 * skipped when no listener is set.
 */
public class PermissionOverlayDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
	public interface OverlayListener
	{
		public void onConfirm();
		public void onCancelled();
	}

	private OverlayListener listener;

	public void setListener(OverlayListener listener) { this.listener = listener; }

	@Override public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (listener != null)
			listener.onCancelled();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button is added, but the check keeps other button codes from
		// confirming.
		if (which == DialogInterface.BUTTON_POSITIVE && listener != null)
		{
			listener.onConfirm();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View contentView = inflater.inflate(R.layout.dialog_permission_overlay_required, null);

		builder.setView(contentView);
		builder.setPositiveButton(android.R.string.ok, this);
		return builder.create();
	}
}
