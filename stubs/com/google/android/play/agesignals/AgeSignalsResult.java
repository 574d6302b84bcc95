// Stand-in for Google Play's Age Signals service: the outcome of a check. Not shipped in the jar.
package com.google.android.play.agesignals;

public final class AgeSignalsResult {
    private final Integer ageLower;
    private final Integer ageUpper;
    private final Integer ageRangeSource;

    AgeSignalsResult(Integer ageLower, Integer ageUpper, Integer ageRangeSource) {
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
        this.ageRangeSource = ageRangeSource;
    }

    public Integer ageLower() { return ageLower; }

    public Integer ageUpper() { return ageUpper; }

    public Integer ageRangeSource() { return ageRangeSource; }

    /** The stand-in's account never reports a significant change. */
    public Integer significantChangeStatus() { return null; }
}
