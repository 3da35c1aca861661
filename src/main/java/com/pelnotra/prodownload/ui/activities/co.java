/*
 * Activity built on the home screen that either answers a tapped promotion notification or loads
 * promotion JSON to offer app updates and promotions. If launched with a non-empty "name" extra,
 * it opens the URL of the matching stored notification, saves the JSON and finishes. Otherwise a
 * background task fetches the JSON from the network or reads the stored copy, saves it, and offers
 * the first update whose app is missing. The loaded JSON stays in the myJson field, which
 * onBackPressed reads to offer the least-shown promotion before leaving. Choices on the dialogs
 * are stored in prefs, keyed by the text after the first "=" in each URL.
 */
package com.pelnotra.prodownload.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubView;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.promotion.Config;
import com.pelnotra.prodownload.promotion.MyJson;
import com.pelnotra.prodownload.promotion.MyPrefs;
import com.pelnotra.prodownload.promotion.NotificationAlarmReceiver;
import com.pelnotra.prodownload.promotion.ServiceHandler;
import com.pelnotra.prodownload.ui.fragments.phone.MusicBrowserPhoneFragment;
import com.pelnotra.prodownload.utils.AppConfig;
import com.pelnotra.prodownload.utils.RateThisApp;
import com.parse.ParseAnalytics;
import com.startapp.android.publish.StartAppAd;

