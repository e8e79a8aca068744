/*
 * Page fragment that inflates a PdfView, hands itself to it, and relays page events into it by
 * setting its anchor side and scheduling redraws. It reaches PdfReaderActivity for the overlay,
 * the current page and the media repository, returning false or null when the activity is missing
 * or throws.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.pdf.PdfReaderActivity;

import de.tortano.epaper.android.uni.R;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements
		com.obnomex.pdf.PdfPageCallback {
	/**
	 * Assigned 0 in the static block below.
	 */
	public static final int MODE_DEFAULT;
	PdfView pdfView;

	static {
		MODE_DEFAULT = 0;
	}

	/**
	 * The media repository is fetched only when the activity already exists; getPageRects tries
	 * again later if it did not.
	 */
	public PdfViewPageFragment() {
		super();
		if(PdfReaderActivity.getInstance()!=null)
		pageSource = PdfReaderActivity.getInstance().getMediaManager();
	}
	ArticleRepository pageSource;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View ret = inflater.inflate(R.layout.pdf_page_fragment, container,
				false);
		pdfView = (PdfView) ret.findViewById(R.id.pdfView);
		pdfView.setPage(this);
		if(getCurrentPage()!=null && getPage()!=null){
			// The view anchors left when this fragment shows the current page or a page paired
			// with it.
			pdfView.setAnchorLeft(getCurrentPage().isPairedWith(getPage()) || isCurrentPage());
		}
		return ret;
	}

	/**
	 * Only hides the activity overlay; exceptions are swallowed.
	 */
	public void refreshPages() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				PdfReaderActivity.getInstance().hideOverlay();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Reports whether the activity overlay is shown, and false without an activity.
	 */
	public boolean isDoubleMode() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance().isOverlayShown();
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean isCurrentPage() {
		try {
			if (PdfReaderActivity.getInstance() == null)
				return false;
			if (PdfReaderActivity.getInstance().getCurrentPage() == getPage()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Only shows the activity overlay; exceptions are swallowed.
	 */
	public void showNextPage() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				PdfReaderActivity.getInstance().showOverlay();
			}
		} catch (Exception e) {
		}
	}

	public void refreshView() {
		if(pdfView!=null) {
			pdfView.refresh();
		}
	}

	public void resetView() {
		if(pdfView!=null) {
			pdfView.reset();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPageSwitched(PageFragment anchor) {
		if(pdfView!=null) {
			// Anchors left when this fragment comes after the anchor fragment in pager order.
			pdfView.setAnchorLeft(getPageIndex() > anchor.getPageIndex());
			pdfView.postInvalidate();
		}
	}

	@Override
	public void onPageLeft(PageFragment leave) {
		if(pdfView!=null) {
			pdfView.setAnchorLeft(getPageIndex() > leave.getPageIndex());
			pdfView.postInvalidate();
			// Redraws now and again after 1000 ms, then sets up the view's cut overlay.
			pdfView.postInvalidateDelayed(1000);
			pdfView.initCutOverlay();
		}
	}

	@Override
	public void onRenderDelayed(int timeMillis) {
		if(pdfView!=null) {
			pdfView.postInvalidateDelayed(timeMillis);
		}
	}

	public PageInfo getCurrentPage() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance().getCurrentPage();
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Returns the repository's items for the raw page index, or null when no repository can be
	 * obtained.
	 */
	public List<ArticleRepository.MediaEntry> getPageRects(int rawPageIdx) {
		if (pageSource == null && PdfReaderActivity.getInstance()!=null) {
				pageSource = PdfReaderActivity.getInstance().getMediaManager();
		}
		if(pageSource==null)return null;
		return pageSource.getItemsForPage(rawPageIdx);
	}

	@Override
	public boolean isZoomed() {
		// False before the view has been created.
		return pdfView != null && pdfView.isZoomed();
	}

	@Override
	public void onPageRendered(PdfPageStore.PageRender render, boolean complete) {
	}

}
