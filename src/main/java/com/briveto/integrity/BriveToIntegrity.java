/*
 * Obtains Play Integrity standard tokens for Unity callers and reports each outcome through a
 * Callback keyed by the caller's request id. One token provider per process is prepared and
 * shared. providerTask returns the cached provider or the in-flight preparation, or starts a new
 * one, all under LOCK. request chains a token request onto that task; when the provider is
 * reported invalid, it resets the provider once and retries. Errors are logged and delivered to
 * onError as text instead of being thrown.
 */
package com.briveto.integrity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.unity3d.player.UnityPlayer;

public final class BriveToIntegrity {
    /**
     * Implemented by the caller; an exception thrown from either method is logged and swallowed.
     */
    public interface Callback {
        void onResult(String requestId, String token);

        void onError(String requestId, String error);
    }

    private static final String TAG = "BriveToIntegrity";
    private static final Object LOCK = new Object();

    /**
     * Both fields are guarded by LOCK, and at most one of them is non-null at a time.
     */
    private static StandardIntegrityManager.StandardIntegrityTokenProvider provider;
    private static Task<StandardIntegrityManager.StandardIntegrityTokenProvider> preparing;

    private BriveToIntegrity() { }

    public static boolean isSupported() {
        try {
            Context context = context();
            // Any throwable from creating the manager counts as unsupported.
            return context != null && IntegrityManagerFactory.createStandard(context) != null;
        } catch (Throwable throwable) {
            Log.w(TAG, "isSupported = false: Play Integrity unavailable", throwable);
            return false;
        }
    }

    public static void prepare(long cloudProjectNumber) {
        try {
            // Warms the shared provider so a later request can skip preparation; a failed
            // preparation is only logged.
            providerTask(cloudProjectNumber, false);
        } catch (Throwable throwable) {
            Log.w(TAG, "prepare failed", throwable);
        }
    }

    public static void request(String requestId, long cloudProjectNumber, String requestHash, Callback callback) {
        // The public entry allows one retry after an invalid-provider failure.
        request(requestId, cloudProjectNumber, requestHash, callback, true);
    }

    private static void request(
        String requestId,
        long cloudProjectNumber,
        String requestHash,
        Callback callback,
        boolean allowRetry
    ) {
        try {
            // The retry passes allowRetry false, which makes providerTask reset the cache. The
            // expired provider is dropped and a fresh one prepared; a second invalid-provider
            // failure then goes to onError.
            providerTask(cloudProjectNumber, !allowRetry).addOnSuccessListener(integrityTokenProvider ->
                integrityTokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest
                        .builder()
                        .setRequestHash(requestHash)
                        .build())
                    .addOnSuccessListener(response -> reportResult(requestId, callback, response.token()))
                    .addOnFailureListener(exception -> {
                        if (allowRetry && isProviderInvalid(exception)) {
                            Log.i(TAG, "request " + requestId + ": provider expired, preparing a new one");
                            request(requestId, cloudProjectNumber, requestHash, callback, false);
                        } else {
                            reportError(requestId, callback, exception);
                        }
                    })).addOnFailureListener(exception -> reportError(requestId, callback, exception));
        } catch (Throwable throwable) {
            // Throws raised while building the chain are reported rather than propagated.
            reportError(requestId, callback, throwable);
        }
    }

    private static Task<StandardIntegrityManager.StandardIntegrityTokenProvider> providerTask(
        long cloudProjectNumber,
        boolean reset
    ) {
        synchronized (LOCK) {
            // Reset also discards an in-flight preparation. The identity check in the completion
            // listener keeps that older task from overwriting state.
            if (reset) {
                provider = null;
                preparing = null;
            }

            // A cached or pending provider is reused whatever cloudProjectNumber is passed; the
            // number only matters when a new preparation starts.
            if (provider != null) return Tasks.forResult(provider);
            if (preparing != null) return preparing;

            Context context = context();
            if (context == null) {
                // No activity gives a failed task that is not cached, so a later call can try
                // again.
                return Tasks.forException(new IllegalStateException("no Unity activity yet"));
            }

            Task<StandardIntegrityManager.StandardIntegrityTokenProvider> task = IntegrityManagerFactory
                .createStandard(context)
                .prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest
                    .builder()
                    .setCloudProjectNumber(cloudProjectNumber)
                    .build());

            // Stored before the listener is added, so concurrent callers share this one task.
            preparing = task;
            task.addOnCompleteListener(completed -> {
                synchronized (LOCK) {
                    // Only the task still registered may publish. A failed preparation leaves both
                    // fields null, so the next call prepares again.
                    if (preparing == task) {
                        preparing = null;
                        provider = completed.isSuccessful() ? completed.getResult() : null;
                    }
                }

                if (!completed.isSuccessful()) {
                    Log.w(TAG, "prepareIntegrityToken failed", completed.getException());
                }
            });
            return task;
        }
    }

    private static boolean isProviderInvalid(Exception exception) {
        // -19: INTEGRITY_TOKEN_PROVIDER_INVALID
        return exception instanceof StandardIntegrityException
            && ((StandardIntegrityException) exception).getErrorCode() == -19;
    }

    private static Context context() {
        Activity activity = UnityPlayer.currentActivity;
        return activity == null ? null : activity.getApplicationContext();
    }

    private static void reportResult(String requestId, Callback callback, String token) {
        try {
            callback.onResult(requestId, token);
        } catch (Throwable throwable) {
            Log.e(TAG, "callback onResult threw", throwable);
        }
    }

    private static void reportError(String requestId, Callback callback, Throwable throwable) {
        Log.w(TAG, "Play Integrity request " + requestId + " failed", throwable);

        try {
            // String.valueOf gives the throwable's toString, its class name plus any message.
            callback.onError(requestId, String.valueOf(throwable));
        } catch (Throwable callbackThrowable) {
            Log.e(TAG, "callback onError threw", callbackThrowable);
        }
    }
}
