package com.garridor.sevenhearts.gl.kr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The game's launcher activity. The engine that would draw in it is not part of this project; it
 * schedules the local pushes that AlarmReceiver posts and RestartAlarmReceiver re-arms.
 */
public class AppActivity extends Activity {
    public static final String TAG = "localpush,AppActivity";

    /**
     * Arms one alarm per notiID; a new call for the same notiID replaces the old alarm. It is due at
     * the next hour:min in Korean time, and an hour past 23 rolls over into the next day.
     * intervalType 1 means every day and ignores month and day; any other type fires on the given
     * month (1-based) and day.
     */
    public static void setLocalPush(Context context, int pushID, int notiID, int intervalType, int month, int day, int hour, int min, String title, String msg) {
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        cal.setTimeInMillis(now);
        cal.set(Calendar.MILLISECOND, 0);
        if (intervalType == 1) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            cal.add(Calendar.MINUTE, hour * 60 + min);
            while (cal.getTimeInMillis() <= now) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            cal.set(cal.get(Calendar.YEAR), month - 1, day, hour, min, 0);
            while (cal.getTimeInMillis() <= now) {
                cal.add(Calendar.YEAR, 1);
            }
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("noti_id", notiID);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("noti_hour_KR", hour);
        intent.putExtra("noti_min", min);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notiID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        Log.d(TAG, "localpush, AppActivity.setLocalPush, pushID:" + pushID + ",notiID:" + notiID + ",intervalType:" + intervalType + ",due:" + cal.getTime() + ",pushHour(KR):" + hour + ",pushMin:" + min);
    }
}
