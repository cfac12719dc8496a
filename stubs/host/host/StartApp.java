// The host's part of the start command (`mvn -q test -Dtest=StartApp`): what a device and its user do
// around the app. It starts the backend stand-in, points the app at it, grants the permissions a user
// would grant, gives the device its id, starts the launcher activity under Robolectric and follows the
// app's own intents, writing a screenshot of each screen to target/screens/ and printing its visible
// texts. The app does the rest.

package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import grand.tneenvillege.AppHelper;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.maps.directions.RouteTask;
import grand.tneenvillege.network.JsonRequestTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static BackendServer backend;

    /** Starts the backend stand-in on a free local port and points the app's settings at it. */
    public static BackendServer startBackend() throws Exception {
        backend = BackendServer.start(0);
        AppHelper.baseUrl = backend.baseUrl();
        AppHelper.filesUrl = AppHelper.baseUrl + "admin/files/";
        JsonRequestTask.SERVICE_URL = AppHelper.baseUrl + "web_service/go.php";
        RouteTask.directionsUrl = AppHelper.baseUrl + "maps/api/directions/json";
        return backend;
    }

    /** Grants every permission the manifest asks for, as a user answering the prompts would, and gives the device its id. */
    public static void grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /**
     * Lets the main looper and the app's background work (AsyncTask, HTTP) run until the condition holds.
     * A condition that throws counts as not yet met until the time is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) return true;
            } catch (RuntimeException notYet) {
                // A view or value the condition reads may not exist yet; the last check below reports it.
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Lets time pass on the main looper (delayed posts) and background work finish. */
    public static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        waitFor(() -> false, 300);
    }

    /** Waits for the activity to start another one, then starts that one as the system would. */
    public static Activity follow(Activity from, long timeoutMillis) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        if (next[0] == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            return Robolectric.buildActivity(type, next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity and follows it into MainPage; null if the app stays on the splash. */
    public static MainPage launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        settle(5000);
        screen("splash", splash);
        Activity next = follow(splash, 20000);
        if (!(next instanceof MainPage)) return null;
        waitFor(() -> false, 1500);
        return (MainPage) next;
    }

    /** Writes the activity's window to target/screens/NAME.png and prints its visible texts. */
    public static void screen(String name, Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + name + ": " + String.join(" | ", visibleTexts(root)));
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("screenshot failed: " + e);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(visibleTexts(group.getChildAt(i)));
        }
        return texts;
    }

    @Before
    public void setUp() throws Exception {
        startBackend();
        grantPermissions();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void start() {
        MainPage main = launch();
        if (main == null) {
            System.out.println("The app stayed on the splash screen.");
            return;
        }
        screen("main_page", main);
    }
}
