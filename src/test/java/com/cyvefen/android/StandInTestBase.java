package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.MainActivity;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process for each test and points the app's http requests at it
 * through the JVM proxy settings, as the start command does. Each test starts the app as a new
 * process does (its singletons new), runs the app's background work (AsyncTask) on a worker of its
 * own, one task at a time as AsyncTask's default executor does, and has it answered before it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    protected StandInServer server;
    /** The app's background tasks of this test that are not done yet. */
    protected static final AtomicInteger running = new AtomicInteger();
    private ExecutorService background;

    @Before
    public void startStandIn() throws Exception {
        ReflectionHelpers.setStaticField(AppGlobal.class, "ourInstance", ReflectionHelpers.callConstructor(AppGlobal.class));
        ReflectionHelpers.setStaticField(ImageManager.class, "ourInstance", ReflectionHelpers.callConstructor(ImageManager.class));
        ExecutorService worker = Executors.newSingleThreadExecutor();
        background = worker;
        running.set(0);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopStandIn() {
        try {
            settle();
        } finally {
            background.shutdownNow();
            server.stop();
        }
    }

    /** Sends the app's requests to a port where no server answers, until {@link #answerAgain()}. */
    protected static void answerNothing() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    protected void answerAgain() {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Shows the list's last row, as a finger's scroll to the end does, which asks a paged list for its next page. */
    protected static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(list).populateItems();
    }

    /** Leaves the screen with its 返回 while its request is pending, and checks that the reply shows no dialog on it. */
    protected static void leaveBeforeTheReply(Activity screen) {
        tap(screen, "返回");
        settle();
        assertTrue(screen.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Scrolls a paged list to its end while no server answers, so its next page fails to load with the app's message. */
    protected void scrollToEndWhileNothingAnswers(ListView list) throws Exception {
        answerNothing();
        ShadowToast.reset();
        scrollToEnd(list);
        waitForToast("加载失败");
        answerAgain();
    }

    /** Waits until the app's background work is done and its replies have reached the screens (which may start more). */
    protected static void settle() {
        waitFor(() -> true);
    }


    /**
     * Lets background requests finish and their listeners run on the main looper until done, with no request of the
     * app left unanswered (a step that answers the screen at once may have sent one).
     */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0) {
                // The replies of work that ended since, which may start more.
                shadowOf(Looper.getMainLooper()).idle();
                if (running.get() == 0 && done.getAsBoolean()) {
                    return;
                }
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

    /** The screen, created and shown, once the requests it starts are answered. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        T activity = controller.setup().get();
        settle();
        return activity;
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

    // ---- helpers that several test classes share ----

    /** The text that the view with this id shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text the activity's window shows, one per line. */
    protected static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The rows of a list as a person reads them, laid out first. */
    protected static String rows(ListView list) {
        shadowOf(list).populateItems();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(texts(list.getChildAt(i)));
        }
        return out.toString();
    }

    /** What the list shows (as texts reads it), its rows laid out first. */
    protected static String listed(ListView list) {
        shadowOf(list).populateItems();
        return texts(list);
    }

    /** The list's row at this position (counted from 0), scrolled to. */
    protected static View shownRow(AdapterView<?> list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            list.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The list's row view at this position (headers counted), as its adapter makes it. */
    protected static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the list row at this position, the rows laid out first. */
    protected static void clickRow(ListView list, int position) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The position of the list's first row that starts with this name (a line of its own), the rows laid out first. */
    protected static int position(ListView list, String name) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) {
                return i;
            }
        }
        throw new AssertionError("no row shows " + name);
    }

    /** Taps 保存 and waits until the screen closes with no message. */
    protected static void save(Activity activity) {
        ShadowToast.reset();
        tap(activity, "保存");
        waitFor(() -> activity.isFinishing() || lastToast() != null);
        assertNull(lastToast());
    }

    /** Taps the label on the screen and returns the screen that it opens. */
    protected static <T extends Activity> T next(Activity from, Class<T> type, String label) {
        tap(from, label);
        return next(from, type);
    }

    /** Picks the entry with this title from the menu or list dialog last shown. */
    protected static void pick(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            Object entry = entries.getAdapter().getItem(i);
            if (title.equals(String.valueOf(entry instanceof MenuItem ? ((MenuItem) entry).getTitle() : entry))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Presses the positive button of the dialog last shown. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The current shop's id. */
    protected static String shopId() {
        return AppGlobal.getInstance().getShop().getShopId();
    }

    /** The signed-in session, as the query of the app's requests carries it. */
    protected static String session() {
        return "?user_id=" + AppGlobal.getInstance().getUser().getUserId() + "&token=" + AppGlobal.getInstance().getUser().getToken();
    }

    /** The message of the dialog that tapping the view shows. */
    protected static String messageOf(Activity activity, int id) {
        ShadowAlertDialog.reset();
        click(activity, id);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The titles of the menu's entries, apart by spaces. */
    protected static String menuTitles(AlertDialog menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.append(i == 0 ? "" : " ").append(menu.getListView().getAdapter().getItem(i));
        }
        return titles.toString();
    }

    /** Taps the date view, answers the date picker it shows (yyyy-MM-dd) and waits until the view shows the date. */
    protected static void pickDate(Activity activity, int id, String date) {
        click(activity, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] parts = date.split("-");
        picker.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> date.equals(text(activity, id)));
    }

    /** A person's touch on the middle of the view that shows this text: what lies on top of it gets it; waits for the screen it starts. */
    protected static void touch(Activity activity, String text) {
        touch(activity, text, () -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    /** A touch as above, on a view that starts no screen; waits until done. */
    protected static void touch(Activity activity, String text, BooleanSupplier done) {
        touch(withText(activity.getWindow().getDecorView(), text), true);
        waitFor(done);
    }

    /**
     * Puts a finger on the view through its window's touch handling, at the middle of its part on the screen, after
     * scrolling its scrolling parents to it; lifts it (a tap) or takes it away (only to reach the view, such as a field
     * to type in). Fails, saying why, where the touch can't reach the view: not shown, disabled, off the screen, or
     * covered by another view that takes the touch or by a dialog of its screen.
     */
    protected static void touch(View view, boolean tap) {
        for (View hidden = view; hidden != null; hidden = hidden.getParent() instanceof View ? (View) hidden.getParent() : null) {
            if (hidden.getVisibility() != View.VISIBLE) {
                throw new AssertionError(name(view) + " is not shown (" + name(hidden) + " is hidden)");
            }
        }
        if (!view.isEnabled()) {
            throw new AssertionError(name(view) + " is disabled");
        }
        View window = view.getRootView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity screen = screenOf(dialog.getContext());
            Dialog top = screen == null ? null : dialogOver(screen);
            if (top != null && window != top.getWindow().getDecorView()
                    && (window == dialog.getWindow().getDecorView() || window == screen.getWindow().getDecorView())) {
                throw new AssertionError(name(view) + " is covered by the dialog \"" + texts(top.getWindow().getDecorView()).split("\n")[0] + "\"");
            }
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown) || shown.isEmpty()) {
            throw new AssertionError(name(view) + " is off the screen");
        }
        View.OnTouchListener own = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getListenerInfo"), "mOnTouchListener");
        boolean[] reached = {false};
        view.setOnTouchListener((v, event) -> {
            reached[0] = true;
            return own != null && own.onTouch(v, event);
        });
        long now = SystemClock.uptimeMillis();
        try {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
            int end = reached[0] && tap ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL;
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, end, shown.exactCenterX(), shown.exactCenterY(), 0));
        } finally {
            view.setOnTouchListener(own);
        }
        if (!reached[0]) {
            View over = over(window, shown.centerX(), shown.centerY(), null);
            throw new AssertionError(name(view) + " is covered by " + (over == null ? "another view" : name(over)));
        }
        if (tap) {
            // A list takes its row's tap after the pressed state has shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 20));
        }
    }

    /**
     * The activity whose context this is (a dialog's context wraps the activity that made it; a context menu's is its
     * window's DecorContext, whose window is the activity's), or null.
     */
    private static Activity screenOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = context.getClass().getName().endsWith(".DecorContext")
                    ? ((Window) ReflectionHelpers.getField(context, "mPhoneWindow")).getContext()
                    : ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The dialog a person sees over the screen: the latest showing one that it made; none once it finishes (its windows go with it). */
    protected static Dialog dialogOver(Activity screen) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && !screen.isFinishing() && !screen.isDestroyed(); i--) {
            if (dialogs.get(i).isShowing() && screenOf(dialogs.get(i).getContext()) == screen) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The last clickable view (on top, in drawing order) whose part on the screen holds the point. */
    private static View over(View view, int x, int y, View found) {
        Rect shown = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(shown) || !shown.contains(x, y)) {
            return found;
        }
        found = view.isClickable() ? view : found;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = over(((ViewGroup) view).getChildAt(i), x, y, found);
            }
        }
        return found;
    }

    /** The view as a step names it: its id, and its text where it shows one. */
    private static String name(View view) {
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException noName) {
                // an id the code made, with no name
            }
        }
        return view instanceof TextView && ((TextView) view).getText().length() > 0 ? name + " \"" + ((TextView) view).getText() + "\"" : name;
    }

    /** Reads the code through the screen's 扫码 button: the scanner screen hands it back. */
    protected static void scan(Activity activity, String code) {
        tap(activity, "扫码");
        ScannerActivity scanner = next(activity, ScannerActivity.class);
        type(scanner, R.id.scannerCodeEdit, code);
        tap(scanner, "确定");
        returnTo(scanner, activity);
    }

    /** Hands the album picker that the screen opened a photo (a media content URI of this number). */
    protected static void pickPhoto(Activity activity, int number) {
        Uri photo = Uri.parse("content://media/external/images/media/" + number);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** A small PNG file (24 by 24, in black and white squares), as the image picker hands it over. */
    protected static File png() throws Exception {
        File png = File.createTempFile("image", ".png");
        png.deleteOnExit();
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, (x / 4 + y / 4) % 2 == 0 ? 0xFFFFFF : 0x000000);
            }
        }
        ImageIO.write(image, "png", png);
        return png;
    }

    /** Answers the screen's request to the image picker with the file. */
    protected static void pick(Activity screen, File file) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Sets the current shop's subscription through the stand-in (the test's own call, as a payment would), lets home read it and waits until done. */
    protected void subscribe(HomeActivity home, String site, String trial, String enterprise, String enterpriseTrial, BooleanSupplier done) throws Exception {
        server.setSubscription(shopId(), site, trial, enterprise, enterpriseTrial);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        waitFor(done);
    }

    /** Gives the current shop a site or an enterprise subscription (the other null) and waits until home shows just that. */
    protected void subscribe(HomeActivity home, String site, String enterprise) throws Exception {
        subscribe(home, site, null, enterprise, null, () -> home.findViewById(R.id.homeActiveSiteEnterpriseButtonsView).getVisibility() == View.VISIBLE
                && AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() == (site != null)
                && AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial() == (enterprise != null));
    }

    /** A home screen whose shop has a site subscription until the date, shown on home. */
    protected HomeActivity paidHomeOf(String username, String siteExpiry) throws Exception {
        HomeActivity home = homeOf(username);
        subscribe(home, siteExpiry, null, null, null, () -> home.findViewById(R.id.homeActiveSiteButtonsView).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Signs up a second user (password secret1), makes the user a store manager of the current shop (access a1) and logs the user in: the home screen. */
    protected HomeActivity storeManagerHome(String username) throws Exception {
        signUp(username, "secret1");
        server.seed(new JSONObject().put("user_shop_accesses", new JSONArray().put(new JSONObject().put("user_shop_access_id", "a1")
                .put("user_id", server.record("users", "user_name", username).getString("user_id")).put("shop_id", shopId())
                .put("store_manager_role", "1").put("stock_manager_role", "0").put("sales_role", "0"))));
        return next(logIn(username, "secret1"), HomeActivity.class);
    }

    /** The stored row of the shop with this code. */
    protected JSONObject storedShop(String code) {
        return server.record("shops", "shop_code", code);
    }

    /** The current shop's stored row. */
    protected JSONObject shopRow() {
        return server.record("shops", "shop_id", shopId());
    }

    // ---- what came from outside the app (the website, the till), for server.seed ----

    /** Stores the rows in the stand-in's table, as the website or the till placed them. */
    protected void seed(String table, JSONObject... rows) throws Exception {
        server.seed(new JSONObject().put(table, new JSONArray(rows)));
    }

    /** The time so many hours ago, as the website stores it. */
    protected static String hoursAgo(int hours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    /** An order line (SKU "SKU-" and the name) for order(). */
    protected static JSONObject line(String name, String variation, double price, double quantity) throws Exception {
        return new JSONObject().put("item_name", name).put("item_thumbnail", "").put("quantity", quantity)
                .put("sell_by_weight", "0").put("item_variation", variation).put("item_sku", "SKU-" + name.replace(' ', '-'))
                .put("price", price).put("tax_name", "").put("tax_rate", 0);
    }

    /** An order line with no variation and no SKU. */
    protected static JSONObject line(String name, double price, double quantity) throws Exception {
        return line(name, "", price, quantity).put("item_sku", "");
    }

    /** An order of the current shop as the website stores it; its amount is the sum of its lines. */
    protected static JSONObject order(String id, String status, String time, JSONObject... lines) throws Exception {
        JSONArray details = new JSONArray();
        double amount = 0;
        for (int i = 0; i < lines.length; i++) {
            details.put(lines[i].put("order_detail_id", id + "-" + i).put("order_id", id).put("order_time", time).put("shop_id", shopId()));
            amount += lines[i].getDouble("price") * lines[i].getDouble("quantity");
        }
        return new JSONObject().put("order_id", id).put("shop_id", shopId()).put("order_time", time).put("status", status)
                .put("source", "WEBSITE").put("customer_id", "0").put("customer_name", "Amy Lee").put("phone", "555 0100")
                .put("address", "1 Tea Road").put("order_comment", "").put("seller_comment", "").put("courier_name", "")
                .put("courier_website", "").put("tracking_id", "").put("pick_up", "0").put("pickup_location_name", "")
                .put("delivery_region_name", "").put("order_currency", "USD").put("exchange_currency", "").put("exchange_rate", "1")
                .put("tax_rule", "DISABLED").put("tax_name", "").put("tax_rate", 0).put("discount", 0).put("postage", 0)
                .put("additional_charge", 0).put("amount", amount).put("order_details", details)
                .put("order_specials", new JSONArray()).put("custom_fields", new JSONArray()).put("attachments", new JSONArray());
    }

    /** A line of a POS sale, for sale(). */
    protected static JSONObject posLine(String name, double price, double quantity) throws Exception {
        return new JSONObject().put("item_name", name).put("item_variation", "").put("sku", "").put("price", price)
                .put("quantity", quantity).put("sell_by_weight", 0).put("tax_name", "").put("tax_rate", 0);
    }

    /** A sale the current shop's till printed; its amount is the sum of its lines and the discount. */
    protected static JSONObject sale(String number, String time, double discount, JSONObject... lines) throws Exception {
        double amount = discount;
        for (JSONObject line : lines) {
            amount += line.getDouble("price") * line.getDouble("quantity");
        }
        return new JSONObject().put("shop_id", shopId()).put("sale_number", number).put("sale_print_time", time)
                .put("discount", discount).put("amount", amount).put("payment_method", "CASH").put("currency", "USD")
                .put("tax_rule", "DISABLED").put("tax_name", "").put("tax_rate", 0).put("items", new JSONArray(lines))
                .put("specials", new JSONArray()).put("refunds", new JSONArray());
    }

    /** The values of the chart's bars, whole numbers apart by spaces. */
    protected static String bars(BarChart chart) {
        StringBuilder out = new StringBuilder();
        IBarDataSet bars = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < bars.getEntryCount(); i++) {
            out.append(i == 0 ? "" : " ").append((int) bars.getEntryForIndex(i).getY());
        }
        return out.toString();
    }

    /** An item row of the current shop as the item screens store it (price 2, stock 5). */
    protected static JSONObject itemRow(String id, String name, String sku, String categoryId) throws Exception {
        return new JSONObject().put("item_id", id).put("shop_id", shopId())
                .put("item_name", name).put("category_id", categoryId).put("price", 2).put("pos_item_name", JSONObject.NULL)
                .put("pos_price", JSONObject.NULL).put("on_sale_price", 0).put("on_sale_expiry_date", "")
                .put("pos_on_sale_price", JSONObject.NULL).put("pos_on_sale_expiry_date", JSONObject.NULL).put("postage", "0")
                .put("postage_template_id", "0").put("weight", 0).put("stock", 5).put("low_stock_threshold", "0").put("sku", sku)
                .put("purchase_price", 0).put("supplier_id", "0").put("shop_tax_id", "0").put("thumbnail", "").put("featured", "0")
                .put("popular", "0").put("sell_by_weight", "0").put("suspended", "0").put("freeshipping_excluded", "0")
                .put("item_description_supported", "1");
    }

    /** A variation row as the item screens store it (weight 0, no low-stock threshold). */
    protected static JSONObject variationRow(String id, String itemId, String value, double price, double stock, String sku) throws Exception {
        return new JSONObject().put("item_variation_id", id).put("item_id", itemId).put("variation_value", value)
                .put("image_name", "").put("price", price).put("pos_price", JSONObject.NULL).put("on_sale_price", 0)
                .put("pos_on_sale_price", JSONObject.NULL).put("on_sale_expiry_date", "").put("pos_on_sale_expiry_date", JSONObject.NULL)
                .put("postage", "0").put("postage_template_id", "0").put("weight", 0).put("stock", stock).put("low_stock_threshold", "0")
                .put("sku", sku).put("purchase_price", 0);
    }

    /** What the shop's website placed: "Tea" (7), its subcategory "Green" (8); "Green tea" (30, in Green, variation "Big", SKU GT-BIG), "Black tea" (31, in Tea). */
    protected void seedTeaShop() throws Exception {
        String shopId = shopId();
        server.seed(new JSONObject()
                .put("categories", new JSONArray()
                        .put(new JSONObject().put("category_id", "7").put("shop_id", shopId).put("category_name", "Tea").put("parent_category_id", "0").put("position", "1"))
                        .put(new JSONObject().put("category_id", "8").put("shop_id", shopId).put("category_name", "Green").put("parent_category_id", "7").put("position", "2")))
                .put("items", new JSONArray().put(itemRow("30", "Green tea", "", "8")).put(itemRow("31", "Black tea", "BT-1", "7")))
                .put("item_variations", new JSONArray().put(variationRow("50", "30", "Big", 2, 1, "GT-BIG"))));
    }
}
