/*
 * When the device finishes booting, reads saved local-push entries from a JSON file in the app's
 * files directory and registers each one again through AppActivity.setLocalPush. onReceive stores
 * the broadcast context before calling readLocalPushData, which needs it to build the file path.
 * Broadcasts with any other action are ignored after the notification manager is fetched.
 */
package com.garridor.sevenhearts.gl.kr;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.cocos2dx.lib.GameControllerUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestartAlarmReceiver extends BroadcastReceiver {
    public static final String TAG = "localpush,Restart" ;
    final String PRIMARY_CHANNEL_ID = "primary_notification_channel" ;
    /**
     * Static, so it holds the context of the latest broadcast for every instance;
     * readLocalPushData fails with a null context if called before onReceive.
     */
    public static Context context;
    NotificationManager notificationManager;
    int NOTIFICATION_ID = 0;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        String title = intent.getStringExtra("title") ;
        String msg = intent.getStringExtra("msg");
        
        // The title and msg extras read above are not used; only the boot action leads to
        // rescheduling.
        if(intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG,"android receive BOOT_COMPLETED");
            this.context = context ;
            readLocalPushData();
        }
    }

    public void readLocalPushData()
    {
        Log.d(TAG, "RestartAlarmReceiver.readLocalPushData");
        String filepath = context.getFilesDir().getAbsolutePath() + "/localpushdata.json";
        String contents = GameControllerUtils.readJsonFile(filepath);
        // A missing or empty file means there is nothing to restore, so the method simply returns.
        if( null == contents)
        {
            // no saved push data
        }
        else if( true == contents.isEmpty())
        {
            // no saved push data
        }
        else
        {
            try {
                JSONObject jsonObj = new JSONObject(contents);
                // The saved object must carry its entries under the key "localPush" as a JSON
                // array.
                JSONArray data = new JSONArray(jsonObj.getString("localPush"));

                int nLen = data.length() ;
                Log.d(TAG, "num of localpush : " + nLen);

                for (int nIdx = 0; nIdx < nLen; nIdx++) {
                    JSONObject localPushData = data.getJSONObject(nIdx);
                    if( localPushData==null )
                    {
                        Log.d(TAG, "localPushData" + nIdx + " is null ");
                    }
                    else {
                        Log.d(TAG, "localPushData" + nIdx);

                        // Every key is required: getInt or getString throws JSONException on a
                        // missing or mistyped key, which ends the whole loop, so entries after a
                        // bad one are never registered.
                        int pushID = localPushData.getInt("pushID");
                        int notiID = localPushData.getInt("notiID");
                        int IntervalType = localPushData.getInt("intervalType");
                        int PushMonth = localPushData.getInt("pushMonth");
                        int PushDay = localPushData.getInt("pushDay");
                        int PushHour_utc = localPushData.getInt("pushHour_utc");
                        int PushMin = localPushData.getInt("pushMin");
                        String strTitle = localPushData.getString("strTitle");
                        String strMessage = localPushData.getString("strMessage");

                        //받는 데이터는 utc기준이므로 9시를 더해 한국 시간으로 맞춘다.
                        PushHour_utc += 9;

                        String pushPrintInfo = "pushID :" + pushID + ",notiID :" + notiID + ",intervalType :" + IntervalType + ",Day :" + PushDay + ",Hour(KR) :" + PushHour_utc + ",min:" + PushMin + ", msg :" + strMessage;

                        Log.d(TAG, pushPrintInfo);
                        AppActivity.setLocalPush(context, pushID, notiID, IntervalType, PushMonth, PushDay, PushHour_utc, PushMin, strTitle, strMessage);
                    }
                }
            }catch (JSONException e) {
                // Parse failures are only printed; the receiver returns normally and no entry
                // after the failure is scheduled.
                e.printStackTrace();
            }
        }
    }
}
