/*
 * Shows a swipeable gallery. The fragment's arguments carry four parallel string lists, and a
 * pager adapter builds one page fragment per index, handing it the file URI, item number, credit
 * and description at that index. The page count comes from the file URI list alone, so the other
 * three lists must be at least as long or getItem throws IndexOutOfBoundsException.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.compat.P4PFragmentBase;

import de.tortano.epaper.android.uni.R;

import java.util.List;

public class GalleryFragment extends P4PFragmentBase {
    protected List<String> fileUris;
    protected List<String> itemNumbers;
    protected List<String> credits;
    protected List<String> descriptions;
    protected ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.gallery_fragment, container, false);
        // Arguments with these four lists are required here. The lists are read on each view
        // creation and reach the adapter through these fields.
        Bundle args = this.getArguments();
        this.fileUris = args.getStringArrayList("galleryFileUriList");
        this.itemNumbers = args.getStringArrayList("galleryItemNumberList");
        this.credits = args.getStringArrayList("galleryCreditList");
        this.descriptions = args.getStringArrayList("galleryDescriptionList");
        this.pager = layout.findViewById(R.id.galleryViewPager);
        this.pager.setAdapter(new GalleryPagerAdapter());
        return layout;
    }

    public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        public GalleryPagerAdapter() {
            // Uses the child fragment manager, so page fragments are nested in this fragment and
            // follow its lifecycle. Because it is a state adapter, it can drop off-screen pages
            // and rebuild them through getItem.
            super(GalleryFragment.this.getChildFragmentManager());
        }

        // creates the page fragment for the given position
        @Override
        public Fragment getItem(int i) {
            String fileUri = GalleryFragment.this.fileUris.get(i);
            String itemNumber = GalleryFragment.this.itemNumbers.get(i);
            String credit = GalleryFragment.this.credits.get(i);
            String description = GalleryFragment.this.descriptions.get(i);
            Fragment page = new GalleryPageFragment();
            Bundle args = page.getArguments();
            // A freshly built page has no arguments yet, so a new Bundle is created.
            if (args == null) {
                args = new Bundle();
            }
            args.putString("galleryFileUri", fileUri);
            args.putString("galleryItemNumber", itemNumber);
            args.putString("galleryCredit", credit);
            args.putString("galleryDescription", description);
            page.setArguments(args);
            return page;
        }

        // number of pages
        @Override
        public int getCount() {
            return GalleryFragment.this.fileUris.size();
        }
    }
}
