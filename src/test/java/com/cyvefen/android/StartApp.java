package com.cyvefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts the stand-in server, launches the manifest's launcher
 * activity, saves a PNG of the screen to target/screen.png and prints its texts. -Dsteps takes
 * inputs, separated by ';': "viewId=text" types into a field, "click:viewId" (or "click:label")
 * taps a view; a screen
 * that a tap opens becomes the current one, and one that finishes hands its result back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp extends StandInTestBase {
    private final Deque<Activity> screens = new ArrayDeque<>();
    private final Deque<Intent> intents = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        if (System.getProperty("seed") != null) {
            server.seed(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("seed"))), StandardCharsets.UTF_8)));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        open(intent);
        settle();
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            Activity current = screens.peek();
            if (step.startsWith("click:")) {
                String target = step.substring(6).trim();
                if (target.matches("[A-Za-z0-9_]+") && id(target) != 0) {
                    current.findViewById(id(target)).performClick();
                } else {
                    tap(current, target);
                }
            } else {
                int eq = step.indexOf('=');
                type(current, id(step.substring(0, eq).trim()), step.substring(eq + 1));
            }
            settle();
        }
        show();
    }

    private int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.push(start(type, intent));
        intents.push(intent);
    }

    /** Lets requests finish, then follows screens that were opened or closed. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        while (true) {
            Activity current = screens.peek();
            Intent started = shadowOf(current).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(current.getPackageName())) {
                print(current);
                open(started);
            } else if (current.isFinishing() && screens.size() > 1) {
                print(current);
                screens.pop();
                Intent by = intents.pop();
                try {
                    shadowOf(screens.peek()).receiveResult(by, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // opened with startActivity: nothing to hand back
                }
            } else {
                return;
            }
            long more = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > more);
        }
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(texts(activity.getWindow().getDecorView()));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void show() throws Exception {
        Activity activity = screens.peek();
        print(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + System.getProperty("screen", "target/screen.png"));
    }
}
