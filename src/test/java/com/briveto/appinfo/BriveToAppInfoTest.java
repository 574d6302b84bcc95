/*
 * Checks what BriveToAppInfo reports about the app's signing certificates, installer and
 * debuggable flag, each read from the Robolectric package manager that the test sets up. Expected
 * digests are computed here the same way for comparison, and when there is no Unity activity every
 * answer is empty or false.
 */
package com.briveto.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class BriveToAppInfoTest {
    /**
     * The Signature constructor parses these strings as hex, so OLD is four bytes and NEW two.
     */
    private static final Signature OLD = new Signature("3082aa01");
    private static final Signature NEW = new Signature("30ff");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    /**
     * A null history leaves the rotation list unset; installing the record again makes the package
     * manager return the new signing info.
     */
    private void sign(Signature[] signers, Signature[] history) throws Exception {
        PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(signers);
        shadowOf(packageInfo.signingInfo).setPastSigningCertificates(history);
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    private static String sha256(Signature signature) throws Exception {
        // The digest is taken over the certificate's raw bytes, and %064x pads with leading zeros,
        // so a digest whose first byte is 0x00 still gives 64 hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        return String.format("%064x", new BigInteger(1, digest));
    }

    @Test
    public void oneSignerGivesItsDigest() throws Exception {
        sign(new Signature[] { OLD }, null);
        assertEquals(sha256(OLD), BriveToAppInfo.signingCertificateSha256());
    }

    @Test
    public void severalSignersGiveCommaSeparatedDigestsInOrder() throws Exception {
        // The expected order is the signer array's order, NEW then OLD, joined with a comma and no
        // spaces.
        sign(new Signature[] { NEW, OLD }, null);
        assertEquals(sha256(NEW) + "," + sha256(OLD), BriveToAppInfo.signingCertificateSha256());
    }

    @Test
    public void rotationHistoryCountsOnlyItsLastCertificate() throws Exception {
        // The history holds both OLD and NEW, yet only NEW's digest is expected, so an earlier
        // certificate in the rotation history is not reported.
        sign(new Signature[] { NEW }, new Signature[] { OLD, NEW });
        assertEquals(sha256(NEW), BriveToAppInfo.signingCertificateSha256());
    }

    @Test
    public void installerIsNamedOrEmpty() {
        // Before any install source is set the installer is expected to be empty, not null.
        assertEquals("", BriveToAppInfo.installerPackage());
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", BriveToAppInfo.installerPackage());
    }

    @Test
    public void debuggableFlagIsRead() {
        assertFalse(BriveToAppInfo.isDebuggable());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(BriveToAppInfo.isDebuggable());
    }

    @Test
    public void noUnityActivityGivesEmptyAnswers() throws Exception {
        sign(new Signature[] { OLD }, null);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The package is fully set up, so the empty answers come only from clearing the activity.
        UnityPlayer.currentActivity = null;
        assertEquals("", BriveToAppInfo.signingCertificateSha256());
        assertEquals("", BriveToAppInfo.installerPackage());
        assertFalse(BriveToAppInfo.isDebuggable());
    }
}
