/*
 * Walks the app's screens as a launcher start would, printing each screen's visible texts. Each
 * set-up activity gives at most one next intent. The walk continues while that intent names a
 * component in this package, and stops after printing the first intent that leaves the app or
 * names no component.
 */
package com.galsalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, standing in for the device, plays the launcher. It takes the package
 * manager's launch intent, sets the activity up, sets up each of this app's activities that it
 * starts in turn, and prints the texts each screen shows. Not part of the test run: README names
 * the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent next = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        while (next != null) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            System.out.println("== " + screen.getSimpleName());
            print(activity.getWindow().getDecorView());
            // getNextStartedActivity takes the intent off the queue, so only the first activity
            // each screen started is followed.
            next = shadowOf(activity).getNextStartedActivity();
            if (next != null && (next.getComponent() == null
                    || !pkg.equals(next.getComponent().getPackageName()))) {
                System.out.println("-> " + next);
                next = null;
            }
        }
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree and empty texts are not printed. Children are
        // walked depth-first in child order, so lines come out in layout order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
