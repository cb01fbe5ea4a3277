/*
 * Shows a notice with a collapsible explanation and an OK button. Tapping the notice bar shows or
 * hides the explanation and swaps the arrow icon beside the notice text, and OK dismisses the
 * dialog. When the dialog is built, highlightParentheses bolds the notice text outside its
 * parenthesised part.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import androidx.core.content.ContextCompat;

import com.ralladex.handsfreemusic.R;

public class LockedScreenDialog extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView lockedScreenNotice;
    private View explanationView;

    private void onOkClicked() {
        dismiss();
    }

    /**
     * The explanation's current visibility serves as the toggle state: GONE becomes VISIBLE with
     * an up arrow, and any other state becomes GONE with a down arrow.
     */
    private void toggleExplanation() {
        if(explanationView.getVisibility() == View.GONE) {
            explanationView.setVisibility(View.VISIBLE);
            lockedScreenNotice.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_up_tip), null, null, null);
        }
        else {
            explanationView.setVisibility(View.GONE);
            lockedScreenNotice.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_down_tip), null, null, null);
        }
    }

    /**
     * Scans every character, keeping the index of the last ( in start and of the last ) in end,
     * then bolds from 0 up to start and from end to the text length. For Tap here (optional) now,
     * start is 9 and end is 18, so Tap here plus its trailing space and ) now become bold. With no
     * parentheses both indices stay 0, so the first span is empty and the second covers the whole
     * text.
     */
    private void highlightParentheses() {
        StyleSpan boldSpan1 = new StyleSpan(Typeface.BOLD);
        StyleSpan boldSpan2 = new StyleSpan(Typeface.BOLD);
        int start = 0;
        int end = 0;
        String text = lockedScreenNotice.getText().toString();
        int textLength = text.length();
        for(int i=0; i<textLength; i++) {
            String character = text.substring(i, i+1);
            if(character.equals("(")) {
                start = i;
            }
            else if(character.equals(")")) {
                end = i;
            }
        }
        Log.d("Handsfree", start + ", " + end + ", " + text.length());
        // A new Spannable copy of the current text is styled and then set back, replacing the
        // plain text.
        Spannable spanText = Spannable.Factory.getInstance().newSpannable(lockedScreenNotice.getText());
        // Two separate StyleSpan objects are needed because setting the same span object twice on
        // one Spannable moves it instead of adding a second range.
        spanText.setSpan(boldSpan1, 0, start, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanText.setSpan(boldSpan2, end, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        lockedScreenNotice.setText(spanText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.locked_screen_bar:
                toggleExplanation();
                break;
            case R.id.button_ok:
                onOkClicked();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_WithPositiveButtonPrimary);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_draw_over_other_apps_confirmation, null);
        builder.setView(dialogLayout);

        // Get references to explanation sub items
        lockedScreenNotice = dialogLayout.findViewById(R.id.locked_screen_notice);
        // Both views must be stored before highlightParentheses and the click handlers run, since
        // those methods use them.
        explanationView = dialogLayout.findViewById(R.id.locked_screen_explanation);

        // Assign listeners
        dialogLayout.findViewById(R.id.locked_screen_bar).setOnClickListener(this);
        dialogLayout.findViewById(R.id.button_ok).setOnClickListener(this);

        // Make the text before the last "(" and from the last ")" on bold
        highlightParentheses();

        return builder.create();
    }
}
