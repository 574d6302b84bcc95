// Stand-in for Google Play's Age Signals service: the answer to the access prompt. Not shipped in
// the jar.
package com.google.android.play.agesignals;

public final class AgeSignalsAccessResult {
    private final Integer ageSignalsStatus;

    AgeSignalsAccessResult(Integer ageSignalsStatus) {
        this.ageSignalsStatus = ageSignalsStatus;
    }

    public Integer ageSignalsStatus() { return ageSignalsStatus; }
}
