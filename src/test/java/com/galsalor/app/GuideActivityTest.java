/*
 * Drives the guide as a first-run user meets it. Each test resets the process flag, launches
 * MainActivity from the launcher intent, expects it to start GuideActivity, and builds that
 * activity from the started intent. Exits are checked across a simulated restart; the status texts
 * are checked across pause and resume cycles with the accessibility lists changed in between.
 */
package com.galsalor.app;

import static com.galsalor.app.Host.app;
import static com.galsalor.app.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.galsalor.app.data.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Before
    public void freshInstall() throws Exception {
        // Resets MainActivity's static flag so that an earlier test's launch does not suppress the
        // guide here.
        Host.newProcess();
    }

    /** The first start, and the guide it starts, set up. */
    private static ActivityController<GuideActivity> firstStart() {
        MainActivity main = Host.launch().get();
        Intent guide = shadowOf(main).getNextStartedActivity();
        // Fails early if the first launch did not go to the guide, for example when the seen flag
        // was already stored.
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        return Robolectric.buildActivity(GuideActivity.class, guide).setup();
    }

    private static void leaveBy(int button) throws Exception {
        GuideActivity guide = firstStart().get();
        guide.findViewById(button).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(new PrefStore(app()).isGuideShown());

        // After the in-memory flag is reset, only the stored preference can stop the guide, so a
        // main screen that stays open and starts nothing shows the exit was recorded.
        Host.newProcess();
        MainActivity next = Host.launch().get();
        assertFalse(next.isFinishing());
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void laterLeavesTheGuideForGood() throws Exception {
        leaveBy(R.id.btn_later);
    }

    @Test
    public void backToMainLeavesTheGuideForGood() throws Exception {
        leaveBy(R.id.btn_back_to_main);
    }

    @Test
    public void statusLineReadOnEveryResume() throws Exception {
        ActivityController<GuideActivity> controller = firstStart();
        GuideActivity guide = controller.get();
        assertEquals(app().getString(R.string.guide_status_not_enabled), text(guide, R.id.tv_status));
        assertEquals(View.GONE, guide.findViewById(R.id.tv_restricted_hint).getVisibility());
        assertEquals(app().getString(R.string.guide_back_to_main), text(guide, R.id.btn_back_to_main));

        // back from the settings
        Host.service(false, true);
        // Pause and resume rerun onResume, the only place the state is read. With no installer
        // set, installed-but-off reads as restricted.
        controller.pause().resume();
        assertEquals(app().getString(R.string.guide_status_restricted), text(guide, R.id.tv_status));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.tv_restricted_hint).getVisibility());
        assertTrue(text(guide, R.id.tv_restricted_hint).contains(app().getString(R.string.guide_hint_restricted_action)));

        // Enabled switches the status to enabled, hides the hint again and changes the button to
        // the enter-main label.
        Host.service(true, true);
        controller.pause().resume();
        assertEquals(app().getString(R.string.guide_status_enabled), text(guide, R.id.tv_status));
        assertEquals(View.GONE, guide.findViewById(R.id.tv_restricted_hint).getVisibility());
        assertEquals(app().getString(R.string.guide_enter_main), text(guide, R.id.btn_back_to_main));
    }

    @Test
    public void goEnableOpensTheSettingsAndStays() {
        GuideActivity guide = firstStart().get();
        guide.findViewById(R.id.btn_go_enable).performClick();
        // Settings is the next started activity and the guide is not finishing, so the guide is
        // still there when the user returns.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        assertFalse(guide.isFinishing());
    }
}
