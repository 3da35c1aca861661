package com.pelnotra.prodownload.promotion;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelnotra.prodownload.utils.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * When the alarm fires, this WakefulBroadcastReceiver receives the broadcast Intent
 * and then starts the IntentService {@code NotificationService} to do some work.
 */
public class NotificationAlarmReceiver extends WakefulBroadcastReceiver {
    // The app's AlarmManager, which provides access to the system alarm services.
    private AlarmManager alarmMgr;
    // The pending intent that is triggered when the alarm fires.
    private PendingIntent alarmIntent;


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, NotificationService.class);
        // The wake lock taken here is held until NotificationService calls completeWakefulIntent.
        startWakefulService(context, serviceIntent);

    }


    public void setAlarmOnBoot(Context context) {
        setAlarmCore(context);
    }

    public void setAlarmCore(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);

        // The first alarm falls in [0, 86400000) ms from now; for example, an offset of 3600000
        // fires one hour from now.
        Calendar cal = Calendar.getInstance();

        // First alarm at a random moment within the next day
        long first_time = cal.getTimeInMillis() + new Random().nextInt(86400000);

        Log.d("setup notification " + new Date(first_time));

        // Request code 10001 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call,
        // so cancel removes any earlier alarm and repeated calls never stack alarms.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 10001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(alarmIntent);

        // RTC does not wake the device; an alarm due while asleep fires at the next wake-up, then
        // repeats every TIME_IN_ONE_DAY.
        alarmMgr.setRepeating(
                AlarmManager.RTC, first_time,
                Config.TIME_IN_ONE_DAY,
                alarmIntent);
        ComponentName receiver = new ComponentName(context, ck.class);
        PackageManager pm = context.getPackageManager();


        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Schedules only while IS_NOTIFICATION in APP_PREF is unset, and sets it afterwards, so later
     * calls do nothing. setAlarmOnBoot skips this check.
     */
    public void setAlarm(Context context) {
        boolean isNotification = context.getSharedPreferences("APP_PREF", Activity.MODE_PRIVATE).getBoolean("IS_NOTIFICATION", false);
        if (!isNotification) {
            setAlarmCore(context);
            context.getSharedPreferences("APP_PREF", Activity.MODE_PRIVATE).edit().putBoolean("IS_NOTIFICATION", true).commit();
        }
    }

}
