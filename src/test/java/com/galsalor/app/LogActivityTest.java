/*
 * Fills PrefStore with log entries dated relative to now, opens the log screen through
 * MainActivity's log button, and reads each row's views straight from the RecyclerView. Rows are
 * checked for order, headings, names, results and times. Clear and back are then used on the same
 * screen.
 */
package com.galsalor.app;

import static com.galsalor.app.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsalor.app.data.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private PrefStore prefs;

    @Before
    public void guideSeen() {
        prefs = new PrefStore(app());
        // Marking the guide seen keeps MainActivity from starting the guide, so the next started
        // intent is the log screen.
        prefs.setGuideShown();
    }

    private void log(String pkg, int daysAgo, String status) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        PrefStore.LogItem item = new PrefStore.LogItem();
        // Uses the same pattern as dayOf, so groupOf matches these dates.
        item.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        // The time encodes daysAgo: an entry from 5 days ago reads "10:05", which the test checks
        // on the last row.
        item.time = "10:0" + daysAgo;
        item.appName = "应用" + pkg;
        item.packageName = pkg;
        item.status = status;
        prefs.addLog(item);
    }

    /** The log screen as btn_log opens it. */
    private static LogActivity open() {
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.btn_log).performClick();
        return Robolectric.buildActivity(LogActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static String row(RecyclerView list, int position, int id) {
        TextView view = list.getChildAt(position).findViewById(id);
        // Returns null for a hidden view, so a row with no heading matches null in the expected
        // table.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void entriesNewestFirstUnderTheirDays() {
        log("c", 5, PrefStore.LogItem.STATUS_SUCCESS);
        // "skipped" matches neither known status, so the screen must show it as unknown.
        log("b", 1, "skipped");
        log("a2", 0, PrefStore.LogItem.STATUS_FAILED);
        // a1 is added after a2 but is expected first, so the screen lists later-added entries
        // first.
        log("a1", 0, PrefStore.LogItem.STATUS_SUCCESS);
        LogActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.rv_log);
        assertEquals(4, list.getChildCount());
        String[][] expected = {
                {app().getString(R.string.log_group_today), "应用a1", app().getString(R.string.log_result_success)},
                {null, "应用a2", app().getString(R.string.log_result_failed)},
                {app().getString(R.string.log_group_yesterday), "应用b", app().getString(R.string.log_result_unknown)},
                {app().getString(R.string.log_group_earlier), "应用c", app().getString(R.string.log_result_success)},
        };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], row(list, i, R.id.tv_group));
            assertEquals(expected[i][1], row(list, i, R.id.tv_app_name));
            assertEquals(expected[i][2], row(list, i, R.id.tv_result));
        }
        assertEquals("10:05", row(list, 3, R.id.tv_time));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_empty).getVisibility());

        // Clearing refreshes in place: the store is empty, the empty text shows and the list hides
        // without the screen reopening.
        screen.findViewById(R.id.btn_clear).performClick();
        assertTrue(prefs.getLogs().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noEntriesShowTheEmptyText() {
        LogActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rv_log).getVisibility());
    }
}
