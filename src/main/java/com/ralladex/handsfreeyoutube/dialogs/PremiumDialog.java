/*
 * Shows a premium offer as a fragment view rather than a built AlertDialog, and reports a tap on
 * its positive button to the listener's onConfirm. onCreateView inflates the layout, and
 * onViewCreated wires the button once the view exists.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;

public class PremiumDialog extends AppCompatDialogFragment implements View.OnClickListener
{

	public interface PremiumListener
	{
		public void onConfirm();
	}

	private PremiumListener listener;

	public void setListener(PremiumListener listener) { this.listener = listener; }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.ButtonPositive).setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With a non-null container, this two-argument inflate attaches the layout to container
		// and returns container.
		return inflater.inflate(R.layout.dialog_premium, container);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ButtonPositive)
		{
			listener.onConfirm();
		}
	}
}
