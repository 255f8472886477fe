/*
 * Schedules local notifications from a started service. onStartCommand clears both lists, and
 * initAllNotifycation parses the "pushBundle" JSON into LocalNotifycation records and built
 * Notification objects. onStartCommand then starts one background thread if none exists. Every ten
 * seconds that thread calls updateAllNotifycation, which posts the first notification whose when
 * time has passed and drops it from curNotifycationList. The lists and isCanCheckNotifycation are
 * shared between the main thread and that worker, and the methods that change the lists are mostly
 * synchronized on the service. addNotification is the static entry point: it packs one entry into
 * the expected JSON and starts the service through MainActivity.mInstance.
 */
package com.galvabex.rushofheroes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelpService extends Service {

    public static final int PUSH_STATE_ONCREAT_NOTIFICATION   = 0;
    public static final int PUSH_STATE_ONPAUSE_NOTIFICATION   = 1;
    public static final int PUSH_STATE_ONRESUME_NOTIFICATION  = 2;
    public static final int PUSH_STATE_ONDESTORY_NOTIFICATION = 3;

    /**
     * Set to the service itself in onCreate, and cleanAllNotification depends on it, so that
     * method must not run before onCreate.
     */
    public Context serviceContext = null;
    /**
     * Created on the first start that carries a "pushBundle" extra; later starts reuse it.
     */
    private NotifycationThread notifycationThread = null;
    /**
     * Built notifications waiting for their display time. initAllNotifycation fills this in step
     * with notifyList, but updateAllNotifycation removes entries only from this list.
     */
    public ArrayList<Notification> curNotifycationList = new ArrayList<Notification>();
    /**
     * Gates posting in updateAllNotifycation: onStartCommand sets it to true and onDestroy sets it
     * to false.
     */
    private boolean isCanCheckNotifycation = false;

    /**
     * Parsed schedule records, replaced on each start and by pushAllServiceNotifytion.
     */
    public ArrayList<LocalNotifycation> notifyList = new ArrayList<LocalNotifycation>();

    /**
     * One parsed schedule entry; secondSinceNow is the delay in seconds, counted from the moment
     * of parsing.
     */
    class LocalNotifycation {
        public int 		notifyid;
        public String 	action;
        public String 	body;
        public Double 	secondSinceNow;
        public long 	expiredTime;
    }

    /**
     * Rebuilds both lists from the intent's "pushBundle". Its "notyfiinfo" string is a JSON object
     * with a "notifyMapSize" count and entries keyed "0", "1" and so on, each entry itself a JSON
     * string. A JSONException stops parsing, but entries already added stay in both lists.
     */
    public synchronized void initAllNotifycation(Intent intent) {
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_notify);
        notifyList.clear();
        curNotifycationList.clear();

        if ( intent != null && intent.hasExtra("pushBundle") ) {
            Bundle bundle = intent.getBundleExtra("pushBundle");
            String notyfiinfo = bundle.getString("notyfiinfo");
            JSONObject jo = null;
            try {
                jo = new JSONObject(notyfiinfo);
                int notifyMapSize = jo.getInt("notifyMapSize");
                for (int nIndex = 0; nIndex < notifyMapSize; nIndex++) {
                    // Keys are the decimal index as a string, so a notifyMapSize of 2 reads keys
                    // "0" and "1"; a missing key throws and ends the loop.
                    String string = jo.getString(nIndex + "");
                    JSONObject jos = new JSONObject(string);
                    LocalNotifycation localNotifycation = new LocalNotifycation();
                    localNotifycation.notifyid 			= jos.getInt("notifyid");
                    localNotifycation.action 			= jos.getString("action");
                    localNotifycation.body 				= jos.getString("body");
                    localNotifycation.secondSinceNow 	= jos.getDouble("secondSinceNow");

                    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                    // A tap opens MainActivity. Every entry uses the same intent and request code
                    // 0, so all of them resolve to one shared pending intent.
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
                    notificationBuilder.setLargeIcon(bitmap);
                    notificationBuilder.setSmallIcon(R.drawable.app_icon_gray);
                    notificationBuilder.setContentText(localNotifycation.body);
                    notificationBuilder.setContentTitle(localNotifycation.action);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setShowWhen(true);
                    notificationBuilder.setSound(defaultSoundUri);
                    // The when time is absolute. For secondSinceNow 30 and a current time of
                    // 1,000,000 ms, displayTime is 1,030,000 ms; the cast drops any fractional
                    // millisecond.
                    long displayTime = (long) (System.currentTimeMillis()+localNotifycation.secondSinceNow*1000);
                    notificationBuilder.setWhen(displayTime);

                    Notification notification = notificationBuilder.build();
                    notifyList.add(localNotifycation);
                    curNotifycationList.add(notification);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels every notification this app has posted, including ones that did not come from this
     * service.
     */
    public void cleanAllNotification() {
        NotificationManager nm = (NotificationManager)serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Posts at most one due notification per call. It scans from the start of the list, posts and
     * removes the first entry whose when time has passed, then returns. With the ten-second
     * worker, three notifications due at the same moment appear roughly ten seconds apart.
     */
    public synchronized void updateAllNotifycation() {
        if ( !curNotifycationList.isEmpty() ) {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            for (int nIndex = 0; nIndex < curNotifycationList.size(); nIndex++) {
                // Nothing is posted while isCanCheckNotifycation is false, even if entries are
                // already due.
                if (isCanCheckNotifycation && curNotifycationList.get(nIndex).when <= System.currentTimeMillis()) {
                    // The ID is the low 32 bits of the current time in milliseconds, so
                    // notifications posted at different moments normally get different IDs rather
                    // than replacing each other.
                    nm.notify((int) System.currentTimeMillis(), curNotifycationList.get(nIndex));
                    // Returning right after the removal keeps the loop from going on over a
                    // shifted list.
                    curNotifycationList.remove(nIndex);
                    return;
                }
            }
        }
    }

    /**
     * Parses the same JSON format as initAllNotifycation, but only into notifyList; it builds and
     * schedules no Notification objects and is not synchronized.
     */
    public void pushAllServiceNotifytion(String strJson) {
        notifyList.clear();

        JSONObject jo = null;
        try {
            jo = new JSONObject(strJson);
            int notifyMapSize = jo.getInt("notifyMapSize");
            for (int i = 0; i < notifyMapSize; i++) {
                String string = jo.getString(i + "");
                JSONObject jos = new JSONObject(string);
                LocalNotifycation localNotifycation = new LocalNotifycation();
                localNotifycation.notifyid = jos.getInt("notifyid");
                localNotifycation.action = jos.getString("action");
                localNotifycation.body = jos.getString("body");
                localNotifycation.secondSinceNow = jos.getDouble("secondSinceNow");
                notifyList.add(localNotifycation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Background poller that runs until isRunning is cleared; the flag is volatile, so this thread
     * sees the change made in onDestroy.
     */
    class NotifycationThread extends Thread {
        public volatile boolean isRunning = false;

        @Override
        public void run() {
            // The flag is checked once per ten-second cycle, so the loop can take up to ten
            // seconds to notice a stop.
            while ( isRunning ) {
                try {
                    Thread.sleep(10000);
                    // This check without the lock only skips a call; updateAllNotifycation checks
                    // the list again while holding the lock.
                    if ( !curNotifycationList.isEmpty() )
                        updateAllNotifycation();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        serviceContext = this;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Each start discards entries still pending, so only the latest "pushBundle" is scheduled;
        // a start without that extra leaves both lists empty.
        curNotifycationList.clear();
        notifyList.clear();
        isCanCheckNotifycation = true;
        if ( intent!=null && intent.hasExtra("pushBundle") ) {
            initAllNotifycation(intent);
            // Only the first start creates the worker; it keeps running through later starts,
            // which only refill the lists.
            if (notifycationThread == null) {
                notifycationThread = new NotifycationThread();
                notifycationThread.isRunning = true;
                notifycationThread.start();
            }
        }
        // The superclass return value decides how the system restarts the service after killing
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isCanCheckNotifycation = false;
        // All of the app's notifications are cancelled when the service is destroyed.
        cleanAllNotification();
        if (notifycationThread != null) {
            notifycationThread.isRunning = false;
            System.exit(0);
        }
        curNotifycationList.clear();
        if (!notifyList.isEmpty())
            notifyList.clear();
        super.onDestroy();
    }

    /**
     * Does nothing unless MainActivity.mInstance is set. notification_time is the delay in seconds
     * and becomes secondSinceNow. title and text become the entry's action and body, while
     * description goes only into the "tickerText" extra.
     */
    public static void addNotification(int notification_time,
                                       String description,
                                       String title,
                                       String text) {
        if ( MainActivity.mInstance != null ) {
            Intent localIntent = new Intent(MainActivity.mInstance, PushHelpService.class);
            localIntent.putExtra("delayTime", notification_time);
            localIntent.putExtra("tickerText", description);
            localIntent.putExtra("contentTitle", title);
            localIntent.putExtra("contentText", text);
            // onStartCommand schedules what "pushBundle" holds, in pushAllServiceNotifytion's JSON.
            try {
                // Builds one entry with notifyid 0; for a notification_time of 60, its when time
                // is one minute after the service parses it.
                JSONObject entry = new JSONObject().put("notifyid", 0).put("action", title).put("body", text).put("secondSinceNow", notification_time);
                Bundle bundle = new Bundle();
                // Wraps the entry in the map format, with notifyMapSize 1 and key "0" holding the
                // entry as a JSON string.
                bundle.putString("notyfiinfo", new JSONObject().put("notifyMapSize", 1).put("0", entry.toString()).toString());
                localIntent.putExtra("pushBundle", bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each call restarts the service's schedule with this single entry and replaces any
            // earlier pending one.
            MainActivity.mInstance.startService(localIntent);
        }
    }

    /**
     * Stopping the service runs onDestroy, which cancels the app's notifications.
     */
    public void stopPushService() {
        stopSelf();
    }
}
