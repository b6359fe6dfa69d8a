/*
 * Drives the app from the command line inside a Robolectric test. run may first seed the server's
 * store from a JSON file, then launches a first screen and applies each semicolon-separated step
 * from the steps property through perform. After each step, follow settles the looper and
 * background work and updates the screen stack, and printDialogAndToasts reports new dialogs and
 * toasts. The deques screens and intents move in lockstep: each open pushes one of each and each
 * close pops one of each, so the top intent always tells how the top screen was started. find
 * locates views in the shown dialog first, then on the screen, and show renders the final screen
 * and any dialog into a PNG.
 */
package com.cyvefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README), the app's host here: starts the stand-in server (with -Dseed=FILE, from
 * that seed of its store), launches the manifest's launcher activity (or -Dactivity=CLASS, a registered
 * one), follows the inputs of -Dsteps (separated by ';'; each form is described in the README), prints
 * the texts of each screen it passes, of shown dialogs and of toasts, and saves a PNG of the last screen
 * to target/screen.png (-Dscreen=FILE). A screen that a step opens becomes the current one; one that
 * finishes hands its result back (when the last one finishes, the app has closed); one started with
 * FLAG_ACTIVITY_CLEAR_TOP closes its open instance and the screens above it; a dialog belongs to the screen that
 * made it; a request to another app (such as the image picker) waits for pick:FILE.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp extends StandInTestBase {
    /**
     * Open screens with the newest at the head, where push, peek and pop all work. An empty deque
     * means the app has closed, which current() turns into an AssertionError.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** What started each screen: its intent, and the request code where it was started for a result (else -1). */
    private final Deque<IntentForResult> intents = new ArrayDeque<>();
    /**
     * Set by follow when the current screen asks another package for a result. A pick: step
     * answers outsideRequest on this activity and then clears it, so a second pick: without a new
     * request fails.
     */
    private Activity outsideCaller;
    private Intent outsideRequest;
    /**
     * Number of toasts already reported. Comparing it with ShadowToast's total prints only the
     * latest text when one step shows several toasts.
     */
    private int toastsShown;
    /**
     * The dialog last printed, so the same dialog is not printed again after every step. show
     * clears it to print the final dialog once more.
     */
    private Dialog printedDialog;

    @Test
    public void run() throws Exception {
        if (System.getProperty("seed") != null) {
            server.seed(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("seed"))), StandardCharsets.UTF_8)));
        }
        launch();
        // An empty steps property splits into one empty entry, and blank entries such as one after
        // a trailing ';' are skipped. Each step is trimmed before it is echoed and performed.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                perform(step.trim());
                // follow runs after every step so that screens the step started or finished are
                // pushed or popped before the next step looks for views.
                follow();
                printDialogAndToasts();
            }
        }
        show();
    }

    /**
     * Dispatches a step by its exact word or its prefix. Anything else is text entry as
     * name=value, where an empty name means the first visible EditText of the dialog or screen. A
     * step with no '=' makes indexOf return -1, and the substring call then throws.
     */
    private void perform(String step) throws Exception {
        if (step.equals("back")) {
            // A shown dialog takes the back press before the screen, as on a device. A screen that
            // finishes on back is popped by the follow that comes next.
            Dialog dialog = shownDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                current().onBackPressed();
            }
        } else if (step.equals("restart")) {
            // Every open screen is taken down through pause, stop and destroy, newest first, and
            // both deques are emptied before launch builds a fresh first screen.
            while (!screens.isEmpty()) {
                screens.pop().pause().stop().destroy();
            }
            intents.clear();
            launch();
        } else if (step.startsWith("open:")) {
            // Started with request code -1, so when this screen finishes, nothing is handed back
            // to the screen below it.
            open(new IntentForResult(registered(step.substring(5).trim()), -1));
        } else if (step.startsWith("pick:")) {
            // Answers the request that follow recorded, with RESULT_OK and a file URI. The path is
            // made absolute, so a relative path resolves against the working directory.
            if (outsideRequest == null) {
                throw new AssertionError("no screen asked another app for a result");
            }
            Uri file = Uri.fromFile(new File(step.substring(5).trim()).getAbsoluteFile());
            shadowOf(outsideCaller).receiveResult(outsideRequest, Activity.RESULT_OK, new Intent().setData(file));
            outsideRequest = null;
        } else if (step.startsWith("click:")) {
            press(find(step.substring(6).trim()));
        } else if (step.startsWith("longclick:")) {
            // touch is called with false first, as press calls it with true. longPress then looks
            // for a long-clickable view or list row.
            View view = find(step.substring(10).trim());
            touch(view, false);
            longPress(view);
        } else if (step.startsWith("drag:")) {
            // drag:listId:from=to long-presses row "from" (which starts its drag) and drops it on row "to".
            String[] parts = step.substring(5).trim().split("[:=]");
            // parts holds the list id, the from position and the to position. For example,
            // drag:items:2=5 splits into items, 2 and 5.
            AdapterView<?> list = (AdapterView<?>) find(parts[0]);
            View from = shownRow(list, Integer.parseInt(parts[1]));
            touch(from, false);
            longPress(from);
            // The drag is replayed as three events that carry the dragged row as local state:
            // STARTED on the list, DROP on the target row at (1,1), and ENDED on the list with a
            // true result.
            list.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, from, null, null, null, null, false));
            View to = shownRow(list, Integer.parseInt(parts[2]));
            touch(to, false);
            to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, from, null, null, null, null, false));
            list.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, from, null, null, null, null, true));
        } else if (step.startsWith("enter:")) {
            TextView field = (TextView) find(step.substring(6).trim());
            touch(field, false);
            // The field's own IME action is sent, so a field declared with actionSearch gets
            // IME_ACTION_SEARCH. A field that declares none gets IME_ACTION_DONE.
            int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        } else if (step.startsWith("date:")) {
            String value = step.substring(5).trim();
            // With a name before '=' (eq > 0), that view is pressed and followed first so its
            // picker appears. Without one, the picker must already be shown.
            int eq = value.indexOf('=');
            if (eq > 0) {
                press(find(value.substring(0, eq)));
                follow();
                value = value.substring(eq + 1);
            }
            String[] parts = value.split("-");
            Dialog picker = shownDialog();
            if (!(picker instanceof DatePickerDialog)) {
                throw new AssertionError("no date picker is shown");
            }
            ((DatePickerDialog) picker).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            int eq = step.indexOf('=');
            String name = step.substring(0, eq).trim();
            EditText field = (EditText) (name.isEmpty() ? firstField(root()) : find(name));
            touch(field, false);
            // The text after '=' is kept as given, because only the step as a whole was trimmed.
            field.setText(step.substring(eq + 1));
        }
    }

    /**
     * The activity of the top screen. Every step that needs a screen goes through here, so any
     * such step after the app has closed fails with this message.
     */
    private Activity current() {
        if (screens.isEmpty()) {
            throw new AssertionError("the app has closed; restart starts it again");
        }
        return screens.peek().get();
    }

    /** The dialog a person sees: the current screen's (see dialogOver; one of a finished or covered screen is not seen). */
    private Dialog shownDialog() {
        return dialogOver(current());
    }

    /** Where a person looks: a shown dialog, else the current screen. */
    private View root() {
        Dialog dialog = shownDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /**
     * The view with this id name (viewId#2: the second view with that id), or showing this text: in a shown dialog
     * first, then on the screen; a list row further down is scrolled to first. listId:3 is row 3 of a list, and
     * listId:3/target the view in that row.
     */
    private View find(String target) {
        // A target such as items:3/name splits into group 1, the list, found recursively by id
        // name or text; group 2, the row position; and optional group 3, the target inside that
        // row.
        Matcher inRow = Pattern.compile("([A-Za-z0-9_]+):([0-9]+)(?:/(.+))?").matcher(target);
        if (inRow.matches()) {
            View row = shownRow((AdapterView<?>) find(inRow.group(1)), Integer.parseInt(inRow.group(2)));
            // Without a /part the row itself is returned. A null row stays null and fails just
            // below.
            View view = row == null || inRow.group(3) == null ? row : within(row, inRow.group(3));
            if (view == null) {
                throw new AssertionError("no view is " + target);
            }
            return view;
        }
        // The dialog's root is searched before the screen's. When no dialog is shown, both entries
        // are the screen, so it is searched twice before the search fails.
        for (View root : new View[] {root(), current().getWindow().getDecorView()}) {
            View view = within(root, target);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no view is " + target);
    }

    /**
     * name#n picks the nth match, counting from 1, among all views with that id, in walk order. A
     * plain identifier that resolves to an id is looked up by id. Anything else, including a name
     * with no such id, is treated as shown text.
     */
    private View within(View root, String target) {
        Matcher nth = Pattern.compile("([A-Za-z0-9_]+)#([0-9]+)").matcher(target);
        if (nth.matches()) {
            List<View> all = new ArrayList<>();
            withId(root, id(nth.group(1)), all);
            int n = Integer.parseInt(nth.group(2));
            // An n out of range, such as #0, or #3 when two views match, returns null instead of
            // throwing.
            return n >= 1 && n <= all.size() ? all.get(n - 1) : null;
        }
        int id = target.matches("[A-Za-z0-9_]+") ? id(target) : 0;
        View view = id != 0 ? root.findViewById(id) : showing(root, target);
        // Only a text search scrolls. A list row that is off screen has no view yet, so a matching
        // adapter row is scrolled into place and the search runs again.
        if (view == null && id == 0 && scrollTo(root, target)) {
            view = showing(root, target);
        }
        return view;
    }

    /**
     * A pre-order walk: a parent comes before its children, and earlier siblings before later
     * ones. This order defines #n, and hidden views are counted too.
     */
    private static void withId(View view, int id, List<View> all) {
        if (view.getId() == id) {
            all.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                withId(((ViewGroup) view).getChildAt(i), id, all);
            }
        }
    }

    /**
     * The button that shows the text, else the view that shows it (a dialog's title comes after its button), else the
     * first one whose text holds it (such as a list row's "name phone").
     */
    private static View showing(View root, String text) {
        View view = matching(root, text, true, true);
        if (view == null) {
            view = matching(root, text, true, false);
        }
        return view != null ? view : matching(root, text, false, false);
    }

    /**
     * Depth-first, returning the first hit. A view that is not VISIBLE hides its whole subtree, so
     * text inside a hidden panel is never matched.
     */
    private static View matching(View view, String text, boolean whole, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (!clickable || view.isClickable())) {
            String shown = ((TextView) view).getText().toString();
            if (whole ? shown.equals(text) : shown.contains(text)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = matching(((ViewGroup) view).getChildAt(i), text, whole, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls a list under the view to its first row that shows the text; false where none does. */
    private static boolean scrollTo(View view, String text) {
        // Each adapter position is inflated fresh, with a null convertView, only to test its text.
        // The first match is selected, layout is requested, and the main looper is idled so the
        // row view exists before the text search is repeated.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (showing(list.getAdapter().getView(i, null, (ViewGroup) list), text) != null) {
                    list.setSelection(i);
                    list.requestLayout();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        // An AdapterView is a ViewGroup too, so after its adapter gives no match, its children and
        // any nested lists are still searched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first visible EditText in pre-order, checking only the field's own visibility,
     * or null when there is none.
     */
    private static EditText firstField(View view) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view as a finger does (see touch); what lies under the finger handles it, as on the device. */
    private static void press(View view) {
        touch(view, true);
    }

    /** Long-presses the view, or its list row: the row's long-click listener, else its context menu. */
    private static void longPress(View view) {
        // Climbs from the view until one is long-clickable. Meeting a list on the way means the
        // current view is that list's row, so the list's context-menu path is taken. Reaching the
        // top without either long-presses the last view reached.
        while (!view.isLongClickable()) {
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                ((AdapterView<?>) parent).showContextMenuForChild(view);
                return;
            }
            if (!(parent instanceof View)) {
                break;
            }
            view = (View) parent;
        }
        view.performLongClick();
    }

    private int id(String name) {
        // Resolves an id name in the app's package. The result 0 means there is no such id, which
        // within treats as a text search.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the launcher activity, or the registered activity that -Dactivity names. */
    private void launch() throws Exception {
        String name = System.getProperty("activity");
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent;
        if (name == null) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app);
            // Takes the first activity that the package manager resolves for MAIN and LAUNCHER in
            // this package. An app without one makes get(0) throw.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            intent = registered(name);
        }
        // Opened without a result request, then followed, so that a first screen that opens
        // another screen or finishes at once is handled before any step.
        open(new IntentForResult(intent, -1));
        follow();
    }

    /** An intent for the registered activity of this name (such as activities.NotesActivity), as the host starts it. */
    private static Intent registered(String name) throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Names are completed with the package: for package p, both .A and A become p.A, and a
        // name that already starts with p is kept.
        Intent intent = new Intent().setClassName(app, name.startsWith(app) ? name : app + (name.startsWith(".") ? "" : ".") + name);
        // The lookup only checks registration: the package manager throws NameNotFoundException
        // for a class not in the manifest, before any screen is built.
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private void open(IntentForResult request) throws Exception {
        // The activity class comes from the intent's component. Robolectric's setup runs it
        // through create, start and resume to visible before it is pushed. The intent is passed
        // through delivered first, and the request is pushed onto intents right after, keeping the
        // two deques paired.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
        screens.push(Robolectric.buildActivity(type, delivered(request.intent)).setup());
        intents.push(request);
    }

    /** Waits until the app's background work and the main looper are done, then follows screens opened or closed. */
    private void follow() throws Exception {
        // Each pass handles one start or one finish, so a chain such as a screen that opens
        // another and then finishes is followed one event at a time. The loop ends when a pass
        // finds nothing started and the top screen is not finishing, or when the last screen
        // closes.
        while (true) {
            // Time passes in small steps, so that the screens are laid out and drawn as they change.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // running counts background work in flight. Both it and the looper must be at rest
                // before the checks below.
                return running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            });
            Activity current = current();
            // Taking the next started activity consumes it, so each start is handled once. It also
            // carries the request code that started it.
            IntentForResult request = shadowOf(current).getNextStartedActivityForResult();
            Intent started = request == null ? null : request.intent;
            ComponentName component = started == null ? null : started.getComponent();
            // A permission request is only reported; nothing is delivered back to the screen.
            if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                System.out.println("[asks for permissions; left unanswered]");
            } else if (started != null && (component == null || !component.getPackageName().equals(current.getPackageName()))) {
                outsideCaller = current;
                outsideRequest = started;
                System.out.println("[asks another app] " + started.getAction() + " " + started.getType() + " (answer with pick:FILE)");
            } else if (started != null) {
                // The screen being left is printed before the new one covers it.
                print(current);
                String name = component.getClassName();
                // anyMatch compares class names, so any open instance of the started class
                // triggers the clear.
                if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && screens.stream().anyMatch(s -> s.get().getClass().getName().equals(name))) {
                    // CLEAR_TOP: the screens above the started one's instance close, and (the app's are standard, with no
                    // SINGLE_TOP) that instance too, which the new one takes the place of.
                    boolean last;
                    // Pops from the top down to the newest instance of that class, including it.
                    // For example, in the stack Home, List, Detail, with Detail starting List,
                    // both Detail and List close, leaving Home under the new List.
                    do {
                        last = current().getClass().getName().equals(name);
                        screens.pop().pause().stop().destroy();
                        intents.pop();
                    } while (!last);
                    // The replacement is recorded with request code -1, so it hands no result to
                    // the screen below it.
                    request = new IntentForResult(started, -1);
                }
                open(request);
            } else if (current.isFinishing()) {
                // A finishing screen is printed only when another screen will be uncovered. For
                // the last screen, the closing message is printed instead.
                if (screens.size() > 1) {
                    print(current);
                }
                screens.pop().pause().stop().destroy();
                // The popped request says whether the uncovered screen gets a result, and for
                // which request.
                IntentForResult by = intents.pop();
                if (screens.isEmpty()) {
                    System.out.println("[the app has closed; restart starts it again]");
                    return;
                }
                // A screen opened with startActivity hands nothing back.
                if (by.requestCode >= 0) {
                    // The uncovered screen receives the finished activity's result code and result
                    // intent, matched by the intent that started it.
                    shadowOf(current()).receiveResult(by.intent, shadowOf(current).getResultCode(), delivered(shadowOf(current).getResultIntent()));
                }
            } else {
                return;
            }
        }
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(texts(activity.getWindow().getDecorView()));
    }

    private void printDialogAndToasts() {
        // Checked first because current(), through shownDialog, throws once the app has closed.
        Dialog dialog = screens.isEmpty() ? null : shownDialog();
        if (dialog != null && dialog != printedDialog) {
            printedDialog = dialog;
            System.out.println("-- dialog --");
            System.out.print(texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void show() throws Exception {
        // An app that has already closed writes no file.
        if (screens.isEmpty()) {
            System.out.println("no screen saved: the app has closed");
            return;
        }
        Activity activity = current();
        print(activity);
        // Cleared so that a final dialog is printed again, even when it was already printed after
        // the last step.
        printedDialog = null;
        printDialogAndToasts();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A dialog has its own window outside the
        // activity's view tree, so it is drawn separately on top.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog: a 300 by 200 dialog on a 400 by 800 screen is shifted by (50,
            // 300).
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // FileOutputStream does not create missing folders, so the target folder must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + System.getProperty("screen", "target/screen.png"));
    }
}
