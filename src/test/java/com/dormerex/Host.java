/*
 * Shared Robolectric helpers that launch and close ExtremeActivity, read log lines by tag, poll
 * for a given line, and read Amplitude's stored events. The watchdog and Amplitude write from
 * their own threads, so callers sleep and retry rather than assert at once. close must follow
 * every launch, because it also checks that the watchdog thread has ended.
 */
package com.dormerex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The Android host's part that the tests and the launcher share: launching ExtremeActivity, closing it, reading
 * the log and Amplitude's database. */
final class Host {
    static ActivityController<ExtremeActivity> launch() {
        // setup runs create, start, postCreate, resume and visible, so the activity comes back
        // fully running.
        return Robolectric.buildActivity(ExtremeActivity.class).setup();
    }

    /** Destroys the activity unless it is already, then runs the main looper until the watchdog thread has ended. */
    static void close(ActivityController<ExtremeActivity> controller) throws InterruptedException {
        if (controller == null) {
            return;
        }
        // Some tests have already destroyed the activity, such as the lifecycle test.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The watchdog thread is found among all live threads by its name, ANR-Watchdog.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().equals("ANR-Watchdog")) {
                continue;
            }
            // Up to 50 rounds of 100 ms. Each round idles the main looper, so a probe left waiting
            // runs before the next join.
            for (int i = 0; i < 50 && thread.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                thread.join(100);
            }
            assertFalse("the watchdog still runs after onDestroy", thread.isAlive());
        }
    }

    static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to ten seconds for a message under the tag that starts with the prefix, and returns it. */
    static String await(String tag, String prefix) throws InterruptedException {
        // Every round rescans the tag's whole log, so a line written before the call also matches;
        // callers clear the log first where that matters.
        for (int i = 0; i < 100; i++) {
            for (String message : messages(tag)) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        fail("no message under " + tag + " starting with: " + prefix);
        // fail throws, so this return only satisfies the return type.
        return null;
    }

    /** Reads the events back from Amplitude's own database, waiting up to ten seconds for its log thread to store them. */
    static List<String> amplitudeEvents(int count) throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api");
        List<String> events = new ArrayList<>();
        // Stops once at least count events are read. If fewer arrive in ten seconds, it returns
        // those and the caller's equality check fails.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(100);
            // The database file may not exist until Amplitude stores its first event.
            if (!file.exists()) {
                continue;
            }
            // The list is rebuilt each round, so rows read in an earlier round are not counted
            // twice.
            events.clear();
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT event FROM events ORDER BY id", null)) {
                while (cursor.moveToNext()) {
                    // Each row holds one event as JSON text. Only event_type and the reason
                    // property are kept, e.g. "on_pause rewarded_ad", and an event without a
                    // reason throws JSONException.
                    JSONObject event = new JSONObject(cursor.getString(0));
                    events.add(event.getString("event_type") + " " + event.getJSONObject("event_properties").getString("reason"));
                }
            }
        }
        return events;
    }
}
