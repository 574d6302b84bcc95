// Stand-in for Google Play's Age Signals service. It plays the player's Play account, read from
// system properties: play.age.lower, play.age.upper and play.age.source (the range Play holds, each
// may be absent) and play.age.access (ALWAYS, or the answer to the access prompt: SHARED,
// NOT_SHARED or VERIFICATION_REQUIRED). Not shipped in the jar.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public final class AgeSignalsManager {
    private static final String[] STATUSES = { "UNSPECIFIED", "SHARED", "NOT_SHARED", "VERIFICATION_REQUIRED" };

    /** Set once the access prompt on this manager was answered SHARED. */
    private boolean granted;

    AgeSignalsManager() { }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        if (!granted && !"ALWAYS".equals(System.getProperty("play.age.access"))) {
            return Tasks.forResult(new AgeSignalsResult(null, null, null));
        }
        return Tasks.forResult(new AgeSignalsResult(
                Integer.getInteger("play.age.lower"), Integer.getInteger("play.age.upper"),
                Integer.getInteger("play.age.source")));
    }

    public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
        String answer = System.getProperty("play.age.access", "UNSPECIFIED");
        int status = "ALWAYS".equals(answer) ? 1 : Arrays.asList(STATUSES).indexOf(answer);
        granted = status == 1;
        return Tasks.forResult(new AgeSignalsAccessResult(status < 0 ? null : status));
    }
}
