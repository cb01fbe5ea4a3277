/*
 * Shows a star-rating dialog. Each star selection is passed straight to the listener's onRate, and
 * a negative button dismisses the dialog, then calls onNegative. onCreateDialog binds the
 * RatingBar to an inner StarSelectListener and stores the message view and five status views in
 * fields.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.views.RatingBar;

public class RateDialog extends AppCompatDialogFragment implements View.OnClickListener
{
	public interface  RateListener
	{
		public void onRate(int rating);
		public void onNegative();
	}

	RateListener listener;

	public void setListener(RateListener listener)
	{
		this.listener = listener;
	}

	RatingBar ratingBar;
	View messageView;
	/**
	 * One view per star count, from index 0 for status_rate_1 to index 4 for status_rate_5, filled
	 * in onCreateDialog.
	 */
	View[] statusViews = new View[5];
	int rating = 5;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The dialog is dismissed first and the listener told afterwards. With no listener
			// set, the dialog simply closes.
			case R.id.button_negative:
				dismiss();
				if (listener != null)
					listener.onNegative();
				break;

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
		View contentView = inflater.inflate(R.layout.dialog_rate, null);

		builder.setView(contentView);
		messageView = contentView.findViewById(R.id.message);
		statusViews[0] = contentView.findViewById(R.id.status_rate_1);
		statusViews[1] = contentView.findViewById(R.id.status_rate_2);
		statusViews[2] = contentView.findViewById(R.id.status_rate_3);
		statusViews[3] = contentView.findViewById(R.id.status_rate_4);
		statusViews[4] = contentView.findViewById(R.id.status_rate_5);

		ratingBar = contentView.findViewById(R.id.rating_bar);
		// Star selections go through StarSelectListener, not onClick, and nothing in this class
		// dismisses the dialog on a rating.
		ratingBar.setOnStarSelectListener(new StarSelectListener());
		contentView.findViewById(R.id.button_negative).setOnClickListener(this);

		return builder.create();
	}

	class StarSelectListener implements RatingBar.OnStarSelectListener
	{
		/**
		 * The rating parameter shadows the rating field, which this method leaves unchanged.
		 */
		@Override public void onStarSelected(int rating)
		{
			if (listener != null)
				listener.onRate(rating);
		}
	}
}
