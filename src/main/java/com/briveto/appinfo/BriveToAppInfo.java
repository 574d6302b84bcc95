/*
 * Reads facts about the installed app for callers on the Unity side: the SHA-256 digests of its
 * signing certificates, the package that installed it and whether it is debuggable. Failures come
 * back as an empty string or false, not as exceptions. Every method first gets the application
 * context through the shared context() helper. Calls made before Unity has a current activity
 * therefore get the empty result.
 */
package com.briveto.appinfo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * App-environment queries for the Unity side; each method reaches the
 * application context through {@link UnityPlayer}.
 */
public final class BriveToAppInfo {
    private static final String TAG = "BriveToAppInfo";

    private BriveToAppInfo() { }

    /**
     * SHA-256 of the app's signing certificate(s), lowercase hex, comma separated
     * when there is more than one, or "" when it can't be read.
     */
    public static String signingCertificateSha256() {
        // The catch below logs any failure and turns it into an empty string. That includes a
        // lookup exception from getPackageInfo and an unavailable digest algorithm.
        try {
            Context context = context();
            if (context == null) return "";

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) return "";

            Signature[] signatures;
            // With several signers, every APK content signer is hashed, giving one digest per
            // signer. A single signer yields at most one digest.
            if (signingInfo.hasMultipleSigners()) {
                signatures = signingInfo.getApkContentsSigners();
            } else {
                // Only the current (last) certificate of the rotation history
                Signature[] history = signingInfo.getSigningCertificateHistory();
                // A null or empty history gives a zero-length array, so the loop is skipped and
                // the method returns an empty string.
                signatures = history != null && history.length != 0
                    ? new Signature[] { history[history.length - 1] }
                    : new Signature[0];
            }

            StringBuilder digests = new StringBuilder();
            for (Signature signature : signatures) {
                // A comma goes before every digest except the first. For example, two signers give
                // two 64-character digests joined by one comma, with no trailing separator.
                if (digests.length() > 0) {
                    digests.append(',');
                }

                // A new MessageDigest is taken for each signature, so no state carries between
                // digests. Each 32-byte SHA-256 result becomes 64 hex characters.
                digests.append(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }

            return digests.toString();
        } catch (Throwable throwable) {
            Log.w(TAG, "signingCertificateSha256 failed", throwable);
            return "";
        }
    }

    /** Package that installed the app (e.g. com.android.vending), or "" if none. */
    public static String installerPackage() {
        try {
            Context context = context();
            if (context == null) return "";

            PackageManager packageManager = context.getPackageManager();
            String installer;
            // From API 30 the installer comes from the install-source record; older releases use
            // the single-call lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(context.getPackageName());
            }

            return installer != null ? installer : "";
        } catch (Throwable throwable) {
            Log.w(TAG, "installerPackage failed", throwable);
            return "";
        }
    }

    /** True when android:debuggable is set (development build). */
    public static boolean isDebuggable() {
        // Unlike the other queries this one has no catch; when there is no activity it returns
        // false.
        Context context = context();
        return context != null
            && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns null until Unity has set its current activity; the application context it returns
     * outlives that activity.
     */
    private static Context context() {
        Activity activity = UnityPlayer.currentActivity;
        return activity == null ? null : activity.getApplicationContext();
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Locale.ROOT keeps the output independent of the device locale. A negative byte still
            // prints as two digits because %x formats a Byte by its unsigned value.
            result.append(String.format(Locale.ROOT, "%02x", value));
        }

        return result.toString();
    }
}
