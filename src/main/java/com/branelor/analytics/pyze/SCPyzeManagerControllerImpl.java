/*
 * Wraps the Pyze SDK behind SCPyzeManagerController so that callers can initialize it, register
 * the push token, show pushes, stop it, and record events and scenes through one shared instance.
 * Each method except stopPyze catches any exception from the SDK and logs it, so the exception
 * never reaches the caller. Two static flags gate the optional success logging. initPyzeIfNeeded
 * is the SDK setup step; the other methods call PyzeSdk, PyzeEvents or PyzeScenes directly.
 */
package com.branelor.analytics.pyze;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.PyzeEvents;
import com.valravik.android.PyzeScenes;
import com.valravik.android.PyzeSdk;
import com.valravik.android.inapp.templates.ui.InAppMessageUi;
import com.valravik.android.push.model.PushMessage;
import com.branelor.fcm.FCMMessagingService;

import java.util.HashMap;

import org.json.JSONObject;

public class SCPyzeManagerControllerImpl implements SCPyzeManagerController
{
    private static String TAG="SCPyzeManagerControllerImpl";
    /**
     * Created eagerly and returned by getInstance, so every caller shares this one object.
     */
    private static SCPyzeManagerController INSTANCE = new SCPyzeManagerControllerImpl();
    /**
     * Gates the success messages of the init, token and push calls; errors are logged whatever its
     * value.
     */
    private static boolean logEnabled = false;

    /**
     * Gates the formatted dump of event attributes and of scene timings.
     */
    private static boolean traceEnabled = false;

    public static SCPyzeManagerController getInstance() {
        return INSTANCE;
    }

    @Override
    public void initPyzeIfNeeded(Application app) {
        try {
            PyzeSdk.initialize(app);
            if (logEnabled )
                Log.w(TAG, "Pyze was init");
        } catch (Exception e) {
            Log.e(TAG,"init Pyze throw exception:",e);
        }
    }

    @Override
    public void initPyzeInAppNotificationIfNeeded(Activity activity) {
        try {
            // The listener ignores which button was pressed and passes only the activity to the
            // SDK.
            PyzeSdk.initInAppNotifications(activity,new InAppMessageUi.ButtonClickListener() {
                @Override
                public void onButtonClicked(PyzeSdk.InAppButton button) {
                    PyzeSdk.onInAppButtonClicked(activity);
                }
            } );
            if (logEnabled )
                Log.w(TAG, "Pyze in app notifications was initialized");
        } catch (Exception e) {
            Log.e(TAG,"init Pyze in app notifications throw exception:",e);
        }
    }

    @Override
    public void setPushToken(String pushToken) {
        try {
            PyzeSdk.setPushToken(pushToken);
            if (logEnabled )
                Log.w(TAG, "success setPushToken=>" + pushToken);
        } catch (Exception e) {
            Log.e(TAG,"setPushToken throw exception:",e);
        }
    }

    @Override
    public boolean showPyzePushNotification(FCMMessagingService service, RemoteMessage remoteMessage) {
        // Stays false if building the PushMessage or showing it throws, so true means the SDK call
        // returned normally.
        boolean result = false;
        try {
            PyzeSdk.showPushNotification(service, new PushMessage(remoteMessage.getData()));
            result = true;
            if (logEnabled ) {
                String dataRemoteMessageString="Can't be parsed";
                // A failure to turn the data into JSON only changes the logged text; the result
                // stays true.
                try{
                dataRemoteMessageString = new JSONObject(remoteMessage.getData()).toString();
                }catch (Exception parseError)
                {
                    Log.e(TAG,"showPyzePushNotification parsing RemoteMessage throw new error:\r\n",parseError);
                }
                Log.w(TAG, "Pyze Push notifications shown message "+dataRemoteMessageString);
            }
        } catch (Exception e) {
            Log.e(TAG,"showPyzePushNotification throw exception:",e);
        }
        return result;
    }

    @Override
    public void stopPyze() {
        // Unlike the other calls, this one is not wrapped in try/catch, so an exception from the
        // SDK reaches the caller.
        PyzeSdk.setStopped(true);
    }


    @Override
    public void trackCustomEvent(String eventTitle, HashMap<String, Object> attr) {
        // With a null title or a null map, nothing is tracked or logged.
        if(eventTitle!=null && attr!=null)
        try {
            if ( traceEnabled) {
                String attributes = "";
                try{
                // For example, the value "  a   b\nc" is logged as 'a b<br>c'. A null value throws
                // inside this loop, which ends the dump early, but the event is still tracked
                // below.
                for (String item : attr.keySet()) {
                    attributes += "item:'" + item + "' : " + "'" +attr.get(item).toString().trim().replaceAll(" +", " ").replace("\n", "<br>")+"'\n";
                }}
                catch (Exception formatError)
                {
                    Log.e(TAG,"trackCustomEvent catch new Exception :'" + formatError.toString());
                }
                Log.w(TAG, "trackCustomEvent eventTitle :'" + eventTitle + "' \rattributes:'" + attributes+"'");
            }
            // Runs after the optional dump, so a formatting error never stops the event from being
            // tracked.
            PyzeEvents.trackEvent(eventTitle, attr);

        } catch (Exception e) {
            Log.e(TAG,"trackCustomEvent throw exception:",e);
        }

    }

    @Override
    public void trackScene(String sceneName, double seconds) {
        try {
            new PyzeScenes().trackScene(sceneName,seconds);
            if ( traceEnabled ) {
                Log.w(TAG, "pyzeSceneFlow screenName:'" + sceneName + "' time in seconds:'" + seconds +"'");
                }
        }
        catch (Exception e) {
            Log.e(TAG,"trackScene throw exception:",e);
        }
    }

}
