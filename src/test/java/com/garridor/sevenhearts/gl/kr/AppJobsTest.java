/*
 * Drives the app's own classes under Robolectric, with the manifest wiring them together, and
 * checks their effects through shadows of AlarmManager, NotificationManager and ActivityManager
 * and through the log. A local push goes from AppActivity.setLocalPush to a scheduled RTC_WAKEUP
 * alarm whose PendingIntent carries the push fields as extras. fire() then moves the clock to the
 * alarm and sends it, and the receiver posts a notification and arms the next alarm. Whether a
 * notification is posted depends on the process importance that inForeground() plants, so tests
 * set it before firing. Boot handling is driven by writing localpushdata.json in the files
 * directory and broadcasting ACTION_BOOT_COMPLETED.
 */
package com.garridor.sevenhearts.gl.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's jobs through its own classes, joined by the manifest. The app's classes are
 * instrumented so that their clock is Robolectric's (ShadowSystem), which the tests move on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garridor.sevenhearts.gl.kr")
public class AppJobsTest {
    /**
     * The Robolectric application for the current test, reset between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, through which alarms are read, fired and removed.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Replaces the process list with one entry for this package, IMPORTANCE_FOREGROUND or
     * IMPORTANCE_CACHED, which is what the foreground check sees.
     */
    private void inForeground(boolean foreground) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        info.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /**
     * Every notification posted so far in this test; tests read the first one.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The Intent inside the alarm's PendingIntent, which holds the push extras.
     */
    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Tests read due times in Korean time, the zone the app's hours are checked against.
     */
    private static Calendar seoul(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        cal.setTimeInMillis(millis);
        return cal;
    }

    /** The clock reaches the alarm, which leaves the schedule and has its PendingIntent sent. */
    private void fire(ScheduledAlarm alarm) {
        // Advances the shadow clock by the gap to the trigger time, so the clock stands exactly at
        // the alarm; an alarm due in 3 hours moves the clock 3 hours.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis()));
        alarms.fireAlarm(alarm);
        // Runs the queued broadcast on the main looper, so the receiver has acted before fire()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appActivityLaunchesAsTheLauncher() {
        // The launcher intent the manifest declares for this package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume.
        assertTrue(Robolectric.buildActivity(AppActivity.class, launch).setup().get().getWindow() != null);
    }

    @Test
    public void dailyPushIsArmedPostedWhenDueInBackgroundAndArmedAgain() {
        // Background, so the due alarm posts a notification.
        inForeground(false);
        long now = ShadowSystem.currentTimeMillis();
        // Noti id 7 at 20:30 with this title and message; the other arguments are passed as given.
        AppActivity.setLocalPush(app, 5, 7, 1, 3, 4, 20, 30, "Title", "Message");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar due = seoul(alarm.getTriggerAtMs());
        // The first occurrence is after now and at most one day ahead.
        assertTrue(due.getTimeInMillis() > now && due.getTimeInMillis() <= now + AlarmManager.INTERVAL_DAY);
        assertEquals(20, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        Intent intent = intentOf(alarm);
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("noti_id", 0));
        assertEquals(20, intent.getIntExtra("noti_hour_KR", 0));
        assertEquals(30, intent.getIntExtra("noti_min", 0));

        fire(alarm);
        Notification n = posted().get(0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AlarmReceiver.PRIMARY_CHANNEL_ID, n.getChannelId());
        assertTrue(n.getLargeIcon() != null && n.getSmallIcon() != null);
        // After firing, the receiver has armed the same push again.
        ScheduledAlarm again = alarms.peekNextScheduledAlarm();
        assertEquals(7, intentOf(again).getIntExtra("noti_id", 0));
        assertEquals("Message", intentOf(again).getStringExtra("msg"));
        // The next alarm is exactly one day after the one that fired.
        assertEquals(alarm.getTriggerAtMs() + AlarmManager.INTERVAL_DAY, again.getTriggerAtMs());
    }

