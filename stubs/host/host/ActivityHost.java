/*
 * Stand-in for the Android device that runs this app: starts one activity under Robolectric
 * through its normal lifecycle and keeps it running in real time. It plays the host's part and
 * no more: it starts and stops the services the activity asks for, tells the activity manager
 * which activity is on top, services the main looper as real time passes, prints the log, each
 * toast and each activity the app starts on stdout, and writes target/screen.png whenever the
 * file target/shot appears. Its keyboard and touch screen: the text of the file target/keys is
 * typed into the activity, and the view whose id name the file target/tap holds is clicked; each
 * file is deleted once taken.
 *
 * java host.ActivityHost ACTIVITY_CLASS [SECONDS]   (0 or none: until stopped)
 *   -Dhost.settings=F,G   files of lines "PrefsFile/key=value" (value "int:N" for an int) written to
 *                         SharedPreferences before the start, "secure/key=value" to Settings.Secure
 *   -Dhost.external=DIR   files copied into external storage (ZhajiService.txt, say)
 *   -Dhost.qualifiers=Q   the screen, w1920dp-h1080dp-land-mdpi unless given
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int toastsShown;

    public static void main(String[] args) throws Exception {
        System.setProperty("activity", args[0]);
        System.setProperty("seconds", args.length > 1 ? args[1] : "0");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        String arch = System.getProperty("os.arch");
        if (System.getProperty("robolectric.graphicsMode") == null && (arch.equals("amd64") || arch.equals("x86_64"))) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(ActivityHost.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.setQualifiers(System.getProperty("host.qualifiers", "w1920dp-h1080dp-land-mdpi"));
        ShadowChoreographer.setPaused(true); // frames come as real time passes, not each one moving the clock on
        // Robolectric's clock is the device's uptime and its wall clock at once, so a time set by the
        // app (the DB monitor's GETDATE) would move every pending Handler delay, as no device does.
        // Started at real time and kept there, the set moves it by a moment at most.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        prepare(RuntimeEnvironment.getApplication());
        Class<? extends Activity> cls = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        long seconds = Long.parseLong(System.getProperty("seconds"));
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        File shot = new File("target/shot");
        while (System.currentTimeMillis() < end && !controller.get().isFinishing()) {
            step(controller.get(), 50);
            long behind = System.currentTimeMillis() - SystemClock.uptimeMillis(); // the looper's work and the frames took time too
            if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
            if (shot.exists()) {
                screenshot(controller.get(), new File("target/screen.png"));
                shot.delete();
            }
            String keys = take(new File("target/keys"));
            if (!keys.isEmpty()) type(controller.get(), keys);
            String tap = take(new File("target/tap")).trim();
            if (!tap.isEmpty()) tap(controller.get(), tap);
        }
        controller.pause().stop().destroy();
        step(controller.get(), 0);
    }

    /**
     * Settings and files an activity reads, written as the system properties host.settings and
     * host.external say. View animations run as the screen is drawn, as on the device: Robolectric's
     * own stepping of them clears an animation outside a draw, so a view removed at its end stays
     * drawn for good.
     */
    public static void prepare(Application app) throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        String settings = System.getProperty("host.settings");
        for (String file : settings == null ? new String[0] : settings.split(",")) {
            for (String line : Files.readAllLines(new File(file).toPath())) {
                int slash = line.indexOf('/'), eq = line.indexOf('=');
                if (line.isBlank() || line.startsWith("#") || slash < 0 || eq < slash) continue;
                put(app, line.substring(0, slash), line.substring(slash + 1, eq), line.substring(eq + 1));
            }
        }
        String external = System.getProperty("host.external");
        if (external != null) {
            for (File f : new File(external).listFiles()) {
                Files.copy(f.toPath(), new File(Environment.getExternalStorageDirectory(), f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** One setting: "secure" goes to Settings.Secure, any other file name to those SharedPreferences. */
    public static void put(Context context, String file, String key, String value) {
        if (file.equals("secure")) {
            Settings.Secure.putString(context.getContentResolver(), key, value);
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(file, 0).edit();
        if (value.startsWith("int:")) {
            editor.putInt(key, Integer.parseInt(value.substring(4)));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /** Lets millis of real time pass: services started or stopped, the main looper run, a frame drawn, new toasts printed. */
    public static void step(Activity top, long millis) throws InterruptedException {
        Application app = top.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            ServiceController<? extends Service> service = services.get(name.getClassName());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        long start = System.nanoTime();
        if (millis > 0) Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - start));
        frame(top);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            Object text = ReflectionHelpers.getField(shadowOf(toast), "text");
            System.out.println("TOAST: " + (text == null && toast.getView() != null ? texts(toast.getView()).trim().replaceAll("\\s+", " ") : text));
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("START: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
    }

    /** The texts of the TextViews in a view (a toast's own view), each followed by a space. */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    /** The text the user put in a file, and the file deleted; empty while there is none. */
    private static String take(File file) throws IOException {
        if (!file.exists()) return "";
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (!text.isEmpty()) file.delete();
        return text;
    }

    /** The device's keyboard: each character as key down and up (Shift held for a capital), with no pause; a newline is Enter. */
    private static void type(Activity top, String text) {
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events == null) {
            System.out.println("KEYS: no keys for " + text);
            return;
        }
        for (KeyEvent key : events) {
            boolean shift = key.isShiftPressed();
            if (shift && key.getAction() == KeyEvent.ACTION_DOWN) top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
            top.dispatchKeyEvent(key);
            if (shift && key.getAction() == KeyEvent.ACTION_UP) top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        }
    }

    /** The device's touch screen: the view with that id name clicked. */
    private static void tap(Activity top, String idName) {
        View view = top.findViewById(top.getResources().getIdentifier(idName, "id", top.getPackageName()));
        if (view == null) {
            System.out.println("TAP: no view " + idName);
        } else {
            view.performClick();
        }
    }

    private static Class<? extends Service> serviceClass(ComponentName name) {
        try {
            return Class.forName(name.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bitmap frameBitmap;

    /** One frame of the screen: the window drawn at the current uptime, as the display does, so view animations run. */
    public static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo == null || root.getWidth() == 0) return;
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        if (frameBitmap == null || frameBitmap.getWidth() != root.getWidth() || frameBitmap.getHeight() != root.getHeight()) {
            frameBitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frameBitmap));
    }

    /** The activity's window drawn into a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN: " + png.getPath());
    }
}
