package com.ralladex.handsfreeyoutube.network;

import android.content.Context;
import android.content.res.Resources;

import com.ralladex.handsfreemusic.R;

import java.util.Calendar;

public class RelativeTimeFormatter {
    /**
     * Formats a {@link Calendar} as relative time.
     * This method calculates the relative time based on the current system time.
     *
     * @param context The context is used to retrieve localised strings.
     * @param calendar The point in time that is compared to the current time.
     * @return A human readable string representing for example "9 minutes ago" or "Just now".
     */
    public static String formatTimeAgo(Context context, Calendar calendar) {
        // A calendar in the future gives a negative elapsed time and
        // reads as just now.
        long now = System.currentTimeMillis();
        long elapsedMillis = now - calendar.getTimeInMillis();

        if (elapsedMillis < 60 * 1000) {
            return context.getString(R.string.TimeAgo_JustNow);
        }

        Resources resources = context.getResources();

        if (elapsedMillis < 60 * 60 * 1000) {
            int mins = (int) (elapsedMillis / (60 * 1000));
            return resources.getQuantityString(R.plurals.TimeAgo_MinutesAgo, mins, mins);
        }

        if (elapsedMillis < 24 * 60 * 60 * 1000) {
            int hours = (int) (elapsedMillis / (60 * 60 * 1000));
            return resources.getQuantityString(R.plurals.TimeAgo_HoursAgo, hours, hours);
        }

        // The L suffix keeps this product in long; 29 days of milliseconds would overflow int.
        if (elapsedMillis < 29 * 24 * 60 * 60 * 1000L) {
            int days = (int) (elapsedMillis / (24 * 60 * 60 * 1000));
            return resources.getQuantityString(R.plurals.TimeAgo_DaysAgo, days, days);
        }

        if (elapsedMillis < 365 * 24 * 60L * 60 * 1000) {
            // Months are counted as 29-day blocks, so 348 to 364 days gives 12 and is shown as one
            // year instead of "12 months ago".
            int months = (int) (elapsedMillis / (29 * 24 * 60 * 60 * 1000L));
            return months == 12 ? resources.getQuantityString(R.plurals.TimeAgo_YearsAgo, 1, 1) : resources.getQuantityString(R.plurals.TimeAgo_MonthsAgo, months, months);
        }

        // Years are whole 365-day spans, ignoring leap days; 730 days gives 2.
        int years = (int) (elapsedMillis / (365 * 24 * 60L * 60 * 1000));
        return resources.getQuantityString(R.plurals.TimeAgo_YearsAgo, years, years);
    }
}
