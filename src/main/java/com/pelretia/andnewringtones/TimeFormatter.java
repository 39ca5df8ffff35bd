package com.pelretia.andnewringtones;

import java.util.Locale;

/** Formats an elapsed time in milliseconds as m:ss. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
