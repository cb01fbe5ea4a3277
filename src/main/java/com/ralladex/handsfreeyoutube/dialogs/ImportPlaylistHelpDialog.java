/*
 * Shows a help dialog and closes it when its own positive button is tapped. onCreateDialog
 * inflates the layout, wires that button to onClick and passes four text views through
 * useMediumTypeface. It then wraps the view in a platform AlertDialog with no builder buttons.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralladex.handsfreemusic.R;

/**
 * A dialog that explains how to import a YouTube playlist.
 */
public class ImportPlaylistHelpDialog extends DialogFragment implements View.OnClickListener
{
	/**
	 * Copies the view's text into a SpannableString and swaps each bold StyleSpan for a
	 * sans-serif-medium TypefaceSpan over the same range. It then sets the copy back on the view.
	 * Text with no spans is left as it is, and italic or other non-bold spans keep their place.
	 */
	private void useMediumTypeface(TextView view)
	{
		Spannable s = new SpannableString(view.getText());
		Object[] spans = s.getSpans(0, s.length(), Object.class);
		if (spans.length > 0)
		{
			for (Object span : spans)
			{
				if (span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD)
				{
					// Bold -> MediumTypeface
					int start = s.getSpanStart(span), end = s.getSpanEnd(span);
					s.removeSpan(span);
					s.setSpan(new TypefaceSpan("sans-serif-medium"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			view.setText(s);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ButtonPositive)
			dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_import_youtube_playlist_help, null);
		contentView.findViewById(R.id.ButtonPositive).setOnClickListener(this);

		TextView note = contentView.findViewById(R.id.Note);
		useMediumTypeface(note);

		TextView step2 = contentView.findViewById(R.id.Step2);
		useMediumTypeface(step2);

		TextView step4 = contentView.findViewById(R.id.Step4);
		useMediumTypeface(step4);

		TextView step6 = contentView.findViewById(R.id.Step6);
		useMediumTypeface(step6);

		// The layout supplies its own button, so the builder adds none, and a tap on that button
		// goes through onClick.
		return new android.app.AlertDialog.Builder(getContext()).setView(contentView).create();
	}
}
