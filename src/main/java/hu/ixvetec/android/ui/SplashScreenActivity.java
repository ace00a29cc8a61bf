/*
 * Shows an animated splash while several startup loads run, then opens either the intro gallery or
 * the main screen. Settings and version loads start at once on the shared thread pool, and the
 * settings callbacks, on success or error alike, then start the day's content, cimlap and columns
 * updates. Every callback sets its flag and calls loadIndex, which waits until all six flags are
 * set, so a failed load counts as finished and never blocks navigation. The done flag, set on the
 * first navigation or on pause, makes later callbacks return early.
 */
package hu.ixvetec.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.CimlapManager;
import hu.ixvetec.android.data.ColumnsManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.StatisticsManager;
import hu.ixvetec.android.data.Version;

import java.util.ArrayList;

public class SplashScreenActivity extends AppCompatActivity {


    /**
     * Built in onCreate and used from the settings callbacks to request the full day's content.
     */
    private ContentManager cm;

    /**
     * Once set by onPause or by a finished load, loadIndex never navigates again.
     */
    private boolean done = false;



    private boolean cimlapLoaded = false;

    /**
     * Set by whichever of the content manager and columns manager callbacks arrives first;
     * loadIndex does not wait for the other one.
     */
    private boolean contentLoaded = false;

    private boolean settingsLoaded = false;
    private boolean versionLoaded = false;
    /**
     * The advert and zone flags are set directly in onCreate, so they never hold navigation back.
     */
    private boolean advertsLoaded = false;
    private boolean zoneLoaded = false;

    private AdverticumAPI.Zone zone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MainActivity.sActivity = this;


        final Version version = new Version(this);

        setContentView(R.layout.splash);

        // Posted to the view's queue so the frame animation starts once the view is laid out and
        // attached; the cast requires the ImageView's drawable to be an AnimationDrawable.
        findViewById(R.id.splash).post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView)findViewById(R.id.splash)).getDrawable();
                frameAnimation.start();
            }
        });


        Animation animation = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in);
        // The fade-in waits 800 ms before it starts, and fillAfter keeps the view at full opacity
        // once it ends.
        animation.setStartOffset(800);
        animation.setFillAfter(true);

        findViewById(R.id.splash).startAnimation(animation);

        cm = new ContentManager(this);
        final CimlapManager cimlapManager = new CimlapManager();
        final ColumnsManager columnsManager = new ColumnsManager();
        cm.setOnUpdateListener(new ContentManager.OnUpdateListener() {

            @Override
            public void onUpdateError() {
                contentLoaded = true;
                loadIndex();
            }

            @Override
            public void onUpdateFinished(ArrayList<Content> cts) {
                contentLoaded = true;
                loadIndex();
            }
        });





        cimlapManager.setOnUpdateListener(new CimlapManager.OnUpdateListener() {

            @Override
            public void onUpdateStart() {
            }

            @Override
            public void onUpdateSuccess() {
                cimlapLoaded = true;
                loadIndex();
            }

            @Override
            public void onUpdateError(int errorCode) {
                cimlapLoaded = true;
                loadIndex();
            }

            @Override
            public void onFullscreenZone(AdverticumAPI.Zone zone) {
                HVGApplication.fullscreenZone = zone;
            }


        });


        columnsManager.setOnUpdateListener(new ColumnsManager.OnUpdateListener() {
            @Override
            public void onUpdateSuccess() {
                contentLoaded = true;
                loadIndex();
            }

            @Override
            public void onUpdateError() {
                contentLoaded = true;
                loadIndex();
            }

            @Override
            public void onUpdateStart() {

            }
        });

        version.setOnupdateListener(new Version.OnUpdatedListener() {

            @Override
            public void updateSuccess() {
                versionLoaded = true;
                loadIndex();
            }

            @Override
            public void updateError() {
                versionLoaded = true;
                loadIndex();
            }});

        // Content, cimlap and columns updates are started only here, after settings finish either
        // way, so cimlapLoaded and contentLoaded cannot be set before settingsLoaded.
        Settings.SettingsAsyncTask task = new Settings.SettingsAsyncTask() {

            @Override
            public void updateSuccess() {
                settingsLoaded = true;
                cm.getFullDay(0);
                cimlapManager.startUpdate();
                columnsManager.startUpdate();
                loadIndex();
            }

            @Override
            public void updateError() {
                settingsLoaded = true;
                cm.getFullDay(0);
                cimlapManager.startUpdate();
                columnsManager.startUpdate();
                loadIndex();

            }


        };


        zoneLoaded = true;
        advertsLoaded = true;
        // This call returns early, because the settings, version, cimlap and content flags are all
        // still clear at this point.
        loadIndex();


        // Both tasks use the thread pool executor, so the settings and version downloads run
        // concurrently instead of one after another on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiManager.settingsURL);
        version.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiManager.versionURL);
    }


    /**
     * Called by every callback; it navigates only on the first call that finds all six load flags
     * set and done still clear.
     */
    private void loadIndex() {

        Log.e("HVG", "cimlapLoaded? " + (cimlapLoaded ? "I" : "N"));
        Log.e("HVG", "settingsLoaded? " + (settingsLoaded ? "I" : "N"));

        if (done) return;
        if (!cimlapLoaded) return;

        if (!contentLoaded) return;
        if (!settingsLoaded) return;
        if (!versionLoaded) return;
        if (!advertsLoaded) return;
        if (!zoneLoaded) return;


        // Everything is loaded: block any further navigation from later callbacks
        done = true;
        StatisticsManager.sendPageName(this, "SPLASH_SCREEN");
        HVGApplication.isUpdated = true;



        SharedPreferences pref = getSharedPreferences("help", MODE_PRIVATE);

        // The preference defaults to false, so on a fresh install the splash opens the intro
        // gallery instead of MainActivity; this activity never writes the flag itself.
        if (pref.getBoolean("helpGalleryShowed", false) == false) {
            Intent intent = new Intent(SplashScreenActivity.this, GalleryActivity.class);
            intent.putExtra("url", "http://magazine.example/nagyitas/alkalmazasok_bemutatasa");

            intent.putExtra("dummy", true);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            if (zone != null) {
                intent.putExtra("fullscreenZone", zone);
            }
            // Any deep-link data, a non-empty entityId extra and the purchase callback's token are
            // forwarded, so MainActivity can open the item the splash was launched for.
            intent.setData(getIntent().getData());


            String entityId = getIntent().getStringExtra("entityId");
            if (!TextUtils.isEmpty(entityId)) {
                intent.putExtra("entityId", entityId);
            }
            // fromKulcs is always put, as false when the launching intent lacks it, while token is
            // put even when it is null.
            intent.putExtra("fromKulcs", getIntent().getBooleanExtra("fromKulcs", false));
            intent.putExtra("token", getIntent().getStringExtra("token"));


            startActivity(intent);
            finish();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();


        // Reached both when the user leaves during loading, so that later callbacks open no next
        // screen, and after loadIndex starts the next activity, when done is already set.
        done = true;

        SplashScreenActivity.this.finish();
    }


}
