/*
 * Walks the app from its launcher activity, one screen at a time. Each started activity is built
 * and set up in Robolectric, then its next start request is awaited while any services it starts
 * are run. The visible text and a PNG of the screen, or of a dialog that is showing, are printed
 * and written. A device-admin request is answered by activating the admin and returning RESULT_OK.
 * The walk stops when no activity starts or after six steps.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.net.LocalBackend;
import backend.BackendStandIn;
import ixdetec.tabs.com.iotapplication.cloud.startup.StartupActivity;

/**
 * The host for a try of the app (README), not a test: starts the backend stand-in, points the app
 * at it, launches the launcher activity in Robolectric and prints what each screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendStandIn server = new BackendStandIn();
        System.setProperty(LocalBackend.PROPERTY, server.start());
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(app, StartupActivity.class);
        Activity activity = null;
        // A device-admin step also uses up one of the six steps, though it prints no screen.
        for (int screen = 1; next != null && screen <= 6; screen++) {
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
                System.out.println("== the system asks for device admin; the host grants it, as the user would");
                ComponentName admin = next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
                shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
                // activity still holds the screen that made the request, so the result goes back
                // to it as the user's acceptance would.
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
                next = waitForNext(app);
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            // Runs what setup posted to the main looper before the next start request is looked
            // for.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = waitForNext(app);
            System.out.println("== screen " + screen + ": " + type.getSimpleName());
            View root = activity.getWindow().getDecorView();
            // If the screen opened a dialog that is still showing, the dialog's window is printed
            // and pictured instead of the activity behind it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                root = dialog.getWindow().getDecorView();
                System.out.println("(dialog)");
            }
            print(root);
            png(root, "target/screen-" + screen + ".png");
            next = started;
        }
        server.stop();
    }

    private static Intent waitForNext(Application app) throws Exception {
        // Polls up to 30 times at 100 ms, about three seconds. An activity request is checked
        // before a service request. Each started service is created and given a start command, and
        // then the count restarts from that service.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                System.out.println("== starts service " + service.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
                i = 0;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void png(View view, String file) {
        try {
            // A view never laid out has zero width and cannot be drawn into a bitmap, so it gets
            // no picture.
            if (view.getWidth() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  [picture: " + file + "]");
        } catch (Throwable e) {
            System.out.println("  [no picture: " + e + "]");
        }
    }
}
