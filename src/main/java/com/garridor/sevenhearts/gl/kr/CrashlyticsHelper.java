/*
 * Forwards diagnostic data to Firebase Crashlytics, mostly by posting messages to a Handler on the
 * main looper, so the work runs on the main thread in send order. Each setter packs its key and
 * value into an ObjectWrapper under a message code; handleMessage sends key codes to
 * SendCustomKey, writes logs, or triggers a test crash or a recorded exception. Only
 * setCrashlyticsUserId calls Crashlytics directly on the caller's thread.
 */
package com.garridor.sevenhearts.gl.kr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Values of Message.what; SendCustomKey and handleMessage switch on these exact numbers, so
     * they must stay distinct.
     */
    public static final int SEND_CUSTOM_KEY_BOOLEAN = 0;
    public static final int SEND_CUSTOM_KEY_DOUBLE  = 1;
    public static final int SEND_CUSTOM_KEY_FLOAT   = 2;
    public static final int SEND_CUSTOM_KEY_INT     = 3;
    public static final int SEND_CUSTOM_LOG         = 4;
    public static final int SEND_PLAY_CRASH         = 5;
    public static final int SEND_PLAY_EXCEPTION     = 6;


    /**
     * Holds a key and one typed value; only the field matching the constructor is set and the rest
     * keep zero defaults, so the message code must match the constructor used.
     */
    public static class ObjectWrapper {
        public String mKey = "";
        public int mInt = 0;
        public float mFloat = 0;
        public boolean mBool = false;
        public double mDouble = 0;

        ObjectWrapper(String key, int value) {
            mKey = key;
            mInt = value;
        }

        ObjectWrapper(String key, float value) {
            mKey = key;
            mFloat = value;
        }

        ObjectWrapper(String key, boolean value) {
            mKey = key;
            mBool = value;
        }

        ObjectWrapper(String key, double value) {
            mKey = key;
            mDouble = value;
        }
    }

    /**
     * Expects message.obj to be an ObjectWrapper; codes other than the four key codes fall through
     * and do nothing.
     */
    public static void SendCustomKey(Message message) {
        ObjectWrapper obj = (ObjectWrapper)message.obj;

        switch (message.what) {
            case SEND_CUSTOM_KEY_BOOLEAN:
                crashlytics.setCustomKey(obj.mKey, obj.mBool);
                break;
            case SEND_CUSTOM_KEY_DOUBLE:
                crashlytics.setCustomKey(obj.mKey, obj.mDouble);
                break;
            case SEND_CUSTOM_KEY_FLOAT:
                crashlytics.setCustomKey(obj.mKey, obj.mFloat);
                break;
            case SEND_CUSTOM_KEY_INT:
                crashlytics.setCustomKey(obj.mKey, obj.mInt);
                break;

        }
    }

    public static void playCrashlyticsCrash() {
        // The crash is thrown later, when the main thread handles the message, not during this
        // call.
        mHandler.sendEmptyMessage(CrashlyticsHelper.SEND_PLAY_CRASH);
    }

    public static void playCrashlyticsException() {
        mHandler.sendEmptyMessage(CrashlyticsHelper.SEND_PLAY_EXCEPTION);
    }

    public static void setCrashlyticsUserId(String id) {
        // Not queued, so it can take effect before custom keys still waiting in the handler queue.
        crashlytics.setUserId(id);
    }

    public static void setCrashlyticsCustomKey(String key, boolean value) {
        mHandler.sendMessage(mHandler.obtainMessage(CrashlyticsHelper.SEND_CUSTOM_KEY_BOOLEAN, new ObjectWrapper(key, value)));
    }

    public static void setCrashlyticsCustomKey(String key, double value) {
        mHandler.sendMessage(mHandler.obtainMessage(CrashlyticsHelper.SEND_CUSTOM_KEY_DOUBLE, new ObjectWrapper(key, value)));
    }

    public static void setCrashlyticsCustomKey(String key, float value) {
        mHandler.sendMessage(mHandler.obtainMessage(CrashlyticsHelper.SEND_CUSTOM_KEY_FLOAT, new ObjectWrapper(key, value)));
    }

    public static void setCrashlyticsCustomKey(String key, int value) {
        mHandler.sendMessage(mHandler.obtainMessage(CrashlyticsHelper.SEND_CUSTOM_KEY_INT, new ObjectWrapper(key, value)));
    }

    public static void setCrashlyticsCustomLog(String message) {
        mHandler.sendMessage(mHandler.obtainMessage(CrashlyticsHelper.SEND_CUSTOM_LOG, message));
    }

    static final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch(msg.what) {
                case SEND_CUSTOM_KEY_BOOLEAN:
                case SEND_CUSTOM_KEY_DOUBLE:
                case SEND_CUSTOM_KEY_FLOAT:
                case SEND_CUSTOM_KEY_INT:
                    SendCustomKey(msg);
                    break;
                case SEND_CUSTOM_LOG:
                    crashlytics.log(msg.obj.toString());
                    break;

                case SEND_PLAY_CRASH:
                    // Escapes handleMessage uncaught on the main thread, ending the app so
                    // Crashlytics reports a fatal crash.
                    throw new RuntimeException("Test Crash");

                case SEND_PLAY_EXCEPTION:
                    try {
                        // Thrown and caught only to obtain a real stack trace, which is recorded
                        // as a non-fatal event while the app keeps running.
                        throw new Exception();
                    } catch (Exception exception) {
                        crashlytics.recordException( exception );
                    }
                    break;
            }

        }
    };
}
