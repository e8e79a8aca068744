/*
 * Base pager fragment that reads its position from the pageFragmentIdx argument and its PageInfo
 * from PdfReaderActivity, caching each once found. findPageIndex answers with PagerAdapter
 * position constants, and the page-switch, page-left and render-delay hooks are empty for
 * subclasses to override.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment {

	/**
	 * -2 equals PagerAdapter.POSITION_NONE and means not yet read; getPageIndex retries on each
	 * call until a real index is found.
	 */
	private int mIdx = -2;
	protected PageInfo page;
	public PageFragment() {
		super();
		setRetainInstance(false);

	}

	public final int getPageIndex() {
		if (mIdx == PagerAdapter.POSITION_NONE) {
			try {
				mIdx = getArguments().getInt("pageFragmentIdx", PagerAdapter.POSITION_NONE);
				if (mIdx == PagerAdapter.POSITION_NONE) {
					// Caught just below, so a missing argument only leaves mIdx at POSITION_NONE.
					throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
				}
			} catch (Throwable ignore) {
			}
		}
		return mIdx;
	}

	public int findPageIndex(List<PageInfo> pages) {
		if (getPage() == null)
			return PagerAdapter.POSITION_NONE;

		int found = PagerAdapter.POSITION_NONE;
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i) == getPage()) {
				found = i;
				break;
			}
		}
		// Pages are matched by identity; the answer is POSITION_UNCHANGED only when the page is
		// still at the index cached in mIdx, otherwise POSITION_NONE.
		int ret = found == mIdx && found!=PagerAdapter.POSITION_NONE?PagerAdapter.POSITION_UNCHANGED: PagerAdapter.POSITION_NONE;
		return ret;
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}



	public final PageInfo getPage() {
		if (page != null)
			return page;
		// A failed lookup leaves page null, so the next call tries again.
		try {
			page = PdfReaderActivity.getInstance().getPageAt(getPageIndex());
		} catch (Throwable t) {
			page = null;
		}
		return page;
	}

	@Override
	public String toString() {
		return "Fragment: " + getPage();
	}

	public void onPageSwitched(PageFragment anchor) {
	};

	public void onPageLeft(PageFragment leave) {

	}

	public void onRenderDelayed(int millis) {

	}

	public boolean isZoomed() {
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
