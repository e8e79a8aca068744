/*
 * Boots MainActivity under Robolectric, takes the React context its application's host built, and
 * acts as the JavaScript side. It names each package's modules and view managers, then calls
 * modules as the bridge would and prints every callback, promise result and JavaScript-bound call.
 * It then mounts RNPdfPage and RNPdfReader in a FrameLayout, sets their props, waits for
 * rendering, taps pages and sends a command. Order matters: setup must run first so the context
 * exists. The one PDF is shared by the module calls and both views. Each consent call starts an
 * activity that consentScreen must pick up before the next call.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import de.tortano.epaper.android.uni.AppApiLevelModule;
import de.tortano.epaper.android.uni.ConsentManager;
import de.tortano.epaper.android.uni.ConsentManagerActivity;
import de.tortano.epaper.android.uni.MainActivity;
import de.tortano.epaper.android.uni.PdfUtils;

import io.swan.rnbrowser.RNSwanBrowserModule;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does the JavaScript side's part for the React Native app: takes the packages from MainApplication's
 * host, creates the modules and view managers with a React context, and calls them as JavaScript
 * would, printing what comes back. Run: mvn -q test -Dtest=ReactExample [-Dpdf=file.pdf]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReactExample {
    /**
     * One Promise shared by every promise-taking call below; it prints the resolved value, or the
     * reject code and exception, so each outcome appears under the heading printed just before the
     * call.
     */
    private final Promise print = new Promise() {
        @Override public void resolve(Object value) { System.out.println("   resolved " + value); }
        @Override public void reject(String code, Throwable e) { System.out.println("   rejected " + code + ": " + e); }
    };

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instance = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        // getCurrentReactContext answers null while no context has been created, so this run
        // relies on setup having created it; otherwise the next line throws.
        ReactApplicationContext context = (ReactApplicationContext) instance.getCurrentReactContext();
        // Calls that reach the handler's proxy are printed as "JS <-" lines with their interface,
        // method and arguments, and answer null.
        context.setJavaScriptHandler((proxy, method, args) -> {
            System.out.println("JS <- " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + Arrays.toString(args));
            return null;
        });
        // The modules and managers made here are fresh instances used only for their names; the
        // calls below go through context.getNativeModule and getOrCreateViewManagers instead.
        for (var reactPackage : instance.getPackages()) {
            System.out.print("package " + reactPackage.getClass().getSimpleName() + ":");
            for (NativeModule module : reactPackage.createNativeModules(context)) System.out.print(" module " + module.getName());
            for (ViewManager<?> manager : reactPackage.createViewManagers(context)) System.out.print(" view " + manager.getName());
            System.out.println();
        }

        System.out.println("AppApiLevel.getApiLevel()");
        context.getNativeModule(AppApiLevelModule.class).getApiLevel(args -> System.out.println("   callback " + Arrays.toString(args)));

        String given = System.getProperty("pdf", "");
        // Without -Dpdf, six pages are written: indices 0 to 2, 4 and 5 have PAGE size and index 3
        // is a SPREAD, so the reader meets one double-width page among normal ones.
        File pdf = given.isEmpty() ? TestPdfs.write(new File("target/example/example.pdf"), TestPdfs.PAGE, TestPdfs.PAGE,
                TestPdfs.PAGE, TestPdfs.SPREAD, TestPdfs.PAGE, TestPdfs.PAGE) : new File(given);
        System.out.println("PdfUtils.getPageCount(" + pdf + ")");
        context.getNativeModule(PdfUtils.class).getPageCount(pdf.getPath(), print);
        System.out.println("PdfUtils.getPageCount(missing.pdf)");
        context.getNativeModule(PdfUtils.class).getPageCount("missing.pdf", print);

        System.out.println("RNSwanBrowser.open(https://example.com/terms)");
        context.getNativeModule(RNSwanBrowserModule.class).open("https://example.com/terms", JavaOnlyMap.of(), print);
        // getNextStartedActivity takes the intent off the shadow's queue, so what open started is
        // printed here and never reaches consentScreen.
        System.out.println("   started " + shadowOf(activity).getNextStartedActivity());

        ConsentManager consent = context.getNativeModule(ConsentManager.class);
        System.out.println("ConsentManager.startConsent({accountId: 22, propertyId: 4711, propertyName: epaper.example, privacyManagerId: 123})");
        consent.startConsent(JavaOnlyMap.of("accountId", 22, "propertyId", 4711, "propertyName", "epaper.example", "privacyManagerId", "123"));
        // Each consentScreen consumes the activity started by the call just before it; if that
        // call started none, intent is null and intent.getExtras() throws.
        consentScreen(activity, "accept_all_btn");
        System.out.println("ConsentManager.openPrivacyManager()");
        consent.openPrivacyManager();
        consentScreen(activity, "reject_all_btn");
        System.out.println("ConsentManager.startConsent({propertyId: 4711})");
        try {
            consent.startConsent(JavaOnlyMap.of("propertyId", 4711));
        } catch (RuntimeException e) {
            System.out.println("   threw " + e);
        }

        ThemedReactContext themed = new ThemedReactContext(context, activity);
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        @SuppressWarnings("unchecked")
        ViewManager<ImageView> page = (ViewManager<ImageView>) manager(instance, context, "RNPdfPage");
        ImageView pageView = page.createView(11, themed);
        screen.addView(pageView, 100, 140);
        System.out.println("<RNPdfPage path=file://" + pdf + " page={2} />");
        page.updateProperties(pageView, JavaOnlyMap.of("path", "file://" + pdf.getAbsolutePath(), "page", 2));
        Launcher.idleUntil(() -> pageView.getDrawable() != null);
        Bitmap thumbnail = ((BitmapDrawable) pageView.getDrawable()).getBitmap();
        // The mask drops alpha and leaves #rrggbb; for page index 2, TestPdfs fills red 80, green
        // 80, blue 160, which would print #5050a0, while other pages differ in red.
        System.out.printf("   shows a %dx%d bitmap, centre colour #%06x%n", thumbnail.getWidth(), thumbnail.getHeight(),
                thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2) & 0xffffff);
        screen.removeView(pageView);

        @SuppressWarnings("unchecked")
        ViewManager<View> reader = (ViewManager<View>) manager(instance, context, "RNPdfReader");
        View readerView = reader.createView(12, themed);
        screen.addView(readerView);
        System.out.println("<RNPdfReader path=file://" + pdf + " isDoublePageView={false} adPlacements=[{adUnitId: /1234/reader, readerPageIndex: 2}, {readerPageIndex: 4}] />");
        reader.updateProperties(readerView, JavaOnlyMap.of("path", "file://" + pdf.getAbsolutePath(), "isDoublePageView", false,
                "adPlacements", JavaOnlyArray.of(JavaOnlyMap.of("adUnitId", "/1234/reader", "readerPageIndex", 2), JavaOnlyMap.of("readerPageIndex", 4))));
        RecyclerView pages = waitForPages(readerView);
        System.out.println("   " + pages.getAdapter().getItemCount() + " positions");
        // Page points count from the top: LINK spans x 100 to 300 and, from the top of a
        // 1133-point page, y 933 to 1033, so (110, 1023) lies 10 points inside its lower-left
        // corner, while (10, 10) on the next line lies outside the link.
        tap(pages, TestPdfs.LINK[0] + 10, TestPdfs.PAGE[1] - TestPdfs.LINK[1] - 10);
        tap(pages, 10, 10);
        System.out.println("UIManager.dispatchViewManagerCommand(goToPdfPageIndex, [4])");
        // Sends the command by its string name, with the page index as its only argument, as
        // UIManager.dispatchViewManagerCommand would pass it.
        reader.receiveCommand(readerView, "goToPdfPageIndex", JavaOnlyArray.of(4));
        Launcher.idle();
        System.out.println("<RNPdfReader isDoublePageView={true} />");
        reader.updateProperties(readerView, JavaOnlyMap.of("isDoublePageView", true));
        Launcher.idle();
        System.out.println("   " + pages.getAdapter().getItemCount() + " positions");
    }

    /**
     * findFirst().get() throws NoSuchElementException when none of the instance's managers has
     * that name.
     */
    private static ViewManager<?> manager(ReactInstanceManager instance, ReactApplicationContext context, String name) {
        return instance.getOrCreateViewManagers(context).stream().filter(m -> m.getName().equals(name)).findFirst().get();
    }

    private static void consentScreen(Activity activity, String button) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("   started " + intent + " extras " + intent.getExtras());
        Activity screen = Robolectric.buildActivity(ConsentManagerActivity.class, intent).setup().get();
        Launcher.dump(screen.getWindow().getDecorView(), "   ");
        System.out.println("   click " + button);
        Launcher.find(screen, button).performClick();
        System.out.println("   finishing: " + screen.isFinishing());
    }

    private static RecyclerView waitForPages(View readerView) throws InterruptedException {
        // Waits in two stages: first until the reader's first child, taken to be the RecyclerView,
        // has an adapter, then until the first item's image shows a bitmap, so tap has rendered
        // pages to aim at.
        Launcher.idleUntil(() -> ((ViewGroup) readerView).getChildCount() > 0
                && ((RecyclerView) ((ViewGroup) readerView).getChildAt(0)).getAdapter() != null);
        RecyclerView pages = (RecyclerView) ((ViewGroup) readerView).getChildAt(0);
        Launcher.idleUntil(() -> pages.getChildCount() > 0
                && ((BitmapDrawable) ((ImageView) pages.getChildAt(0).findViewById(de.tortano.epaper.android.uni.R.id.image)).getDrawable()).getBitmap() != null);
        return pages;
    }

    /** A tap at page point (x, y), y from the top, on the first visible page. */
    private static void tap(RecyclerView pages, float x, float y) {
        ImageView image = pages.getChildAt(0).findViewById(de.tortano.epaper.android.uni.R.id.image);
        // Maps a page point to image pixels as a fit-centre image is drawn, assuming the first
        // visible page has PAGE's proportions; for a 400 by 400 image, scale is min(400/807,
        // 400/1133) ≈ 0.353, the page is about 285 wide, left ≈ 57.5, top 0, so (110, 1023) lands
        // near (96.3, 361.2).
        float scale = Math.min(image.getWidth() / TestPdfs.PAGE[0], image.getHeight() / TestPdfs.PAGE[1]);
        float left = (image.getWidth() - TestPdfs.PAGE[0] * scale) / 2, top = (image.getHeight() - TestPdfs.PAGE[1] * scale) / 2;
        System.out.println("tap at page point (" + x + ", " + y + ")");
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same spot make one tap.
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + x * scale, top + y * scale, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, left + x * scale, top + y * scale, 0));
        // Advances the main looper's clock by 500 ms, so any work the tap posted with a delay up
        // to that length runs before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
