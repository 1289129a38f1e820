package com.talleto.shiptrack.utilities;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Create String representing the current date/time in the default time zone,
 * formatted with a .Net style UTC offset.
 *
 * Example output:
 * yyyy-MM-ddTHH:mm:ss+0000 - Where +0000 is the UTC time offset
 */
public class DateDotNetWithOffset {

    public String dateWithDotNetOffset() {
        final String LOG_TAG = DateDotNetWithOffset.class.getSimpleName();
        // ZZZ writes the offset without a colon, for example +0530 or -0500. A new format is built
        // per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateGenerationFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
        Date date = new Date();
        String dateWithDotNetOffset = dateGenerationFormat.format(date);
        Log.d(LOG_TAG, dateWithDotNetOffset);
        return dateWithDotNetOffset;
    }
}
