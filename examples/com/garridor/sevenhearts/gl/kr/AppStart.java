/*
 * Launches AppActivity under Robolectric with the shadow clock moved to the real current time,
 * then acts out the system's and the push service's side. It schedules a daily local push, marks
 * the app's process as cached so it appears in the background, advances the clock to the alarm's
 * trigger time and fires it. It then empties the alarm list as a reboot would, writes a saved
 * localpushdata.json and broadcasts BOOT_COMPLETED, and finally hands a push message and a token
 * refresh to the two Firebase services. After each step it prints the alarms armed and the
 * notifications newly posted, using shown to skip those an earlier step already printed.
 */
package com.garridor.sevenhearts.gl.kr;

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

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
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

/**
 * The start: launches AppActivity under Robolectric, then plays Android's and the push service's
 * part (a due alarm, a reboot, a push message, a token refresh) and prints what the app did. Not a
 * test: run it with mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garridor.sevenhearts.gl.kr")
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Gets its Seoul time zone at the start of start(); until then it formats in the default zone.
     */
    private final SimpleDateFormat seoul = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
    /**
     * How many notifications earlier steps have printed, so each printNotifications call lists
     * only new ones.
     */
    private int shown = 0;

    @Test
    public void start() throws Exception {
        seoul.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        // The app's classes run on Robolectric's clock (instrumented above): set it to the time of day.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - ShadowSystem.currentTimeMillis()));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("launched " + activity.getComponentName().flattenToShortString()
                + " (clock: " + seoul.format(new Date(ShadowSystem.currentTimeMillis())) + ")");

        // pushID 1, notiID 7, intervalType 1 (every day, so month 1 and day 1 are ignored), due at
        // 20:30 Korean time; at 21:00 in Seoul, for example, the alarm lands on 20:30 the next
        // day.
        AppActivity.setLocalPush(activity, 1, 7, 1, 1, 1, 20, 30, "Daily hearts", "Your free hearts are ready");
        printAlarms("the game scheduled a daily push");
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        // IMPORTANCE_CACHED puts the app's process in the background in the process list that the
        // app can query through ActivityManager.
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        // peek leaves the alarm in the list; fireAlarm below delivers it.
        ScheduledAlarm due = alarms.peekNextScheduledAlarm();
        // Advancing by exactly the gap makes the clock read the trigger time when the alarm fires,
        // so the time printed below is the due time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(due.triggerAtTime - ShadowSystem.currentTimeMillis()));
        alarms.fireAlarm(due);
        // Idling the main looper runs the broadcast delivery, so the receiver has posted its
        // notification before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications("at " + seoul.format(new Date(ShadowSystem.currentTimeMillis())) + " the alarm fell due with the app in the background");
        printAlarms("the app armed it again");

        // getNextScheduledAlarm removes the alarm it returns, so this empty loop ends with no
        // alarm left.
        while (alarms.getNextScheduledAlarm() != null) {
            // a reboot drops every alarm
        }
        // Seoul is UTC+9, so hour 11 UTC is 20:00 in Seoul, the same time as the daily push above,
        // and 15 UTC is midnight starting the next day in Seoul; the second entry is intervalType
        // 2 on month 12, day 24.
        Files.write(new File(app.getFilesDir(), "localpushdata.json").toPath(), ("{\"localPush\":["
                + "{\"pushID\":1,\"notiID\":7,\"intervalType\":1,\"pushMonth\":1,\"pushDay\":1,\"pushHour_utc\":11,\"pushMin\":30,\"strTitle\":\"Daily hearts\",\"strMessage\":\"Your free hearts are ready\"},"
                + "{\"pushID\":2,\"notiID\":8,\"intervalType\":2,\"pushMonth\":12,\"pushDay\":24,\"pushHour_utc\":15,\"pushMin\":0,\"strTitle\":\"Holiday event\",\"strMessage\":\"The holiday tables are open\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        printAlarms("BOOT_COMPLETED with a saved localpushdata.json (hours in UTC 11 and 15)");

        // Robolectric creates the service and runs its lifecycle; onMessageReceived is then called
        // directly instead of coming from the push service.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("push-sender", Collections.singletonMap("event", "tournament"), "Tournament", "A new tournament starts now"));
        printNotifications("a push message arrived");

        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        // get(0) reads the first line logged under IDService and throws if the refresh logged
        // nothing under that tag.
        System.out.println("the push token was refreshed; the app logged: " + ShadowLog.getLogsForTag("IDService").get(0).msg);
    }

    private void printAlarms(String what) {
        System.out.println(what + "; alarms armed:");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The saved intent is the one the app wrapped in the PendingIntent, so its extras show
            // what the receiver will get; noti_id reads 0 when absent.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  alarm noti_id=" + intent.getIntExtra("noti_id", 0) + " due " + seoul.format(new Date(alarm.triggerAtTime))
                    + " for " + intent.getComponent().getShortClassName() + ": \"" + intent.getStringExtra("title") + "\" / \"" + intent.getStringExtra("msg") + "\"");
        }
    }

    private void printNotifications(String what) {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        System.out.println(what + "; notifications posted: " + (all.size() - shown) + " new");
        // subList from shown to the end picks only notifications posted since the last call.
        for (Notification n : all.subList(shown, all.size())) {
            System.out.println("  notification \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\" / \"" + n.extras.getString(Notification.EXTRA_TEXT)
                    + "\" on channel " + n.getChannelId());
        }
        // Advances the mark so the next call does not print these again.
        shown = all.size();
    }
}
