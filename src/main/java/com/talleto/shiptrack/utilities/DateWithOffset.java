package com.talleto.shiptrack.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as the back-end takes them: yyyy-MM-ddTHH:mm:ss with the UTC offset, for example
 * 2024-05-01T14:30:00-0400.
 */
public class DateWithOffset {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public String dateWithOffset() {
        return new SimpleDateFormat(FORMAT).format(new Date());
    }

    /** The date of a string made by dateWithOffset; an empty or unreadable one gives the current time. */
    public Date dateFromOffset(String dateString) {
        try {
            if (dateString != null) {
                return new SimpleDateFormat(FORMAT).parse(dateString);
            }
        } catch (ParseException e) {
            // falls through to now
        }
        return new Date();
    }

    /** The date in the device's time zone, for display. */
    public String offsetInLocalTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public String UTCDateWithOffset(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
