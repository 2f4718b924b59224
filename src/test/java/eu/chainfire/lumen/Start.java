/*
 * The start: Robolectric hosts the app. Builds the real Application and ui.MainActivity (or the
 * activity or broadcast named by -Dlumen.start), lets the main looper and background tasks run,
 * and writes target/screen.png and target/screen.txt (the visible texts).
 */
package eu.chainfire.lumen;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import eu.chainfire.lumen.ui.MainActivity;

/**
 * Native graphics mode is needed so that drawing the decor view into a Bitmap produces real pixels
 * for screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * What a phone has and this host lacks: the Play Store, and the compositor stand-in. The app's
     * settings singleton is dropped, so it reads this test's preferences.
     */
    public static void preparePhone(Context context) {
        Settings2.instance = null;
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        Shadows.shadowOf(context.getPackageManager()).installPackage(store);
        // Each call registers a fresh binder in place of the previous one, and the instance
        // returned is discarded here.
        SurfaceFlingerStandIn.register();
    }

    public static void settle() {
        // Twenty rounds take about two seconds of wall time. Idling between sleeps runs whatever
        // background threads posted to the main looper in the meantime.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and skips the final idle.
                return;
            }
        }
        // The last idle runs anything posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    /** Moves the fake clock on in 100 ms steps, letting the app's handler threads keep up. */
    public static void advance(int millis) throws InterruptedException {
        // Integer division drops the remainder: advance(250) moves the clock 200 ms, and anything
        // under 100 moves it not at all.
        for (int i = 0; i < millis / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static void texts(View view, PrintWriter out) {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still printed. Buttons are TextViews, so their labels print too.
        if ((view.getVisibility() == View.VISIBLE) && (view instanceof TextView) && (((TextView)view).getText().length() > 0)) {
            out.println(((TextView)view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) texts(((ViewGroup)view).getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        preparePhone(context);
        String target = System.getProperty("lumen.start", "");
        Class<? extends Activity> activityClass = MainActivity.class;
        // "broadcast:" is ten characters long, so substring(10) keeps only the action, for example
        // "broadcast:X" sends "X". MainActivity is still launched after the broadcast.
        if (target.startsWith("broadcast:")) {
            context.sendBroadcast(new Intent(target.substring(10)).setPackage(context.getPackageName()));
        } else if (!target.isEmpty()) {
            activityClass = Class.forName(target).asSubclass(Activity.class);
        }
        Intent intent = new Intent(context, activityClass);
        // Boolean.getBoolean reads the system property lumen.fromApp and gives false unless it is
        // set to "true".
        intent.putExtra("eu.chainfire.lumen.EXTRA_FROM_APP", Boolean.getBoolean("lumen.fromApp"));
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out has zero width or height, and createBitmap rejects zero
        // sizes, hence the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt")) {
            texts(root, out);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is written, and only while it is still showing.
            if ((dialog != null) && dialog.isShowing()) {
                out.println("--- dialog");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
    }
}
