package com.pelnotra.prodownload.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the daily promotion alarm at boot. NotificationAlarmReceiver enables it.
 */
public class ck extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new NotificationAlarmReceiver().setAlarmOnBoot(context);
        }
    }
}
