package com.cyvefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.MainActivity;
import com.cyvefen.android.activity.shop.CreateShopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process for each test and points the app's http requests at it
 * through the JVM proxy settings, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    protected StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Lets background requests finish and their listeners run on the main looper until done. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next activity that the given one started, created and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but was " + intent);
        }
        return start(type, delivered(intent));
    }

    /** The intent as Android hands it over: through a Parcel, so that the receiver gets its own copy of the extras. */
    protected static Intent delivered(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Logs in through the form; waits until the next screen is started. */
    protected static MainActivity logIn(String username, String password) {
        // The login form of a logged-out app: no kept session (as the app's own logout leaves it), no screen started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userId", "").putString("userToken", "").commit();
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clearNextStartedActivities();
        type(main, R.id.mainUsernameEdit, username);
        type(main, R.id.mainPasswordEdit, password);
        ShadowToast.reset();
        click(main, R.id.mainLoginButton);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || lastToast() != null);
        return main;
    }

    protected static HomeActivity createShop(MainActivity main, String name, String code) {
        CreateShopActivity create = next(main, CreateShopActivity.class);
        type(create, R.id.createShopNameEdit, name);
        type(create, R.id.createShopCodeEdit, code);
        click(create, R.id.createShopSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, main);
        return next(main, HomeActivity.class);
    }

    /** Signs up a new user through the stand-in, then logs in and creates a shop through the app: the home screen, with no screen started yet. */
    protected HomeActivity homeOf(String username) throws Exception {
        signUp(username, "secret1");
        HomeActivity home = createShop(logIn(username, "secret1"), username + " shop", username + "-shop");
        // Home asks for the notification permission; the request is left unanswered.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps the view that shows this text, or the nearest clickable view holding it. */
    protected static void tap(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    protected static void returnTo(Activity finished, Activity caller) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), delivered(shadowOf(finished).getResultIntent()));
    }

    /** Calls an action of the stand-in directly (to set up data), returning its return_data. */
    protected Object call(String action, String query, JSONObject body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.port() + "/restful/adminapp/v1/" + action + ".php" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return reply.get("return_data");
    }

    protected String signUp(String username, String password) throws Exception {
        return (String) call("register/register", "", new JSONObject().put("username", username)
                .put("email", username + "@example.com").put("password", password).put("currency", "USD").put("time_offset", "0"));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until a toast with this text shows. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(lastToast()));
    }

    /** Every text the view tree shows, one per line (what a person reads off the screen). */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
