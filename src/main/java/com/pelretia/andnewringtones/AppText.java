package com.pelretia.andnewringtones;

import android.content.Context;

/** The app's own texts that the screens fall back on when sharing. */
final class AppText {
    private AppText() {
    }

    /** Selects the fallback share text; there is one, so its index is 0. */
    static int getAccentColor(Context context) {
        return 0;
    }

    /** The application's label, the text shared when no track can be named. */
    static String getText(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
