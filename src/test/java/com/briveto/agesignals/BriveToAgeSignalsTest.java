/*
 * Checks how BriveToAgeSignals turns the stubbed Play account, set through system properties, into
 * exactly one callback, with -1 for each value the account leaves absent. Each test sets a fresh
 * Unity activity first, and tearDown clears the activity and the properties so that no test sees
 * another's account.
 */
package com.briveto.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BriveToAgeSignalsTest {
    /**
     * The order matches the arguments of request, so request("ALWAYS", "13", "15", "1") sets
     * access, lower, upper and source in turn.
     */
    private static final String[] ACCOUNT = { "play.age.access", "play.age.lower", "play.age.upper", "play.age.source" };

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        // System properties live for the whole JVM, so without this an account would leak into the
        // next test.
        for (String property : ACCOUNT) System.clearProperty(property);
    }

    /** Sets the Play account (access, lower, upper, source; null for absent) and returns the callbacks. */
    private static List<String> request(String... account) {
        // A null entry sets nothing, so the stub reads that property as absent and the plug-in
        // reports -1 for it.
        for (int i = 0; i < account.length; i++) {
            if (account[i] != null) System.setProperty(ACCOUNT[i], account[i]);
        }
        List<String> calls = new ArrayList<>();
        BriveToAgeSignals.request("r1", new BriveToAgeSignals.Callback() {
            @Override public void onError(String requestId, String message) {
                calls.add("onError(" + requestId + ", " + message + ")");
            }

            @Override public void onResult(String requestId, int ageLower, int ageUpper, int ageRangeSource) {
                calls.add("onResult(" + requestId + ", " + ageLower + ", " + ageUpper + ", " + ageRangeSource + ")");
            }
        });
        // The callback is delivered through the main looper, so the list stays empty until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void sharedBandReachesOnResult() {
        assertTrue(BriveToAgeSignals.isSupported());
        assertEquals(List.of("onResult(r1, 13, 15, 1)"), request("ALWAYS", "13", "15", "1"));
    }

    @Test
    public void promptAnsweredSharedGivesTheBandOnTheReRead() {
        assertEquals(List.of("onResult(r1, 16, 17, 2)"), request("SHARED", "16", "17", "2"));
    }

    @Test
    public void declinedPromptGivesNoBandAndNoError() {
        assertEquals(List.of("onResult(r1, -1, -1, -1)"), request("NOT_SHARED", "13", "15", "1"));
    }

    @Test
    public void accountWithNoRangeIsAskedOnce() {
        assertEquals(List.of("onResult(r1, -1, -1, -1)"), request("SHARED"));
    }

    @Test
    public void openTopBandHasNoUpperBound() {
        // The missing upper bound reaches onResult as -1, while lower and source come through as
        // set.
        assertEquals(List.of("onResult(r1, 18, -1, 4)"), request("ALWAYS", "18", null, "4"));
    }

    @Test
    public void noUnityActivityGivesOnError() {
        UnityPlayer.currentActivity = null;
        assertFalse(BriveToAgeSignals.isSupported());
        assertEquals(List.of("onError(r1, no Unity activity yet)"), request("ALWAYS", "13", "15", "1"));
    }
}
