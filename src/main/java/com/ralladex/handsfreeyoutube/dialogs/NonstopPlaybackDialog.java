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
 * Only the positive button is bound to this listener; the negative one has a null listener and
 * just closes the dialog.
 */
public class NonstopPlaybackDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
	public interface NonstopListener { public void onConfirm(); }

	private NonstopListener listener;

	public void setListener(NonstopListener listener) { this.listener = listener; }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// No button check is needed, since this class is registered only for the positive button.
		if (listener != null)
			listener.onConfirm();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_WithPositiveButtonPrimary);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View contentView = inflater.inflate(R.layout.dialog_playback_nonstop, null);

		builder.setView(contentView);
		builder.setPositiveButton(R.string.DialogPlaybackNonstop_PositiveButton, this);
		builder.setNegativeButton(R.string.DialogPlaybackNonstop_NegativeButton, null);
		return builder.create();
	}
}
