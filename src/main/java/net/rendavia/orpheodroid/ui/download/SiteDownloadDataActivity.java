/*
 * Runs a site data download as the model of a LoadingActivity, then moves on to the next screen.
 * createModel reads the "UPDATE" and "PartialMode" extras, builds the NotificationHelper and hands
 * it to SiteDownloadData. onPreExecute shows the notification, and the success, failure and
 * destroy paths each cancel it. In update mode, success reports "updated" over UDP when that is
 * enabled and restarts configuration loading with UPDATE false; otherwise it opens the video home,
 * the audio home or the menu.
 */
package net.rendavia.orpheodroid.ui.download;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.ui.HomeAudioActivity;
import net.rendavia.orpheodroid.ui.HomeVideoActivity;
import net.rendavia.orpheodroid.ui.LoadingActivity;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.ui.services.UDPClient;

public class SiteDownloadDataActivity extends LoadingActivity {
    private SiteConf mConf;
    ProgressDialog dialog;
    NotificationHelper mNotificationHelper;
    private boolean autoUpdate = false;

    @Override
    protected IModel createModel() {

        Intent intent = getIntent();
        // An empty bundle stands in for missing extras, so both flags then read false.
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        autoUpdate = bundle.getBoolean("UPDATE");
        boolean partialDownload = bundle.getBoolean("PartialMode");
        mConf = ((OrpheoApplication)getApplicationContext()).getConf();
        // The helper is created here, so createModel has to run before onPreExecute uses it.
        mNotificationHelper = new NotificationHelper (SiteDownloadDataActivity.this);
        Log.e("DEBUG", "autoUpdate "+autoUpdate);
        return new SiteDownloadData(this, mConf, partialDownload, mNotificationHelper, autoUpdate);
    }

    @Override
    public void modelDidFinishLoad() {
        Log.e("DEBUG", "modelDidFinishLoad siteDownloadData");
        setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
        mNotificationHelper.completed();
        // in auto update mode, relaunch configuration loading
        if (autoUpdate) {
            Log.e("DEBUG","auto update true, relaunch application saying no update");
            if (getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {
                try {
                    InetAddress addr = InetAddress.getByName(getString(R.string.SiteUDPServerIp));
                    // Sends the text "updated" to the configured server address on port 33321.
                    UDPClient client = new UDPClient("updated", addr,33321);
                    client.execute();


                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            Intent intentStart = new Intent(this, SiteConfLoadingActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing SiteConfLoadingActivity instance is
            // brought to the front and receives the intent, and the activities above it are
            // cleared.
            intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentStart.putExtra("UPDATE", false);
            startActivity(intentStart);
        } else {
            if (mConf.isSiteHomeVideo() || mConf.isSiteHomeAudio()) {
                Intent intent = null;
                // When both home flags are set, video takes precedence.
                if(mConf.isSiteHomeVideo()){
                    intent = new Intent(getApplicationContext(), HomeVideoActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), HomeAudioActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }

        // Every success path closes this screen after starting the next one.
        finish();
    }

    @Override
    public void modelDidFailLoadWithError() {
        Log.e("DEBUG", "modelDidFailLoadWithError siteDownloadData");
        mNotificationHelper.completed();
        // relaunch configuration loading
        try {
            if (getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {
                try {
                    InetAddress addr = InetAddress.getByName(getString(R.string.SiteUDPServerIp));
                    UDPClient client = new UDPClient("updated", addr,33321);
                    client.execute();


                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            // Without the UDP flag, a failure leaves this activity open and starts nothing.
            if (getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {
                Intent intentStart = new Intent(this, SiteConfLoadingActivity.class);
                intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                intentStart.putExtra("UPDATE", true);
                startActivity(intentStart);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // completed fails if createNotification never ran, because the manager is still null;
            // the catch covers that case.
            mNotificationHelper.completed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreExecute(ProgressDialog dialog) {
        setProgressBarIndeterminateVisibility(true);
        setProgressBarVisibility(true);
        mNotificationHelper.createNotification();
    }
}
