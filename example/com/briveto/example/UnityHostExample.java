// The start: does the host's part (what Unity and the device would do) under Robolectric, then
// calls every job of the plug-in and prints one line per call or callback. Its inputs are system
// properties (see README.md): mvn -q test -Dtest=UnityHostExample -Dname=value ...
package com.briveto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.Display;

import com.briveto.agesignals.BriveToAgeSignals;
import com.briveto.appinfo.BriveToAppInfo;
import com.briveto.displaymode.StartupProvider;
import com.briveto.integrity.BriveToIntegrity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The device: signing certificates, installer, debuggable flag and display modes.
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        List<Signature> signers = new ArrayList<>();
        // An empty or unset app.certs splits into one empty string, which this check skips, so the
        // app is then installed with no signers; each other entry is parsed as the hex bytes of
        // one certificate.
        for (String hex : System.getProperty("app.certs", "").split(",")) {
            if (!hex.trim().isEmpty()) signers.add(new Signature(hex.trim()));
        }
        // The package record is fetched, given new signing info, then installed again so that
        // later PackageManager lookups return these signers in place of the default record.
        PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(signers.toArray(new Signature[0]));
        shadowOf(packageManager).installPackage(packageInfo);
        // If app.installer is unset, null is passed as both installer names, so the app reports no
        // installer.
        String installer = System.getProperty("app.installer");
        shadowOf(packageManager).setInstallSourceInfo(app.getPackageName(), installer, installer);
        if (Boolean.getBoolean("app.debuggable")) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The modes must be in place before the provider and activity are created below, so the
        // first choice of display mode already sees them.
        setModes("display.modes");

        // Android creates the manifest's provider before the first activity; Unity then sets its activity.
        Robolectric.setupContentProvider(StartupProvider.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With -Dunity.activity=false the static field is left unset, so each call below takes its
        // no-activity path; the tests show this gives onError or empty answers.
        if (!"false".equals(System.getProperty("unity.activity"))) UnityPlayer.currentActivity = activity;
        print("preferredDisplayModeId after start = " + activity.getWindow().getAttributes().preferredDisplayModeId);

        print("BriveToAgeSignals.isSupported() = " + BriveToAgeSignals.isSupported());
        print("BriveToAgeSignals.request(age-1)");
        BriveToAgeSignals.request("age-1", new BriveToAgeSignals.Callback() {
            @Override public void onError(String requestId, String message) {
                print("  onError(" + requestId + ", " + message + ")");
            }

            @Override public void onResult(String requestId, int ageLower, int ageUpper, int ageRangeSource) {
                print("  onResult(" + requestId + ", " + ageLower + ", " + ageUpper + ", " + ageRangeSource + ")");
            }
        });
        // The callbacks are posted to the main looper, so the lines they print appear only once it
        // is idled here.
        idle();

        // With the default 0, the tests show that prepare and request end in onError with code
        // -16.
        long cloudProjectNumber = Long.getLong("integrity.cloudProjectNumber", 0);
        print("BriveToIntegrity.isSupported() = " + BriveToIntegrity.isSupported());
        print("BriveToIntegrity.prepare(" + cloudProjectNumber + ")");
        BriveToIntegrity.prepare(cloudProjectNumber);
        idle();
        // An unset property splits into one empty string, so one request is still made, with an
        // empty hash.
        String[] hashes = System.getProperty("integrity.hashes", "").split(",");
        for (int i = 0; i < hashes.length; i++) {
            String requestId = "integrity-" + (i + 1);
            print("BriveToIntegrity.request(" + requestId + ", " + cloudProjectNumber + ", " + hashes[i] + ")");
            BriveToIntegrity.request(requestId, cloudProjectNumber, hashes[i], new BriveToIntegrity.Callback() {
                @Override public void onResult(String id, String token) { print("  onResult(" + id + ", " + token + ")"); }

                @Override public void onError(String id, String error) { print("  onError(" + id + ", " + error + ")"); }
            });
            // Idling after each request prints its callback right under its request line, before
            // the next request starts.
            idle();
        }

        print("BriveToAppInfo.signingCertificateSha256() = " + BriveToAppInfo.signingCertificateSha256());
        print("BriveToAppInfo.installerPackage() = " + BriveToAppInfo.installerPackage());
        print("BriveToAppInfo.isDebuggable() = " + BriveToAppInfo.isDebuggable());

        // Runs only when display.changedModes is set; the idle lets the display-change listener
        // apply its new choice before the preference is read again.
        if (setModes("display.changedModes")) {
            idle();
            print("preferredDisplayModeId after the display changed = "
                    + activity.getWindow().getAttributes().preferredDisplayModeId);
        }
    }

    /** Sets the display's modes from a property like 1080x2400@120,720x1600@60; ids count from 1. */
    private static boolean setModes(String property) {
        // A null property means no modes are set and false is returned, so the caller skips the
        // step that depends on them.
        String value = System.getProperty(property);
        if (value == null) return false;
        String[] specs = value.split(",");
        Display.Mode[] modes = new Display.Mode[specs.length];
        for (int i = 0; i < specs.length; i++) {
            // Splitting on either x or @ turns "1080x2400@120" into {"1080", "2400", "120"},
            // giving Mode(1, 1080, 2400, 120f); a spec with fewer parts or a non-number throws and
            // stops the run.
            String[] size = specs[i].trim().split("[x@]");
            modes[i] = new Display.Mode(i + 1, Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    Float.parseFloat(size[2]));
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return true;
    }

    private static void idle() {
        // Runs every task that is due on the main looper, including posted callbacks and display
        // listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
