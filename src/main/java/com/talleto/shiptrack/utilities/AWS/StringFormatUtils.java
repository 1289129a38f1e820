package com.talleto.shiptrack.utilities.AWS;

/**
 * Utility class containing formatting functionality.
 */
public final class StringFormatUtils {
    private StringFormatUtils() {
        //Do nothing
    }

    /**
     * Maps a number of bytes to a formatted string.
     * @param bytes The number of bytes.
     * @param precise Whether precision is needed.
     * @return The formatted string.
     */
    public static String getBytesString(final long bytes, final boolean precise) {
        final String[] suffixes = {"KB", "MB", "GB", "TB"};
        double      result   = bytes;
        for (final String suffix : suffixes) {
            // Divides before the first check, so 100 bytes shows as "0 KB" ("0.10 KB" when
            // precise).
            result /= 1024;
            // The 512 threshold switches units early: 614400 bytes (600 KB) prints as "1 MB", or
            // "0.59 MB" when precise.
            if (result < 512) {
                if (precise) {
                    return String.format("%.2f %s", result, suffix);
                } else {
                    return String.format("%d %s", Math.round(result), suffix);
                }
            }
        }
        // Reached only at 512 TB and above.
        return "\u221e";
    }
}