    @Test
    public void dueAlarmInForegroundPostsNothingAndIdZeroIsNotArmedAgain() {
        // Foreground: the due alarm still fires but posts nothing.
        inForeground(true);
        AppActivity.setLocalPush(app, 1, 3, 1, 1, 1, 8, 0, "Fg", "Fg");
        fire(alarms.peekNextScheduledAlarm());
        assertTrue(posted().isEmpty());
        // getNextScheduledAlarm also removes the alarm, so the second half starts with an empty
        // schedule.
        assertEquals(3, intentOf(alarms.getNextScheduledAlarm()).getIntExtra("noti_id", 0));

        inForeground(false);
        // Noti id 0 this time, in the background.
        AppActivity.setLocalPush(app, 1, 0, 1, 1, 1, 8, 0, "Zero", "Zero");
        fire(alarms.peekNextScheduledAlarm());
        assertEquals("Zero", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        // After id 0 fires, nothing is armed again, unlike id 3 above.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootArmsSavedPushesAtTheKoreanHourUntilABrokenEntry() throws Exception {
        // The file the boot handler reads saved pushes from.
        File saved = new File(app.getFilesDir(), "localpushdata.json");
        // Three entries: the first is complete, the second lacks time and text fields, and the
        // third is complete again; only the first ends up armed, so reading stops at the broken
        // entry.
        Files.write(saved.toPath(), ("{\"localPush\":["
                + "{\"pushID\":1,\"notiID\":11,\"intervalType\":2,\"pushMonth\":12,\"pushDay\":25,\"pushHour_utc\":15,\"pushMin\":5,\"strTitle\":\"Xmas\",\"strMessage\":\"Eve\"},"
                + "{\"pushID\":2,\"notiID\":12,\"intervalType\":1},"
                + "{\"pushID\":3,\"notiID\":13,\"intervalType\":1,\"pushMonth\":1,\"pushDay\":1,\"pushHour_utc\":0,\"pushMin\":0,\"strTitle\":\"t\",\"strMessage\":\"m\"}]}").getBytes("UTF-8"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm armed = alarms.getNextScheduledAlarm();
        Intent intent = intentOf(armed);
        assertEquals(11, intent.getIntExtra("noti_id", 0));
        // UTC hour 15 plus the 9-hour Korean offset gives 24, stored as is in the extra.
        assertEquals(24, intent.getIntExtra("noti_hour_KR", 0));
        assertEquals("Xmas", intent.getStringExtra("title"));
        Calendar due = seoul(armed.getTriggerAtMs());
        assertEquals(Calendar.DECEMBER, due.get(Calendar.MONTH));
        // The hour of 24 rolls over, so 15:05 UTC on 25 December becomes 00:05 on 26 December in
        // Seoul.
        assertEquals(26, due.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, due.get(Calendar.MINUTE));

        // Without the file, a second boot arms nothing; the earlier alarm was already removed by
        // getNextScheduledAlarm.
        assertTrue(saved.delete());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pushMessageWithANotificationIsPosted() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message carrying a notification title and body, handed straight to the service.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), "Push", "Body"));
        Notification n = posted().get(0);
        assertEquals("Push", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenRefreshTakesTheToken() {
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        // The service logs the token under IDService; getToken returns the same value every time
        // within the process.
        assertEquals("Refreshed token : " + FirebaseInstanceId.getInstance().getToken(), ShadowLog.getLogsForTag("IDService").get(0).msg);
    }

    @Test
    public void crashlyticsCallsRunOnTheMainLooperInOrder() {
        CrashlyticsHelper.setCrashlyticsUserId("u1");
        CrashlyticsHelper.setCrashlyticsCustomKey("b", true);
        CrashlyticsHelper.setCrashlyticsCustomKey("d", 1.5d);
        CrashlyticsHelper.setCrashlyticsCustomKey("f", 2.5f);
        CrashlyticsHelper.setCrashlyticsCustomKey("i", 3);
        CrashlyticsHelper.setCrashlyticsCustomLog("line");
        CrashlyticsHelper.playCrashlyticsException();
        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size());
        // Running the looper executes the queued calls in the order they were made.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            calls.add(item.msg);
        }
        assertEquals(List.of("setUserId u1", "setCustomKey b=true", "setCustomKey d=1.5", "setCustomKey f=2.5",
                "setCustomKey i=3", "log line", "recordException java.lang.Exception"), calls);

        CrashlyticsHelper.playCrashlyticsCrash();
        // The crash is also posted, so it is thrown only when the looper runs it, with the message
        // "Test Crash".
        assertEquals("Test Crash", assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle()).getMessage());
    }
}
