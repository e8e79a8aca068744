/*
 * Exercises several UI helpers under Robolectric. Each test gets a fresh activity from host() and
 * drains the main looper after every step that posts work, such as fragment commits, broadcasts
 * and dialog clicks, so the state is settled before the assertions read it. The gallery test
 * passes four parallel string lists as fragment arguments and inspects the first ViewPager page.
 * The network test clears NetworkMonitor's static fields before init. The two view tests feed
 * attributes through built AttributeSets. The prompt test reads the two preference keys that the
 * dialog's buttons write.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.uilib.NotificationSettingsDialogFragment;
import com.obnomex.uilib.dimenscaled.DSTextView;
import com.obnomex.util.gallery.GalleryFragment;
import com.obnomex.util.gui.CustomFontTextView;

import de.tortano.epaper.android.uni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: picture gallery, network monitor, custom-font and dimension-scaled views, notification prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class UtilUiLibTest {

    /**
     * Each call builds and runs a new AppCompatActivity through its setup lifecycle, so no test
     * shares a host, a fragment manager or dialogs with another.
     */
    private static AppCompatActivity host() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void galleryPagesShowPictureNumberCreditAndHtmlCaption() throws Exception {
        // The path is resolved against the working directory, so the picture must exist relative
        // to where the tests run.
        File picture = new File("stubs/p4pbackend/data/issues/1001/g1.png").getAbsoluteFile();
        Bundle args = new Bundle();
        args.putStringArrayList("galleryFileUriList", new ArrayList<>(Arrays.asList(picture.getPath(), "file://" + picture)));
        args.putStringArrayList("galleryItemNumberList", new ArrayList<>(Arrays.asList("1/2", "2/2")));
        args.putStringArrayList("galleryCreditList", new ArrayList<>(Arrays.asList("Photo: A. Hansen", "Photo: B. Berg")));
        // The four lists line up by index: the first page must show entry 0 of each list.
        args.putStringArrayList("galleryDescriptionList", new ArrayList<>(Arrays.asList("<b>Market</b> square", "Harbour")));
        GalleryFragment gallery = new GalleryFragment();
        gallery.setArguments(args);
        AppCompatActivity activity = host();
        // commitNow attaches the fragment synchronously, so getView() below is non-null; the idle
        // that follows runs anything the fragment posted while creating its pages.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = gallery.getView().findViewById(R.id.galleryViewPager);
        // Two entries in each list give an adapter count of 2.
        assertEquals(2, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertEquals("1/2", ((TextView) page.findViewById(R.id.galleryInfoNumber)).getText().toString());
        assertEquals("Photo: A. Hansen", ((TextView) page.findViewById(R.id.galleryInfoCredit)).getText().toString());
        // The bold tags are missing from the shown text, so the description is rendered as HTML
        // rather than displayed raw.
        assertEquals("Market square", ((TextView) page.findViewById(R.id.galleryInfoDescription)).getText().toString());
        // A non-null drawable shows that the picture file was actually decoded, not just that the
        // page exists.
        assertTrue(((android.widget.ImageView) page.findViewById(R.id.galleryPagePictureView)).getDrawable() != null);
    }

    @Test
    public void networkMonitorPostsTheNetworkTypeOnAChange() throws Exception {
        // The monitor keeps the first application it is given; this test's app is a new one.
        for (String field : new String[]{"appContext", "instance"}) {
            // getDeclaredField throws NoSuchFieldException if either field name changes, so the
            // reset fails loudly instead of being skipped.
            java.lang.reflect.Field f = NetworkMonitor.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // init runs only after both fields are null, so it binds to this test's application.
        NetworkMonitor.init(App.get());
        List<Object> posted = new ArrayList<>();
        EventBus.subscribe("evNetworkMonitorStatusUpdate", (name, payload) -> posted.add(payload));
        // The broadcast is delivered on the main looper, so the idle on the next line is what
        // makes the monitor react.
        App.get().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(NetworkMonitor.getInstance().currentNetworkType()), posted);
        // A payload other than NONE shows that the test environment reports a connection.
        assertNotEquals(NetworkMonitor.NetworkType.NONE, posted.get(0));
    }

    @Test
    public void customFontViewsLoadTheFontTheLayoutNames() {
        Context ctx = host();
        // One customFont path the view can load and one it cannot, so both branches of its font
        // lookup are covered.
        AttributeSet withFont = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customFont, "com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf").build();
        AttributeSet missing = Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, "none.ttf").build();
        // The baseline is the typeface of a plain TextView in the same context.
        Typeface standard = new TextView(ctx).getTypeface();

        assertNotEquals(standard, new CustomFontTextView(ctx, withFont).getTypeface());
        // An unloadable font leaves the default typeface in place and does not throw.
        assertEquals(standard, new CustomFontTextView(ctx, missing).getTypeface());
    }

    @Test
    public void scaledViewsLayOutAtTheScreensWidthOverTheDesignWidth() {
        Context ctx = host();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ds_designWidth, "160").addAttribute(R.attr.ds_width, "100dp").build();
        DSTextView view = new DSTextView(ctx, attrs);
        float textSize = new TextView(ctx).getTextSize();
        // UNSPECIFIED specs let the view take its scaled ds_width instead of a width imposed by a
        // parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // sw320dp screen at mdpi against a 160dp design: twice the size.
        assertEquals(200, view.getMeasuredWidth());
        // The text size is scaled by the same factor of 2, within a 0.01px tolerance.
        assertEquals(2 * textSize, view.getTextSize(), 0.01f);
    }

    @Test
    public void notificationPromptStoresTheAnswer() {
        AppCompatActivity activity = host();
        // The same preferences file the dialog writes to, read through the application context.
        SharedPreferences prefs = App.get().getSharedPreferences("sp_store_push_permission_dialog_store", Context.MODE_PRIVATE);

        // show() commits the fragment and the idle creates its dialog; getLatestDialog then
        // returns that dialog.
        new NotificationSettingsDialogFragment().show(activity.getSupportFragmentManager(), "prompt");
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default 0 stands for no stored value, so a value above zero proves the neutral
        // button stored a time.
        assertTrue(prefs.getLong("sp_param_remind_ts", 0) > 0);

        // A second tag keeps this fragment apart from the first one in the same fragment manager.
        new NotificationSettingsDialogFragment().show(activity.getSupportFragmentManager(), "prompt2");
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button records that the prompt was shown.
        assertTrue(prefs.getBoolean("sp_param_was_shown", false));
    }
}
