/*
 * Turns a scheduled alarm broadcast into a local notification and, for nonzero IDs, schedules the
 * next one. onReceive reads the ID, title, message and push time from the intent extras, checks
 * isBackgroundRunning, and only then posts the notification through createNoti. createNoti is
 * static and also serves remote messages, so both paths share one channel and one ID space.
 */
package com.garridor.sevenhearts.gl.kr;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String TAG = "localpush,Receiver";

    public static final String PRIMARY_CHANNEL_ID = "primary_notification_channel";
    public static Context context = null;
    int NOTIFICATION_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {	
        // Overwrites the shared static context on every broadcast, so it holds the latest receiver
        // context.
        AlarmReceiver.context = context;
        int local_noti_id = intent.getIntExtra("noti_id", 0);
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");
        int local_push_hour = intent.getIntExtra("noti_hour_KR", 0);
        int local_push_min = intent.getIntExtra("noti_min", 0);
        Log.d(TAG, "localpush, AlarmReceiver.onReceive, notiID:" + local_noti_id + ",pushHour(KR):" + local_push_hour + ",pushMin:" + local_push_min);

        // When the app is in the foreground only the notification is skipped; rescheduling below
        // still happens.
        if (isBackgroundRunning(context)) {
            createNoti(context, local_noti_id, title, msg);
        }

		// An ID of 0, also the default when the extra is missing, ends the chain: no follow-up
		// push is set.
		if(local_noti_id == 0){ return; }
        
        // Re-schedule the recurring local push
        AppActivity.setLocalPush(context, 0, local_noti_id, 1, 1, 1, local_push_hour, local_push_min, title, msg);
    }

    public static void createNoti(Context context, int NOTIFICATION_ID, String title, String msg) {
	    NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);        
	    Intent intent = new Intent(context, AppActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
	    // PendingIntent; tapping any opens AppActivity in a fresh task.
	    PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID);

		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		mBuilder.setContentTitle(title)
		.setContentText(msg)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.setContentIntent(mPendingIntent)
		.setAutoCancel(true);

		// Channels exist only from Android O; re-registering the same channel ID on each call does
		// not add a second channel.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			mBuilder.setSmallIcon(R.drawable.noti_icon);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mNChanel = new NotificationChannel(PRIMARY_CHANNEL_ID, "SevenHearts", importance);
			mNChanel.setDescription("SevenHearts Noti");
			mManager.createNotificationChannel(mNChanel);
		}
		else {
			mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		}

		// Reusing an ID that is already shown replaces that notification, e.g. two pushes with ID
		// 5 leave one entry.
		mManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

/**
 * Returns true unless a foreground-importance process lists this app's package, so it means "not
 * in the foreground"; a null process list also gives true.
 */
public static boolean isBackgroundRunning(Context context) {
  //check background app running
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
    boolean isActive = true;

    if(pids!=null){
        for(ActivityManager.RunningAppProcessInfo info : pids){

            if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                for(String activeProcess : info.pkgList){
                    if(activeProcess.equals(context.getPackageName())){
                        isActive=false;
                    }
                }
            }
        }
    }
    return isActive;
}

}
