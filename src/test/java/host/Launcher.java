/*
 * Launches one app screen, or a fragment hosted in an activity, under Robolectric, configured
 * entirely by system properties. launch optionally starts the local backends and builds the
 * activity. It then drains main-looper work and any requested services, prints the view tree and
 * applies the type and click steps. Last, it draws the window and shown dialogs into a PNG. find,
 * click, callPage and the tree walkers are reusable by other tests. They all act through idle on
 * the paused main looper, so they must run on the Robolectric test thread. ApplicationConfig picks
 * the application class before any test starts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts one program screen under Robolectric, as Android would, and shows what it shows. Not matched
 * by Surefire's default includes, so plain `mvn test` skips it. Run:
 *   mvn -q test -Dtest=Launcher -Dactivity=a.b.SomeActivity [-Dapplication=a.b.SomeApp]
 *       [-Ddata=uri] [-Dextras=k=v,...] [-Dfragment=a.b.SomeFragment (over -Dactivity if given)]
 *       [-Dclick=[long:]id|text:label|js:method:arg|arg,... (js: a page's call on the top web view's appInterface)]
 *       [-Dtype=id=text,...] [-Dqualifiers=...] [-Dscreenshot=path.png] [-Dwait=ms] [-Dbackend=off|data dir]
 * A dialog fragment shows as its dialog. Extras (and a fragment's arguments) that read as int or boolean are put as such, a|b|c as a string list,
 * others as strings.
 * -Dwait runs the main looper that long before showing, and after each click (for background work), then runs the
 * services the start asked for and prints the notifications; the P4P backend stand-in
 * (stubs/p4pbackend) serves at 127.0.0.1:8642 unless -Dbackend=off, from -Dbackend=<data dir> if given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Robolectric plugin (META-INF/services): the application class from -Dapplication, else the manifest's. */
    public static class ApplicationConfig implements GlobalConfigProvider {
        /**
         * Called by Robolectric before the run. An empty property leaves the builder unset, so the
         * manifest's application applies. A class that is not an Application makes asSubclass
         * throw ClassCastException.
         */
        @Override
        public Config get() {
            String application = System.getProperty("application", "");
            Config.Builder config = new Config.Builder();
            try {
                if (!application.isEmpty()) config.setApplication(Class.forName(application).asSubclass(Application.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no application class " + application, e);
            }
            return config.build();
        }
    }

    /**
     * The step order matters: qualifiers are set before the activity is built, the looper and
     * services run before the first dump, clicks run after typing, and the screenshot comes last.
     */
    @Test
    public void launch() throws Exception {
        // BackendServer serves on 8642 from the data directory, and a C1Backend serves on 8643. An
        // IOException from either start is only printed, so the screen still launches without
        // them.
        String backend = System.getProperty("backend", p4pbackend.BackendServer.DEFAULT_DATA);
        try {
            if (!backend.equals("off")) p4pbackend.BackendServer.start(8642, new File(backend));
            if (!backend.equals("off")) new standin.c1.C1Backend("app-key", null, 8643).start(); // the connector's (baseapp)
        } catch (java.io.IOException e) {
            System.out.println("== P4P backend stand-in not started: " + e);
        }
        String qualifiers = System.getProperty("qualifiers", "");
        // Set before the activity is built so its resources resolve with these qualifiers.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        String fragmentName = System.getProperty("fragment", "");
        // With only -Dfragment, AppCompatActivity hosts the fragment. An explicit -Dactivity takes
        // precedence and must then be an AppCompatActivity for the cast in show.
        String name = System.getProperty("activity", fragmentName.isEmpty() ? "" : AppCompatActivity.class.getName());
        if (name.isEmpty()) throw new IllegalArgumentException("give -Dactivity=a.b.SomeActivity or -Dfragment=a.b.SomeFragment");

        // The same bundle goes on the intent for an activity, or becomes the fragment's arguments,
        // never both.
        Bundle extras = extras(System.getProperty("extras", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        String data = System.getProperty("data", "");
        // A -Ddata URI turns the start into an ACTION_VIEW intent, as when a link opens the
        // screen.
        if (!data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        if (fragmentName.isEmpty()) intent.putExtras(extras);

        // setup takes the activity through create, start, resume and visible, so its views exist
        // before anything is dumped or clicked.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        if (!fragmentName.isEmpty()) {
            // The fragment class needs an accessible no-argument constructor.
            Fragment fragment = Class.forName(fragmentName).asSubclass(Fragment.class).getDeclaredConstructor().newInstance();
            fragment.setArguments(extras);
            show((AppCompatActivity) activity, fragment);
        }
        // idle runs what is due now, and waitMainLooper keeps idling for -Dwait ms so work that
        // background threads post later also runs.
        idle();
        waitMainLooper();
        // Services the start asked for run too (Robolectric does not start them), then their notifications show.
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("== service " + s.getComponent().getClassName());
            // Each recorded service is built with its intent, created and given one start command
            // (flags 0, start id 1). The looper runs again because the service may post work or
            // start further services, and the loop repeats until none is left.
            Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(android.app.Service.class), s)
                    .create().startCommand(0, 1);
            waitMainLooper();
        }
        // Prints each notification's title and progress. A notification without progress extras
        // prints 0/0.
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("== notification \"" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\" progress "
                    + n.extras.getInt(android.app.Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
        }
        System.out.println("== " + (fragmentName.isEmpty() ? name : fragmentName) + " started in "
                + RuntimeEnvironment.getApplication().getClass().getName() + ", qualifiers " + RuntimeEnvironment.getQualifiers());
        dumpScreen(activity);

        // Each step splits on the first '=', so the text itself may contain '='. The target must
        // be a TextView, and a step with no '=' throws.
        for (String step : System.getProperty("type", "").split(",")) {
            if (step.isEmpty()) continue;
            String[] idAndText = step.split("=", 2);
            ((TextView) find(activity, idAndText[0])).setText(idAndText[1]);
            System.out.println("== type " + step);
        }
        // Every click is followed by the wait and a fresh dump, so the output shows the screen
        // after each step.
        for (String idName : System.getProperty("click", "").split(",")) {
            if (idName.isEmpty()) continue;
            System.out.println("== click " + idName + ": " + click(activity, idName));
            waitMainLooper();
            dumpScreen(activity);
        }
        // Only the first activity recorded as started is printed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== started " + next + (next.getExtras() != null ? " extras " + next.getExtras() : ""));
        if (activity.isFinishing()) System.out.println("== finishing");

        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) avoids a zero-sized bitmap, which createBitmap rejects, when the decor
        // view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs still showing are drawn on the same canvas over the activity, each from the
        // canvas origin.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.getWindow().getDecorView().draw(canvas);
        }
        // The default path is target/screenshots/ plus the simple class name of the fragment or
        // activity and .png. Making the path absolute first keeps getParentFile non-null, so
        // mkdirs works even for a bare file name.
        File png = new File(System.getProperty("screenshot",
                "target/screenshots/" + Class.forName(fragmentName.isEmpty() ? name : fragmentName).getSimpleName() + ".png"))
                .getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Hosts the fragment in the activity's content (in place of the one there), a dialog fragment as its dialog. */
    public static void show(AppCompatActivity activity, Fragment fragment) {
        // showNow and commitNow both run synchronously, so the fragment's views exist as soon as
        // this returns.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).showNow(activity.getSupportFragmentManager(), fragment.getClass().getName());
        } else {
            activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        }
    }

    /** Clicks the view that find gives, or where its own click does nothing its nearest clickable parent ("long:" before it: a long click; a list's item: the list's item click), then idles. */
    public static boolean click(Activity activity, String idName) {
        // A js: step skips view lookup and calls the page bridge.
        if (idName.startsWith("js:")) return callPage(activity, idName.substring(3));
        boolean longClick = idName.startsWith("long:");
        View view = find(activity, longClick ? idName.substring(5) : idName);
        // A direct child of an AbsListView gets the list's item click at its own position, with
        // item id 0, instead of its own click.
        android.widget.AbsListView list = view.getParent() instanceof android.widget.AbsListView ? (android.widget.AbsListView) view.getParent() : null;
        boolean clicked = longClick ? view.performLongClick()
                : list != null ? list.performItemClick(view, list.getPositionForView(view), 0) : view.performClick();
        // Only a plain click that reported nothing handled climbs the tree. It clicks the first
        // clickable ancestor and stops there, whatever that click returns.
        while (!clicked && list == null && !longClick && view.getParent() instanceof View) { // e.g. a RecyclerView row
            view = (View) view.getParent();
            if (view.isClickable()) {
                clicked = view.performClick();
                break;
            }
        }
        idle();
        return clicked;
    }

    /** "method:arg|arg": a page's call on "appInterface" of the web view shown on top (an argument "true"/"false" as a boolean where the method takes one). */
    static boolean callPage(Activity activity, String call) {
        String[] nameAndArgs = call.split(":", 2);
        // The limit of -1 keeps empty trailing arguments, so m:a| passes two strings, the second
        // empty. A step with no ':' passes no arguments.
        String[] args = nameAndArgs.length > 1 ? nameAndArgs[1].split("\\|", -1) : new String[0];
        Object bridge = shadowOf(topWebView(activity.getWindow().getDecorView())).getJavascriptInterface("appInterface");
        for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
            // The first public method with a matching name and parameter count wins. It returns
            // false when none matches.
            if (!method.getName().equals(nameAndArgs[0]) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            // Only boolean parameters are converted, so true or false becomes Boolean. Every other
            // parameter receives the raw string.
            for (int i = 0; i < args.length; i++) values[i] = method.getParameterTypes()[i] == boolean.class ? Boolean.valueOf(args[i]) : args[i];
            try {
                method.invoke(bridge, values);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            idle();
            return true;
        }
        return false;
    }

    /** The last shown web view in drawing order (the one on top), or null. */
    static android.webkit.WebView topWebView(View v) {
        // A view that is not shown hides its subtree. A later child's match replaces an earlier
        // one, and any match inside v replaces v itself, so the last one in drawing order wins.
        if (!v.isShown()) return null;
        android.webkit.WebView top = v instanceof android.webkit.WebView ? (android.webkit.WebView) v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView found = topWebView(((ViewGroup) v).getChildAt(i));
            if (found != null) top = found;
        }
        return top;
    }

    static Bundle extras(String spec) {
        Bundle bundle = new Bundle();
        for (String pair : spec.split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            // A '|' wins first, so 1|2 becomes the string list of 1 and 2. Up to nine digits with
            // an optional minus becomes an int, always below 2,147,483,647: n=42 gives int 42,
            // while n=1234567890 stays a string. Exact true or false becomes a boolean; anything
            // else is a string.
            if (kv[1].contains("|")) bundle.putStringArrayList(kv[0], new java.util.ArrayList<>(java.util.Arrays.asList(kv[1].split("\\|"))));
            else if (kv[1].matches("-?\\d{1,9}")) bundle.putInt(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].equals("true") || kv[1].equals("false")) bundle.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            else bundle.putString(kv[0], kv[1]);
        }
        return bundle;
    }

    static void waitMainLooper() throws InterruptedException {
        // With the default wait of 0, the loop body never runs. Otherwise it idles every 20 ms
        // until the time is up, giving other threads room to post to the main looper in between.
        for (long end = System.currentTimeMillis() + Long.getLong("wait", 0); System.currentTimeMillis() < end; Thread.sleep(20)) idle();
    }

    public static void idle() {
        // Runs every task due now on the paused main looper, including tasks they post in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads may post to it). */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle. The method throws AssertionError once 20 s
        // have passed, and sleeps 10 ms between rounds.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** A view of the activity or of the dialog on top, by id name (a shown one first), or "text:label" by its text. */
    public static View find(Activity activity, String idName) {
        // A showing top dialog is searched before the activity. The result is the first TextView,
        // depth-first, whose whole text equals the label.
        if (idName.startsWith("text:")) {
            Dialog dialog = topDialog();
            View view = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), idName.substring(5)) : null;
            if (view == null) view = withText(activity.getWindow().getDecorView(), idName.substring(5));
            if (view == null) throw new IllegalArgumentException("no view with " + idName);
            return view;
        }
        // The name is looked up as an app id first, then as an android id. trim lets steps carry
        // spaces after commas.
        int id = activity.getResources().getIdentifier(idName.trim(), "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(idName.trim(), "id", "android"); // e.g. a dialog's button1
        Dialog dialog = topDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        // An id of 0 means neither package has the name, so the activity is not searched and the
        // exception below follows.
        if (view == null && id != 0) view = activity.findViewById(id);
        if (view != null && !view.isShown() && shownWithId(activity.getWindow().getDecorView(), id) != null) {
            view = shownWithId(activity.getWindow().getDecorView(), id); // e.g. a panel's close button over a hidden drawer's
        }
        if (view == null) throw new IllegalArgumentException("no view with id " + idName);
        return view;
    }

    static View shownWithId(View v, int id) {
        // A view that is not VISIBLE excludes its whole subtree. The first match in depth-first
        // order is returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownWithId(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    static View withText(View v, String text) {
        // Matches the exact full text of any TextView, including buttons, which are TextView
        // subclasses.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The last shown dialog that is still showing (a progress dialog shown and dismissed later does not hide it). */
    static Dialog topDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog to the oldest, skipping dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static void dumpScreen(Activity activity) {
        // The activity tree prints first, then each still-showing dialog in show order, with the
        // one topDialog returns marked as on top.
        dump(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println(dialog == topDialog() ? "== dialog on top:" : "== dialog:");
            dump(dialog.getWindow().getDecorView(), "");
        }
    }

    public static void dump(View v, String indent) {
        // A view that is not VISIBLE is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                // An id with no resource entry, such as a generated one, prints as its number
                // instead.
                line.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" id=").append(v.getId());
            }
        }
        if (v instanceof TextView) line.append(" text=\"").append(((TextView) v).getText()).append('"');
        if (v instanceof android.webkit.WebView) line.append(" url=").append(((android.webkit.WebView) v).getUrl());
        if (v instanceof android.widget.CompoundButton) line.append(" checked=").append(((android.widget.CompoundButton) v).isChecked());
        // Bounds print as left,top relative to the parent, then width x height. Children are
        // indented two more spaces per level.
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
