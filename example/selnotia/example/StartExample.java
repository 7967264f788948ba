/*
 * The start example (README): plays Android's part under Robolectric. It starts the stand-in
 * server, launches the manifest's launcher activity, follows the activities it starts until the
 * splash has passed, then prints the screen it reaches (its visible texts) and saves a PNG of the
 * window to target/start-screen.png.
 */
package selnotia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.android.controller.ActivityController;

import selnotia.stub.StubServer;

/**
 * Robolectric's NATIVE graphics mode uses Android's real drawing code, so drawing the decor view
 * into the bitmap fills it with rendered pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The server is started before any application state is set up or any activity is built.
        StubServer.start();
        // the phone's SIM card
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        // The device identifiers and the ANDROID_ID setting are set before launch, so code that
        // reads them while starting up gets these fixed values.
        phone.setDeviceId("860000000000001");
        phone.setSubscriberId("460001234567890");
        phone.setSimSerialNumber("89860000000000000001");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The service binders are registered before the first activity is created, so a
        // bindService call made during launch already connects.
        bindableServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This takes the first launcher activity the package declares; get(0) throws if there is
        // none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The intent is made explicit so that start() can read the class name from its component.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity current = start(launch);
        System.out.println("launched: " + current.getClass().getName());
        // This follows at most 20 hand-offs. Each pass settles, then takes a started intent from
        // the application and, failing that, from the current activity. With no explicit intent, a
        // live activity ends the walk; a finishing one, such as a splash closing on a timer, is
        // waited on for another pass. Each such wait uses up one of the 20 passes.
        for (int step = 0; step < 20; step++) {
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                if (!current.isFinishing()) break;
                continue;
            }
            current = start(next);
            System.out.println("started: " + current.getClass().getName());
        }
        // One more settle lets the final screen finish its own delayed work before it is read.
        settle();
        System.out.println("screen reached: " + current.getClass().getName());
        View root = current.getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects zero sizes, so a window that was never laid out gives a 1x1 image.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // For PNG, the quality argument of 100 is ignored, because the format is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved: target/start-screen.png (" + w + "x" + h + ")");
    }

    /** As Android does, a bindService call reaches the service's onBind: Robolectric is told each binder. */
    private static void bindableServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_SERVICES);
        // One binder is registered per manifest service that returns a non-null binder from
        // onBind.
        for (android.content.pm.ServiceInfo si : pkg.services) {
            Intent bind = new Intent().setClassName(app, si.name);
            // This throws ClassCastException if a declared service class does not extend Service.
            Class<? extends android.app.Service> type = Class.forName(si.name).asSubclass(android.app.Service.class);
            // The service is created so that onBind runs on a set-up instance. It is given the
            // same explicit intent that is registered below.
            android.os.IBinder binder = Robolectric.buildService(type, bind).create().get().onBind(bind);
            if (binder != null) {
                // A later bindService with an equal intent gets this component and binder.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // This throws ClassCastException if the component class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        // setup() takes the activity through create, start, postCreate, resume and making it
        // visible.
        return c.setup().get();
    }

    private static void settle() throws InterruptedException {
        // Each of the 30 rounds runs 500 ms of main-looper time and then sleeps 50 ms of real
        // time, so work on other threads can post its results. That totals 15 s of looper time and
        // about 1.5 s of wall time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View v) {
        // An invisible or gone view skips its whole subtree, so texts inside a hidden parent are
        // not printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Null and empty texts are left out.
            if (t != null && t.length() > 0) System.out.println("  text: " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
