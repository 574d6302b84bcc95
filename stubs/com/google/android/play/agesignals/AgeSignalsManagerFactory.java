// Stand-in for Google Play's Age Signals service, answered on a device by the Play Store app.
// Not shipped in the jar.
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() { }

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
