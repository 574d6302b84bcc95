// Stand-in for Google Play's Age Signals service: a check request. Not shipped in the jar.
package com.google.android.play.agesignals;

public final class AgeSignalsRequest {
    private AgeSignalsRequest() { }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        public AgeSignalsRequest build() { return new AgeSignalsRequest(); }
    }
}
