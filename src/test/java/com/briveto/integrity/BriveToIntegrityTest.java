/*
 * Checks how BriveToIntegrity turns prepare and request calls into exactly one callback each, with
 * a stub provider whose tokens are Base64 text. setUp clears the plug-in's cached static state and
 * sets a Unity activity; tearDown clears the activity and the per-provider token limit, so each
 * test starts alone. Tests cover a good token, a used-up provider that is replaced, a provider
 * that fails again after the retry, an invalid project number and a missing activity.
 */
package com.briveto.integrity;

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
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BriveToIntegrityTest {
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The cached provider is per process; each test starts as a fresh process would.
        for (String field : new String[] { "provider", "preparing" }) {
            // The cache is private, so reflection makes it writable and sets it to null.
            java.lang.reflect.Field cache = BriveToIntegrity.class.getDeclaredField(field);
            cache.setAccessible(true);
            cache.set(null, null);
        }
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        System.clearProperty("play.integrity.tokensPerProvider");
    }

    /** Requests a token and returns the callback, with the token decoded. */
    private String request(String requestId, long cloudProjectNumber, String requestHash) {
        // The list is shared across calls in one test, so each request starts from empty.
        calls.clear();
        BriveToIntegrity.request(requestId, cloudProjectNumber, requestHash, new BriveToIntegrity.Callback() {
            @Override public void onResult(String id, String token) {
                // Decoding the token lets the test compare its readable text, such as
                // packageName=...;requestHash=h1.
                calls.add("onResult(" + id + ", " + new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8) + ")");
            }

            @Override public void onError(String id, String error) {
                calls.add("onError(" + id + ", " + error + ")");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Fails, showing every callback, when a request gives none or more than one.
        assertEquals(calls.toString(), 1, calls.size());
        return calls.get(0);
    }

    @Test
    public void tokenIsMadeForTheProjectAndHash() {
        assertTrue(BriveToIntegrity.isSupported());
        BriveToIntegrity.prepare(42);
        assertEquals("onResult(r1, packageName=com.briveto.androiddisplaymode;cloudProjectNumber=42;requestHash=h1)",
                request("r1", 42, "h1"));
    }

    @Test
    public void expiredProviderIsReplacedOnce() {
        // With one token per provider, r1 uses up the provider made by prepare, and r2 must get a
        // new one to receive its token.
        System.setProperty("play.integrity.tokensPerProvider", "1");
        BriveToIntegrity.prepare(42);
        assertTrue(request("r1", 42, "h1").startsWith("onResult(r1, "));
        assertTrue(request("r2", 42, "h2").endsWith("requestHash=h2)"));
        // r2 found the shared provider used up, so it was replaced.
        assertTrue(ShadowLog.getLogsForTag("BriveToIntegrity").stream().anyMatch(log -> log.msg.contains("provider expired")));
    }

    @Test
    public void providerExpiredAgainAfterTheRetryReachesOnErrorOnce() {
        System.setProperty("play.integrity.tokensPerProvider", "0");
        // No prepare is called, yet the request still reaches the provider; with a limit of 0 the
        // retry's provider fails too, and only one onError with code -19 may come out.
        String error = request("r1", 42, "h1");
        assertTrue(error, error.startsWith("onError(r1, ") && error.contains("-19"));
    }

    @Test
    public void invalidProjectNumberReachesOnError() {
        // A project number of 0 is rejected when the provider is prepared, and the error text
        // carries code -16.
        String error = request("r1", 0, "h1");
        assertTrue(error, error.startsWith("onError(r1, ") && error.contains("-16"));
    }

    @Test
    public void noUnityActivityReachesOnError() {
        UnityPlayer.currentActivity = null;
        assertFalse(BriveToIntegrity.isSupported());
        // The expected message is the exception's toString, class name included.
        assertEquals("onError(r1, java.lang.IllegalStateException: no Unity activity yet)", request("r1", 42, "h1"));
    }
}
