package com.pelnotra.prodownload.promotion;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.ui.activities.co;

/**
 * This {@code IntentService} does the app's actual work.
 * {@code NotificationAlarmReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class NotificationService extends IntentService {
    public static final String TAG = "Scheduling Demo";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String jsonData = null;
        MyPrefs myPrefs = new MyPrefs(this);
        Long date_update = myPrefs.getDateUpdate();
        Long current = System.currentTimeMillis();
        // Fetches again only when the stored copy is more than a day old; otherwise the stored
        // JSON is reused.
        if (current - date_update > Config.TIME_IN_ONE_DAY) {

            // The locale's string form, such as es_ES, picks a .es or .pt variant. contains()
            // matches anywhere in the string, and es is tested first.
            String locale = "" + this.getResources().getConfiguration().locale;
            String jsonURL = "https://downloads.example/promotion/" + getBaseContext().getPackageName();
            if (locale.contains("es"))
                jsonURL += ".es";
            else if (locale.contains("pt"))
                jsonURL += ".pt";

            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            jsonData = sh.makeServiceCall(jsonURL, ServiceHandler.GET);

        } else
            jsonData = myPrefs.getJson();

        MyJson myJson = null;
        // Null data skips parsing, posting and the cache update.
        if (jsonData != null) {
            myJson = new MyJson(jsonData);
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }

        int id = 0;

        if (myJson != null) {
            // The cache and timestamp are rewritten only after a successful parse, so after a bad
            // response the stored date stays old and the next alarm fetches again.
            if (!myJson.error) {

                //Notify
                if (myJson.notifications != null && myJson.notifications.size() > 0)
                    for (MyJson.Notification notification : myJson.notifications) {
                        // Ids start at 1 and follow list order, so each entry gets its own
                        // notification, and a later run reuses the same id for the same position.
                        id++;
                        // The package name is everything after the first '='; for a url ending in
                        // id=com.example.app it is com.example.app. With no '=', indexOf gives -1
                        // and the whole URL is used.
                        String pkg = notification.url.substring(notification.url.indexOf("=") + 1, notification.url.length());
                        boolean exist = Config.appInstalledOrNot(this, pkg);
                        if (!notification.notificated && !exist) {
                            sendNotification(notification, id);
                        }
                    }

                Log.d("promotion service", "update json to local");
                //update json to local
                myPrefs.updateJson(myJson.toString());
                // Only a fresh fetch restarts the day; a reused copy keeps its date, so it ages out.
                if (current - date_update > Config.TIME_IN_ONE_DAY) {
                    myPrefs.updateDateUpdate(System.currentTimeMillis());
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        NotificationAlarmReceiver.completeWakefulIntent(intent);
    }

    // Post Notification
    private void sendNotification(MyJson.Notification notification, int id) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification opens co with the entry's name under Config.intent_name. NEW_TASK is
        // needed because a service has no task of its own.
        Intent intent = new Intent(this, co.class);
        intent.putExtra(Config.intent_name, notification.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One request code per notification id, so each tap carries its own entry's name.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.promote_icon)
                        .setContentTitle(notification.description1)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.description2))
                        .setContentText(notification.description2);

        mBuilder.setContentIntent(contentIntent);
        Notification built = mBuilder.build();

        // Auto-cancel dismisses the notification when it is tapped.
        built.flags = built.flags + Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(id, built);
    }

}
