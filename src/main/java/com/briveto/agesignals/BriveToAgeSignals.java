package com.briveto.agesignals;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

/**
 * Bridge between Unity and the Play Age Signals API. Results and errors are
 * delivered through a {@link Callback}, tagged with the caller's request id.
 */
public final class BriveToAgeSignals {

    private static final String TAG = "BriveToAgeSignals";

    private BriveToAgeSignals() {}

    // Values of the age-signals access status.
    private static final int STATUS_UNSPECIFIED = 0;
    private static final int STATUS_SHARED = 1;             // Play is sharing an age range
    private static final int STATUS_NOT_SHARED = 2;         // player declined, OR age sharing off for the account
    private static final int STATUS_VERIFICATION_REQUIRED = 3; // Play needs a verified age first

    /** Sentinel for an absent age bound, status or source. */
    private static final int ABSENT = -1;

    /**
     * Whether an Age Signals manager can be created for the current Unity
     * activity. False when there is no activity yet or the API is unavailable.
     */
    public static boolean isSupported() {
        try {
            final Activity activity = activity();
            if (activity == null) {
                Log.w(TAG, "isSupported = false: no Unity activity yet");
                return false;
            }
            // Catching Throwable also covers linkage errors when the Play library is not present
            // at runtime, so callers get false instead of a crash.
            final boolean supported = AgeSignalsManagerFactory.create(activity) != null;
            Log.i(TAG, "isSupported = " + supported);
            return supported;
        } catch (Throwable t) {
            Log.w(TAG, "isSupported = false: Age Signals unavailable", t);
            return false;
        }
    }

    /**
     * Queries the Age Signals API. The outcome is reported through
     * {@link Callback#onResult} or {@link Callback#onError} carrying
     * {@code requestId}.
     *
     * <p>If the first check returns no band, this asks Play for access and,
     * if access is shared, checks once more.
     *
     * @param requestId echoed back to the callback
     */
    public static void request(String requestId, Callback callback) {
        try {
            final Activity activity = activity();
            if (activity == null) {
                // The id is still echoed, so the Unity side can match this error to its request.
                reportError(requestId, callback, "no Unity activity yet");
                return;
            }
            Log.i(TAG, "request " + requestId + ": calling Play checkAgeSignals...");
            checkAgeSignals(requestId, AgeSignalsManagerFactory.create(activity), callback, true);
        } catch (Throwable t) {
            reportError(requestId, callback, t);
        }
    }

    private static void checkAgeSignals(final String requestId, final AgeSignalsManager manager,
                                        final Callback callback, final boolean mayRequestAccess) {
        try {
            // Either listener runs later, so the outer catch only covers a synchronous throw from
            // building or submitting the request.
            manager.checkAgeSignals(AgeSignalsRequest.builder().build()).addOnSuccessListener(result -> {
                // No band yet: ask for access once, then read again.
                if (!hasBand(result) && mayRequestAccess) {
                    Log.i(TAG, "request " + requestId + ": Play shared no band, so this"
                            + " account is not set to always-allow. Requesting age-signals"
                            + " access...");
                    requestAccess(requestId, manager, callback);
                    return;
                }
                reportResult(requestId, callback, result);
            }).addOnFailureListener(failure -> reportError(requestId, callback, failure));
        } catch (Throwable t) {
            reportError(requestId, callback, t);
        }
    }

    /**
     * Shows Play's age-signals access prompt on the current activity. Re-reads
     * the band only when access comes back as shared; otherwise reports no band.
     */
    private static void requestAccess(final String requestId, final AgeSignalsManager manager,
                                      final Callback callback) {
        try {
            // The activity is read again because this runs after the first asynchronous check.
            // Unity's current activity may have changed or be null by then.
            final Activity activity = activity();
            if (activity == null) {
                reportError(requestId, callback, "no Unity activity to show the consent prompt on");
                return;
            }
            manager.requestAgeSignalsAccess(
                    AgeSignalsAccessRequest.builder()
                            .setActivity(activity)
                            .build())
                .addOnSuccessListener(result -> {
                    // A null result or a null status becomes ABSENT. That is not SHARED, so it is
                    // reported as no band rather than as an error.
                    final int status = unbox(result == null
                            ? null : result.ageSignalsStatus());
                    Log.i(TAG, "request " + requestId + ": access request returned "
                            + describe(status) + " (" + statusName(status) + ")");
                    // Only SHARED counts as access granted.
                    if (status != STATUS_SHARED) {
                        // NOT_SHARED, VERIFICATION_REQUIRED, UNSPECIFIED and absent statuses all
                        // go to onResult with every value ABSENT, never to onError.
                        reportNoBand(requestId, callback);
                        return;
                    }
                    Log.i(TAG, "request " + requestId + ": access granted, re-reading the band...");
                    // Passing false means the re-read reports whatever Play returns, even with no
                    // band, so one request never shows the access prompt twice or loops.
                    checkAgeSignals(requestId, manager, callback, false);
                })
                .addOnFailureListener(failure -> reportError(requestId, callback, failure));
        } catch (Throwable t) {
            reportError(requestId, callback, t);
        }
    }