public class co extends HomeActivity {
    NotificationAlarmReceiver alarm = new NotificationAlarmReceiver();
    MyPrefs myPrefs = null;
    /**
     * An AsyncTask instance runs only once, so a single task is created per onCreate and executed
     * at most once.
     */
    ShowDialog showDialog = null;
    /**
     * Shared by onCreate, the task's onPostExecute, the dialog buttons and onBackPressed; null
     * until the task delivers data.
     */
    MyJson myJson = null;
    AlertDialog updateDialog = null;
    Boolean update = false;
    /**
     * Passed as the task's only parameter to choose between a network fetch and the stored copy.
     */
    private static final Boolean GET_FROM_URL = true;
    private static final Boolean GET_FROM_LOCAL = false;
    MoPubView moPubView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParseAnalytics.trackAppOpenedInBackground(getIntent());


        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);

        if(!AppConfig.getInstance().isDebug()){
            StartAppAd.showSplash(this, savedInstanceState);
        }
        // Only on first creation; after a recreation the fragment manager restores the existing
        // fragment, and replacing it again would reset it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fz, new MusicBrowserPhoneFragment())
                    .commit();
        }



        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        String name = null;
        // A normal launch may carry no extras, so name stays null and the else branch runs.
        if(b != null){
            name = b.getString("name");
        }

        myPrefs = new MyPrefs(this);
        showDialog = new ShowDialog();

        // An empty name is treated the same as no name.
        if(name != null && !name.equals("")) {

            String json = myPrefs.getJson();
            myJson = new MyJson(json);

            if(myJson != null){
                if(myJson.notifications != null && myJson.notifications.size() > 0){

                    for (MyJson.Notification notification : myJson.notifications) {
                        // Only the first notification with a matching name is opened; if none
                        // match, nothing opens but the activity still finishes.
                        if (notification.name.equals(name)) {

                            notification.notificated = true;
                            Intent intent_noti = new Intent(Intent.ACTION_VIEW);
                            intent_noti.setData(Uri.parse(notification.url));
                            startActivity(intent_noti);
                            // Saving after setting notificated keeps that flag in the stored JSON.
                            myPrefs.updateJson(myJson.toString());

                            break;
                        }
                    }
                }
            }

            // On this path no JSON task runs and no alarm is set.
            finish();
        }else {

            Long lastUpdate = myPrefs.getDateUpdate();
            Long currentTime = System.currentTimeMillis();

            // Fetches only when the elapsed milliseconds since the stored update time exceed
            // Config.TIME_IN_ONE_DAY; equal or less reads the stored JSON.
            if (currentTime - lastUpdate > Config.TIME_IN_ONE_DAY) {
                showDialog.execute(GET_FROM_URL);
            } else {
                showDialog.execute(GET_FROM_LOCAL);
            }

            // Scheduled on every launch that is not a notification tap.
            alarm.setAlarm(this);
        }

        StartAppAd.showSlider(this);
    }

    @Override
    public int setContentView() {
        return R.layout.jp;
    }

    private class ShowDialog extends AsyncTask<Boolean, Void, MyJson> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MyJson doInBackground(Boolean... params) {
            ServiceHandler sh = new ServiceHandler();
            String jsonStr;
            // Both sides compare by reference, which works because boxing true always yields
            // Boolean.TRUE, the same object as GET_FROM_URL.
            if(params[0] == GET_FROM_URL) {
                // A locale string such as "es_ES" gives the suffix ".es" and "pt_BR" gives ".pt";
                // any other locale keeps the bare package name.
                String locale = "" + getResources().getConfiguration().locale;
                String url = co.this.getBaseContext().getPackageName();
                if(locale.contains("es")){
                    url += ".es";
                }else if(locale.contains("pt")){
                    url += ".pt";
                }
                jsonStr = sh.makeServiceCall("https://promotions.example/promotion/" + url, ServiceHandler.GET);

                // A failed fetch falls back to the stored JSON and leaves update false.
                if(jsonStr == null){
                    jsonStr = myPrefs.getJson();
                }
                else{
                    update = true;
                }

                // The time is recorded even when the fetch failed, so the next fetch also waits
                // out the full interval.
                myPrefs.updateDateUpdate(System.currentTimeMillis());
            }else{
                jsonStr = myPrefs.getJson();
            }

            MyJson myJson = null;
            Log.d("Response: ", "> " + jsonStr);
            // If both the network and the stored copy give null, the task returns null and
            // onPostExecute does nothing.
            if (jsonStr != null) {
                myJson = new MyJson(jsonStr);

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return myJson;
        }

        @Override
        protected void onPostExecute(MyJson result) {
            super.onPostExecute(myJson);

            // onPostExecute runs on the UI thread, so setting the field here is what makes the
            // data visible to onBackPressed.
            myJson = result;

            if(myJson != null){

                myPrefs.updateJson(myJson.toString());

                // A screen that is closing (back pressed during the fetch) shows no dialog.
                if(myJson.updates != null && myJson.updates.size() > 0 && !isFinishing()){

                    // Offer the first update whose target app is not installed yet
                    for (MyJson.Update update : myJson.updates) {
                        // Takes the text after the first "=", e.g. "details?id=com.a.b" gives
                        // "com.a.b"; with no "=", indexOf returns -1, so the whole URL is used.
                        String packagename = update.url.substring(update.url.indexOf("=") + 1, update.url.length());
                        boolean installed = Config.appInstalledOrNot(co.this, packagename);
                        if(!installed){
                            showUpdateDialog(update);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from onBackPressed only. OK opens the URL, records the app and finishes; Later adds
     * one to its show count, saves the JSON and leaves; No records the app and leaves.
     * setCancelable(false) makes the user pick one of these buttons.
     */
    private void showPromotionDialog(final MyJson.Promote promote) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(co.this);
        alertDialogBuilder.setTitle(promote.description1);
        alertDialogBuilder.setMessage(promote.description2)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The stored pref flag, not this value, is what keeps the app out of later
                        // selection.
                        promote.promoted = -1;

                        String name = promote.url.substring(promote.url.indexOf("=") + 1);
                        myPrefs.putBoolean(name, true);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(promote.url));
                        startActivity(intent);
                        dialog.cancel();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        promote.promoted += 1;
                        // Persisting the higher count lets a later exit prefer promotions shown
                        // fewer times.
                        myPrefs.updateJson(myJson.toString());
                        dialog.cancel();
                        backWithoutPromotion();
                    }
                })
                .setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        promote.promoted = -1;

                        String name = promote.url.substring(promote.url.indexOf("=") + 1);
                        myPrefs.putBoolean(name, true);

                        dialog.cancel();
                        backWithoutPromotion();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Calls the parent's back handling directly; calling this class's onBackPressed here would run
     * the promotion selection again.
     */
    private void backWithoutPromotion() {
        super.onBackPressed();
    }

    /**
     * OK opens the update URL but leaves this activity running; Later only dismisses.
     */
    private void showUpdateDialog(final MyJson.Update update) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(co.this);
        alertDialogBuilder.setTitle(update.description1);
        alertDialogBuilder.setMessage(update.description2)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(update.url));
                        startActivity(intent);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {

        // myJson is still null if the task has not finished or found no data, and back then
        // behaves normally.
        if(myJson != null){

            if(myJson.promotes != null && myJson.promotes.size() > 0){

                // Pick the least-promoted app that was neither declined nor installed
                int minpromoted = Integer.MAX_VALUE;
                // -1 means no promotion qualified.
                int leastPromoted = -1;

                for(int i = 0; i < myJson.promotes.size(); i++){

                    String name = myJson.promotes.get(i).url.substring(myJson.promotes.get(i).url.indexOf("=") + 1, myJson.promotes.get(i).url.length());

                    // A true pref means the user already chose OK or No for this app, so it is
                    // skipped.
                    if(!myPrefs.getBoolean(name)) {

                        // Strict less-than lets the earliest index win ties, e.g. counts [2, 0, 0]
                        // pick index 1; the install check runs only for an app that would take the
                        // lead.
                        if (myJson.promotes.get(i).promoted < minpromoted) {
                            boolean installed = Config.appInstalledOrNot(co.this, name);
                            if (!installed) {
                                minpromoted = myJson.promotes.get(i).promoted;
                                leastPromoted = i;
                            }
                        }
                    }
                }

                if(leastPromoted != -1){
                    showPromotionDialog(myJson.promotes.get(leastPromoted));
                    return;
                }else {

                    backWithoutPromotion();
                    return;
                }
            }else {

                backWithoutPromotion();
                return;
            }
        }else {

            backWithoutPromotion();
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        RateThisApp.onStart(this);
        // Starts an analytics session that onStop ends, so each visible period counts once.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
