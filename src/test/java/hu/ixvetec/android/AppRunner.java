/*
 * Drives the whole app on Robolectric the way a device would. The constructor prepares the process
 * name, the network and the content providers. startApp then starts the news, push and token
 * servers, points the JVM's https settings, the app's settings and the push library at them, and
 * opens the launcher. The runner keeps its own stack of activity controllers. start builds an
 * activity, sets it up and pushes it; run idles the main looper and starts every activity the app
 * asked for. top, back and the screen helpers work on the newest activity that is neither
 * finishing nor destroyed.
 */
package hu.ixvetec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.welvelin.pushwize.client.android.Pushwize;
import com.welvelin.pushwize.client.android.PushwizeEngine;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.ui.GalleryActivity;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import server.GoogleTokenServer;
import server.NewsServer;
import server.PushServer;

/**
 * Plays the device's part for the start and the tests: starts the activities the app asks for,
 * lets the main looper and the background work run, and reads the screen on top.
 */
public final class AppRunner {
    /**
     * Controllers in the order their activities were started; finished ones stay in the list and
     * topController skips them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * The manifest's content providers, which the system creates as the app's process starts. The
     * process is named after the package, as a manifest without android:process gets on a device
     * (WorkManager runs its work only in that process). The device is on a connected Wi-Fi network.
     */
    @SuppressWarnings("unchecked")
    public AppRunner() {
        // The process name is set before the providers below are created, so each of them already
        // sees it.
        app().getApplicationInfo().processName = app().getPackageName();
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // getAllNetworkInfo includes the Wi-Fi entry set above. Each entry gets a type name from
        // its type, WIFI or MOBILE, which is what getTypeName returns.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) { // named as a phone names them
            ReflectionHelpers.setField(network, "mTypeName",
                    network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        try {
            PackageInfo info = app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
            // Each provider is built from its class name and registered under its authority. A
            // class missing from the classpath ends the setup with an IllegalStateException.
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(
                        (Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public NewsServer news;
    public PushServer push;
    public GoogleTokenServer google;

    /**
     * The start: the stand-in servers on 127.0.0.1 (the app's push account with in-app messages
     * on; Google's token endpoint behind the JVM's https proxy), the app's settings pointed at them
     * (as DeveloperActivity and the push library's custom servers do), the launcher started; the
     * user allows notifications and closes the help gallery of the first run. Returns the screen
     * on top.
     */
    public Activity startApp() throws Exception {
        news = new NewsServer().start();
        push = new PushServer().start();
        google = new GoogleTokenServer(news).start();
        // the JVM's https proxy: Google's token endpoint at the stand-in, every other host refused
        System.setProperty("https.proxyPort", String.valueOf(google.proxyPort()));
        // The trust store comes from the token server as a PKCS12 file, so https connections
        // accept that server's certificate.
        System.setProperty("javax.net.ssl.trustStore", google.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", GoogleTokenServer.TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The push server knows the app by the production secret in its resources, with in-app
        // messages enabled in that app's configuration.
        push.addApp(app().getString(R.string.pushwiseSecretProduction), "{\"inApp\":{\"enabled\":true}}");
        Settings.setSettingsUrl(news.settingsUrl());
        ApiManager.setUpURLsFromSettings();
        ((PushwizeEngine) Pushwize.getInstance(app()))
                .setCustomServers(push.configUrl(), push.clientUrl(), push.pingUrl());
        // The notification permission is granted before launch, so the app's start finds it
        // already allowed.
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        launch();
        // Five seconds of looper and background work let the launcher open whatever comes next. On
        // the first run that is the help gallery, which is closed with its button.
        Activity top = run(5000);
        if (top instanceof GalleryActivity) {
            top.findViewById(R.id.closeButton).performClick();
            top = run(5000);
        }
        return top;
    }

    /**
     * Stops in the reverse order of startApp; a server that was never started is still null and is
     * skipped.
     */
    public void stop() {
        if (google != null) {
            google.stop();
        }
        if (push != null) {
            push.stop();
        }
        if (news != null) {
            news.stop();
        }
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Hands an intent to the activity the manifest resolves it to, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        // An explicit component is used as it is. Otherwise the package manager resolves the
        // intent, and null comes back when no activity matches.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            // setup runs create, start, postCreate, resume and visible, so the activity is on
            // screen when it is returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and waits for background work for about the given time; returns the top activity. */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round idles the main looper for 200 ms of looper time and starts any activity
            // the app asked for, which may ask for more. It then sleeps 50 ms of real time so
            // background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                start(next);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return top();
    }

    /** Runs the app until the condition holds, for about 30 s at the most; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition) {
        // 150 rounds of run(200), each taking at least 200 ms of wall time, give about 30 s.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            run(200);
        }
        return condition.getAsBoolean();
    }

    public Activity top() {
        ActivityController<? extends Activity> top = topController();
        return top == null ? null : top.get();
    }

    private ActivityController<? extends Activity> topController() {
        // Scans from the newest controller down, passing over activities the app or back has
        // finished.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return stack.get(i);
            }
        }
        return null;
    }

    /** The user presses Back: the top activity takes it; one that finishes is paused, stopped and destroyed, as the system does. */
    public void back() {
        ActivityController<? extends Activity> top = topController();
        top.get().onBackPressed();
        // An activity that handles Back itself stays in place; only one that finishes goes through
        // the rest of its life cycle.
        if (top.get().isFinishing()) {
            top.pause().stop().destroy();
        }
    }

    /** The text of every shown TextView on the activity's window, one per line. */
    public static String visibleText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so the walk stops at the first
        // hidden view.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank text is skipped and the rest trimmed, so the output has one non-empty line per
            // TextView, in layout order.
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG. */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, which createBitmap refuses; the minimum of 1
        // keeps the call valid.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
