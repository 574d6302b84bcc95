/*
 * Checks that StartupProvider, created before any activity, sets each activity's preferred display
 * mode: among modes near 60 Hz the one with most pixels, otherwise the rate nearest 60 with more
 * pixels breaking a tie. The tests also check that the choice is made again when the display's
 * modes change or an activity resumes, that an API 29 activity still gets it, and that an empty
 * mode list leaves it as it was.
 */
package com.briveto.displaymode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupProviderTest {

    /** Sets the display's modes, ids counting from 1, each given as width, height, refresh rate. */
    private static void setModes(float[]... modes) {
        Display.Mode[] displayModes = new Display.Mode[modes.length];
        for (int i = 0; i < modes.length; i++) {
            // Width and height arrive as floats and are cast to int; ids are positions plus one.
            displayModes[i] = new Display.Mode(i + 1, (int) modes[i][0], (int) modes[i][1], modes[i][2]);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, displayModes);
        // Idling lets display-change listeners react before the test reads the preference.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the provider as Android does from the manifest, then starts an activity. */
    private static Activity start() {
        Robolectric.setupContentProvider(StartupProvider.class);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static int preferred(Activity activity) {
        return activity.getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void largestModeNear60HzWins() {
        // Modes 2, 3 and 4 all count as near 60 Hz here, and 3 wins with 1080x2400 against
        // 720x1600 for the others.
        setModes(new float[] { 1080, 2400, 120 }, new float[] { 720, 1600, 60 }, new float[] { 1080, 2400, 59.94f },
                new float[] { 720, 1600, 60.5f });
        assertEquals(3, preferred(start()));
    }

    @Test
    public void withoutOneNear60TheNearestRateWinsAndMorePixelsBreakTheTie() {
        // The rates 90 and 30 are both 30 Hz from 60, while 120 is 60 away; mode 2 has more pixels
        // than mode 1, so it wins.
        setModes(new float[] { 720, 1600, 90 }, new float[] { 1080, 2400, 30 }, new float[] { 1280, 2800, 120 });
        assertEquals(2, preferred(start()));
    }

    @Test
    public void displayChangeReappliesTheChoice() {
        setModes(new float[] { 1080, 2400, 60 }, new float[] { 1080, 2400, 120 });
        Activity activity = start();
        assertEquals(1, preferred(activity));
        // The new set has no 60 Hz mode, so 90 Hz, nearest to 60, gives id 2.
        setModes(new float[] { 1080, 2400, 120 }, new float[] { 1080, 2400, 90 });
        assertEquals(2, preferred(activity));
    }

    @Test
    public void resumeReappliesTheChoiceToThatActivity() {
        setModes(new float[] { 1080, 2400, 60 }, new float[] { 1080, 2400, 120 });
        Robolectric.setupContentProvider(StartupProvider.class);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        setModes(new float[] { 1080, 2400, 120 }, new float[] { 1080, 2400, 90 });
        // The display change updates the second activity at once, while the first keeps id 1 until
        // it resumes.
        assertEquals(2, preferred(second));
        assertEquals(1, preferred(first.get()));
        first.pause().resume();
        assertEquals(2, preferred(first.get()));
    }

    /** An activity as on a device below API 30, which has no Activity.getDisplay(). */
    public static class ApiLevel29Activity extends Activity {
        @Override
        public Display getDisplay() {
            // Throws as a call to a method missing on that API level would.
            throw new NoSuchMethodError("getDisplay");
        }
    }

    @Test
    public void belowApiLevel30TheWindowManagerDisplayIsUsed() {
        setModes(new float[] { 1080, 2400, 120 }, new float[] { 1080, 2400, 60 });
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test, so the finally block puts it back even
        // if the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            Robolectric.setupContentProvider(StartupProvider.class);
            assertEquals(2, preferred(Robolectric.buildActivity(ApiLevel29Activity.class).setup().get()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void displayWithNoModesLeavesThePreferenceAlone() {
        setModes(new float[] { 1080, 2400, 120 }, new float[] { 1080, 2400, 90 });
        Activity activity = start();
        // With no modes to choose from, the earlier choice of id 2 must stay in place.
        setModes();
        assertEquals(2, preferred(activity));
    }
}
