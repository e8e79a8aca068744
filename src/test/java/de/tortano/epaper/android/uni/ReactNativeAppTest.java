/*
 * Starts MainActivity under Robolectric with native graphics, takes the React instance manager and
 * its context, and swaps the JavaScript handler for one that records each call into js. The tests
 * then call native modules and view managers directly and check what was emitted to js, what was
 * resolved or rejected into promised, and which intents the activity started. The consent,
 * browser, PDF page and PDF reader parts each build their own input, such as PDFs written by
 * TestPdfs into a temporary folder or consent options, and check what comes out.
 */
package de.tortano.epaper.android.uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import host.Launcher;
import host.TestPdfs;

import io.swan.rnbrowser.RNSwanBrowserModule;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReactNativeAppTest {
    /**
     * Holds the generated PDFs; the folder is deleted after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private Activity activity;
    private ReactInstanceManager instance;
    private ReactApplicationContext context;
    /** What reached JavaScript: module.method[args]. */
    private final List<String> js = new ArrayList<>();
    /**
     * Resolved values and rejection codes go into one list in the order they arrive, so a test
     * compares the whole sequence; the rejection's throwable is dropped.
     */
    private final List<Object> promised = new ArrayList<>();
    private final Promise promise = new Promise() {
        @Override public void resolve(Object value) { promised.add(value); }
        @Override public void reject(String code, Throwable throwable) { promised.add(code); }
    };

    @Before
    public void startApp() {
        // setup runs create, start and resume, so the React context exists before the next lines
        // read it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        instance = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        context = (ReactApplicationContext) instance.getCurrentReactContext();
        // Every call made on the JavaScript side is recorded as its method name plus its
        // arguments, for example "receiveEvent[12, onPageChange, {pdfPageIndex=0}]".
        context.setJavaScriptHandler((proxy, method, args) -> js.add(method.getName() + Arrays.toString(args)));
    }

    @Test
    public void appStartShowsSplashAndRegistersTheModules() {
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof RelativeLayout);
        assertNotNull(context.getNativeModule(ConsentManager.class));
        // The two view managers are the ones that manager() looks up below: RNPdfPage and
        // RNPdfReader.
        assertEquals(2, instance.getOrCreateViewManagers(context).size());
        // A VIEW intent is delivered to the running activity, followed by a pause and a resume;
        // the activity must end up RESUMED again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/push"))).pause().resume();
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
    }

    @Test
    public void apiLevelIsTheTargetSdk() {
        // The module answers through a callback whose first argument is the API level.
        context.getNativeModule(AppApiLevelModule.class).getApiLevel(args -> promised.add(args[0]));
        assertEquals(List.of(34), promised);
    }

    @Test
    public void pageCountResolvesOrRejects() throws Exception {
        // Two PAGE and one SPREAD make three pages. The missing file takes the reject path, so
        // promised holds 3 followed by the rejection code.
        File pdf = TestPdfs.write(temp.newFile("three.pdf"), TestPdfs.PAGE, TestPdfs.PAGE, TestPdfs.SPREAD);
        context.getNativeModule(PdfUtils.class).getPageCount(pdf.getPath(), promise);
        context.getNativeModule(PdfUtils.class).getPageCount(new File(temp.getRoot(), "missing.pdf").getPath(), promise);
        assertEquals(List.of(3, "Error getting page count"), promised);
    }

    @Test
    public void consentChoiceReachesJavaScriptOnceAndPrivacyManagerReopens() {
        ConsentManager consent = context.getNativeModule(ConsentManager.class);
        JavaOnlyMap options = JavaOnlyMap.of("accountId", 22, "propertyId", 4711, "propertyName", "epaper.example", "privacyManagerId", "123");
        // The intent of the first start is taken and left unanswered; only the screen of the
        // second start is clicked, and js must hold just one event.
        consent.startConsent(options);
        shadowOf(activity).getNextStartedActivity();
        consent.startConsent(options);
        Activity screen = consentScreen("accept_all_btn");
        assertTrue(screen.isFinishing());
        assertEquals(1, js.size());
        assertTrue(js.get(0), js.get(0).matches("emit\\[ConsentEvent, \\{.*\"acceptedCategories\":\\[\"1\",.*\"10\"]}]"));

        // The privacy manager is started with the accountId and privacyManagerId passed earlier to
        // startConsent. peek leaves the intent queued, so consentScreen can still take it.
        consent.openPrivacyManager();
        assertEquals(22, shadowOf(activity).peekNextStartedActivity().getIntExtra("accountId", 0));
        assertEquals("123", shadowOf(activity).peekNextStartedActivity().getStringExtra("privacyManagerId"));
        consentScreen("reject_all_btn");
        assertTrue(js.get(1), js.get(1).endsWith("\"acceptedCategories\":[]}]"));
    }

    @Test
    public void consentWithoutAccountIdFails() {
        ConsentManager consent = context.getNativeModule(ConsentManager.class);
        // With no accountId in the options, startConsent throws before starting any activity.
        assertThrows(NullPointerException.class, () -> consent.startConsent(JavaOnlyMap.of("propertyId", 4711)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds the consent screen from the next started intent and clicks the view that
     * Launcher.find returns for the button name.
     */
    private Activity consentScreen(String button) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(ConsentManagerActivity.class, intent).setup().get();
        Launcher.find(screen, button).performClick();
        return screen;
    }

    @Test
    public void browserOpensTheUrlInACustomTab() {
        // Empty options. The SESSION extra from the Custom Tabs protocol marks the VIEW intent as
        // a custom tab.
        context.getNativeModule(RNSwanBrowserModule.class).open("https://example.com/terms", JavaOnlyMap.of(), promise);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/terms"), intent.getData());
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> ViewManager<T> manager(String name) {
        // get() throws NoSuchElementException if no manager has that name; the cast is unchecked.
        return (ViewManager<T>) instance.getOrCreateViewManagers(context).stream().filter(m -> m.getName().equals(name)).findFirst().get();
    }

    @Test
    public void pdfPageShowsTheGivenPage() throws Exception {
        File pdf = TestPdfs.write(temp.newFile("doc.pdf"), TestPdfs.PAGE, TestPdfs.PAGE);
        ViewManager<ImageView> pages = manager("RNPdfPage");
        ImageView view = pages.createView(11, new ThemedReactContext(context, activity));
        // Rendering is asynchronous, so the drawable appears only after idling.
        pages.updateProperties(view, JavaOnlyMap.of("path", Uri.fromFile(pdf).toString(), "page", 2));
        Launcher.idleUntil(() -> view.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(320, bitmap.getHeight());
        // getPixel returns ARGB, so shifting right by 16 bits and masking with 0xff yields the red
        // channel.
        assertEquals(TestPdfs.red(1), (bitmap.getPixel(100, 100) >> 16) & 0xff);
    }

    @Test
    public void pdfReaderLaysOutPagesAndAdsAndReportsPagesAndTaps() throws Exception {
        File pdf = TestPdfs.write(temp.newFile("doc.pdf"), TestPdfs.PAGE, TestPdfs.PAGE, TestPdfs.PAGE, TestPdfs.SPREAD,
                TestPdfs.PAGE, TestPdfs.PAGE);
        ViewManager<View> reader = manager("RNPdfReader");
        View root = reader.createView(12, new ThemedReactContext(context, activity));
        // The reader becomes the activity's content inside a FrameLayout so it gets laid out with
        // a real size.
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(root);
        activity.setContentView(screen);
        // Two ad placements are given; in the layout only the one with an adUnitId becomes an ad.
        // That gives six PDF pages plus one ad: [0, 1, -1, 2, 3, 4, 5].
        reader.updateProperties(root, JavaOnlyMap.of("path", Uri.fromFile(pdf).toString(), "isDoublePageView", false,
                "adPlacements", JavaOnlyArray.of(JavaOnlyMap.of("adUnitId", "/1234/reader", "readerPageIndex", 2), JavaOnlyMap.of("readerPageIndex", 4))));
        // First wait for the RecyclerView and its adapter, then for the first visible page's
        // bitmap.
        Launcher.idleUntil(() -> ((ViewGroup) root).getChildCount() > 0 && ((RecyclerView) ((ViewGroup) root).getChildAt(0)).getAdapter() != null);
        RecyclerView recycler = (RecyclerView) ((ViewGroup) root).getChildAt(0);
        Launcher.idleUntil(() -> recycler.getChildCount() > 0 && ((BitmapDrawable) page(recycler).getDrawable()).getBitmap() != null);
        assertEquals(List.of(0, 1, -1, 2, 3, 4, 5), positions(recycler));
        assertEquals("receiveEvent[12, onPageChange, {pdfPageIndex=0}]", js.get(0));

        // tap takes y counted from the top, so the link's y is mirrored against the page height;
        // the x of 110.0 in the event shows that the point was mapped back to page coordinates.
        tap(recycler, TestPdfs.LINK[0] + 10, TestPdfs.PAGE[1] - TestPdfs.LINK[1] - 10);
        assertTrue(js.get(1), js.get(1).startsWith("receiveEvent[12, onLinkTap, {pdfPageIndex=0, position={x=110.0"));
        assertTrue(js.get(1), js.get(1).endsWith("url=https://example.com/page1}]"));
        // A point outside the link counts as a plain single tap.
        tap(recycler, 10, 10);
        assertTrue(js.get(2), js.get(2).startsWith("receiveEvent[12, onSingleTap, {pdfPageIndex=0"));

        // The command moves to page index 4, which is reported as the fourth JavaScript event.
        reader.receiveCommand(root, "goToPdfPageIndex", JavaOnlyArray.of(4));
        Launcher.idle();
        assertEquals("receiveEvent[12, onPageChange, {pdfPageIndex=4}]", js.get(3));
        // Only isDoublePageView changes; path and ads are kept. Index 2 no longer starts a reader
        // page, so it now shares one with another page, while the ad stays.
        reader.updateProperties(root, JavaOnlyMap.of("isDoublePageView", true));
        assertEquals(List.of(0, 1, -1, 3, 4, 5), positions(recycler));
    }

    private static ImageView page(RecyclerView recycler) {
        return recycler.getChildAt(0).findViewById(R.id.image);
    }

    /** The first PDF page index of each position, -1 for an ad. */
    private static List<Integer> positions(RecyclerView recycler) {
        List<Integer> positions = new ArrayList<>();
        for (ReaderPage page : ((de.tortano.pdfrenderer.PdfPagesAdapter) recycler.getAdapter()).getReaderPages()) {
            positions.add(page.getAdUnitView() != null ? -1 : page.getPdfPageIndices().get(0));
        }
        return positions;
    }

    /** A tap at page point (x, y), y from the top, on the first visible page. */
    private static void tap(RecyclerView recycler, float x, float y) {
        ImageView image = page(recycler);
        // The page is fitted into the view and centred. With a view 600 wide and 900 tall and a
        // page 300 by 400, scale = min(2, 2.25) = 2, the margins are 0 and 50, and page point (10,
        // 10) becomes view point (20, 70).
        float scale = Math.min(image.getWidth() / TestPdfs.PAGE[0], image.getHeight() / TestPdfs.PAGE[1]);
        float left = (image.getWidth() - TestPdfs.PAGE[0] * scale) / 2 + x * scale;
        float top = (image.getHeight() - TestPdfs.PAGE[1] * scale) / 2 + y * scale;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make one tap.
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, top, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, left, top, 0));
        // Moves the main looper's clock forward by 500 ms so that delayed tap handling posted on
        // it runs before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