    /**
     * One bound is enough to count as a band. A result that carries only a source or a status
     * counts as no band.
     */
    private static boolean hasBand(AgeSignalsResult result) {
        return result != null
                && (result.ageLower() != null || result.ageUpper() != null);
    }

    /**
     * Reports the lower bound, upper bound and range source of the result,
     * each {@code ABSENT} when Play did not provide it.
     */
    private static void reportResult(String requestId, Callback callback,
                                     AgeSignalsResult result) {
        try {
            // On the first check a null result goes to requestAccess instead, so this case is
            // reached only on the re-read.
            if (result == null) {
                reportError(requestId, callback, "null AgeSignalsResult");
                return;
            }
            final int lower = unbox(result.ageLower());
            final int upper = unbox(result.ageUpper());
            final int source = unbox(result.ageRangeSource());
            Log.i(TAG, "request " + requestId
                    + ": Play returned ageLower=" + describe(lower)
                    + " ageUpper=" + describe(upper)
                    + " ageRangeSource=" + describe(source)
                    + " (" + sourceName(source) + ")"
                    + " significantChangeStatus=" + describe(unbox(result.significantChangeStatus())));
            // Both bounds ABSENT still goes to onResult with ABSENT values, not to onError.
            if (lower == ABSENT && upper == ABSENT) {
                Log.i(TAG, "request " + requestId + ": Play holds no age range for this account."
                        + " The full age selector will be shown.");
            } else if (upper == ABSENT) {
                // No upper bound: the open top band.
                Log.i(TAG, "request " + requestId + ": no upper bound means the highest band, i.e. "
                        + lower + "+.");
            }
            // A throw from the callback is only logged. It is never rerouted to onError, so the
            // caller is not told twice about one request.
            callback.onResult(requestId, lower, upper, source);
        } catch (Throwable t) {
            Log.e(TAG, "callback onResult threw", t);
        }
    }

    /** Play shared no band after the access request; every value is reported as absent. */
    private static void reportNoBand(String requestId, Callback callback) {
        try {
            callback.onResult(requestId, ABSENT, ABSENT, ABSENT);
        } catch (Throwable t) {
            Log.e(TAG, "callback onResult threw", t);
        }
    }

    /**
     * Maps a missing Play value to ABSENT (-1), so the callback can take primitive ints.
     */
    private static int unbox(Integer value) {
        return value == null ? ABSENT : value;
    }

    /**
     * Logs ABSENT as "null", which matches the null that Play returned.
     */
    private static String describe(int value) {
        return value == ABSENT ? "null" : String.valueOf(value);
    }

    private static String statusName(int ageSignalsStatus) {
        switch (ageSignalsStatus) {
            case STATUS_UNSPECIFIED:
                return "UNSPECIFIED";
            case STATUS_SHARED:
                return "SHARED";
            case STATUS_NOT_SHARED:
                return "NOT_SHARED -- the player declined, or age sharing is off for this account";
            case STATUS_VERIFICATION_REQUIRED:
                return "VERIFICATION_REQUIRED -- Play needs the player to verify an age first";
            default:
                return "absent";
        }
    }

    /**
     * Any value not listed here, ABSENT included, is logged as "absent".
     */
    private static String sourceName(int ageRangeSource) {
        switch (ageRangeSource) {
            case 0:
                return "UNSPECIFIED";
            case 1:
                return "TIER_A, self-declared";
            case 2:
                return "TIER_B, managed by a parent or guardian";
            case 3:
                return "TIER_C, assessed via card/email/selfie/government ID/tax ID";
            case 4:
                return "TIER_D, verified via government ID + selfie or digital ID";
            default:
                return "absent";
        }
    }

    /**
     * Null until Unity has set its current activity. It is read fresh on every call and never
     * cached.
     */
    private static Activity activity() {
        return UnityPlayer.currentActivity;
    }

    private static void reportError(String requestId, Callback callback, Throwable error) {
        Log.w(TAG, "Age Signals request " + requestId + " failed", error);
        // The message is the throwable's toString, which is its class name plus its message, or
        // "null" when the throwable is null.
        reportError(requestId, callback, String.valueOf(error));
    }

    private static void reportError(String requestId, Callback callback, String message) {
        try {
            callback.onError(requestId, message);
        } catch (Throwable t) {
            Log.e(TAG, "callback onError threw", t);
        }
    }

    /** Receives the outcome of a {@link #request}. */
    public interface Callback {
        void onError(String requestId, String message);

        /**
         * Each int is ABSENT (-1) when Play gave no value for it.
         */
        void onResult(String requestId, int ageLower, int ageUpper, int ageRangeSource);
    }
}
