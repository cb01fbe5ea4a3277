/*
 * A row of five tappable star images for picking a rating from 1 to 5. initStars builds the stars,
 * and one shared click listener marks every star up to the tapped one as selected, stores the
 * rating and reports it.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralladex.handsfreemusic.R;

public class RatingBar extends LinearLayout {

    /**
     * starCount must stay in step with the stars array, which is sized from it when the fields are
     * initialised.
     */
    int starCount = 5;
    /**
     * Stays 0 until a star is tapped; after that it holds the 1-based rating.
     */
    int selectedRating = 0;
    ImageView[] stars = new ImageView[starCount];

    OnStarSelectListener listener;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStars(context);
    }

    public interface OnStarSelectListener {
        void onStarSelected(int star);
    }

    private void initStars(Context context) {
        StarClickListener clickListener = new StarClickListener();
        // Width and height as wrap content
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // One LayoutParams object carries the spacing and is shared by every star except the
        // first. The first star keeps the default params from addView, so it has no left margin.
        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.rating_bar_stars_spacing);

        for (int i = 0; i < starCount; i++) {
            StarView star = new StarView(context);
            star.setImageResource(R.drawable.rating_bar_star_unselected);
            if (i != 0) {
                star.setLayoutParams(layoutParams);
            }
            star.setIndex(i);
            star.setOnClickListener(clickListener);
            addView(star);
            stars[i] = star;
        }
    }

    public int getSelectedRating() {
        return selectedRating;
    }

    public void setOnStarSelectListener(OnStarSelectListener listener){
        this.listener = listener;
    }

    private class StarView extends ImageView{

        // index of star
        private int index;

        public StarView(Context context) {
            super(context);
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    class StarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Example: tapping the third star (index 2) fills stars 0 to 2, empties stars 3 and 4,
            // and gives a rating of 3.
            int index = ((StarView) view).getIndex();

            for (int i = 0; i < starCount; i++) {
                if (i <= index) {
                    stars[i].setImageResource(R.drawable.rating_bar_star_selected);
                } else {
                    stars[i].setImageResource(R.drawable.rating_bar_star_unselected);
                }
            }

            // The listener is called before selectedRating is updated, so getSelectedRating inside
            // the callback still returns the previous rating.
            if (listener != null) {
                listener.onStarSelected(index + 1);
            }
            selectedRating = index + 1;

        }
    }
}
