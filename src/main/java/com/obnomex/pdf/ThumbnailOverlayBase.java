/*
 * Serves as both the adapter of the overlay's thumbnail strip and the click listener of its three
 * buttons. Strip positions are document page indices: each row binds
 * reader.getPageInfos()[position], and a tap hands that position to reader.selectRawPage. The
 * reader pushes the raw pages of the shown entry in through updatePages, and these drive the
 * selection highlight and the bookmark button's icon. Thumbnail bitmaps come from the reader's
 * renderer, and each view holder is registered as the callback for renders that finish after
 * binding.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageStore;
import com.obnomex.uilib.HorizontalListView;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's overlay (layout pdf_reader_overlay, part of the reader's screen): a strip of page
 * thumbnails with the bookmarked and the shown pages marked, and buttons to bookmark the shown
 * page, open the page index and export the bookmarked pages.
 */
public class ThumbnailOverlayBase extends RecyclerView.Adapter<ThumbnailOverlayBase.ThumbnailViewHolder> implements View.OnClickListener {
    /** Request code of the page index; its result code is the picked position + 1. */
    public static final int REQUEST_INDEX = 8922;

    /**
     * Set only when the overlay view was found and wired up; it stays false otherwise.
     */
    protected boolean overlayReady;
    /** Raw pages of the reader's shown entry. */
    protected int[] currentPages;
    protected View overlayView;
    protected HorizontalListView thumbnailList;
    protected ImageView bookmarkButton;
    private final PdfReaderActivity reader;

    public ThumbnailOverlayBase() {
        // The reader comes from the static instance, which must already exist because inflateView
        // calls findViewById on it.
        reader = PdfReaderActivity.getInstance();
        // The overlay is looked up in the reader's layout rather than inflated; a subclass can
        // override inflateView to supply another view.
        overlayView = inflateView();
        if (overlayView != null) {
            thumbnailList = overlayView.findViewById(R.id.pdfOverlayThumbList);
            bookmarkButton = overlayView.findViewById(R.id.pdfOverlayBookmarkBtn);
            if (thumbnailList != null) thumbnailList.setAdapter(this);
            // All three buttons share this adapter as their listener, and onClick tells them apart
            // by id; a button missing from the layout is skipped.
            for (int id : new int[]{R.id.pdfOverlayBookmarkBtn, R.id.pdfOverlayIndexBtn, R.id.pdfOverlayExportBtn}) {
                View button = overlayView.findViewById(id);
                if (button != null) button.setOnClickListener(this);
            }
            overlayReady = true;
        }
    }

    protected View inflateView() {
        return reader.findViewById(R.id.pdfReaderOverlay);
    }

    public PdfReaderActivity getReader() {
        return reader;
    }

    @Override
    public int getItemCount() {
        // Zero while no document is open, so the strip draws empty and the page infos are not
        // read.
        PdfPage[] pages = PdfReaderActivity.getDocument() == null ? null : reader.getPageInfos();
        return pages == null ? 0 : pages.length;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(LayoutInflater.from(reader).inflate(R.layout.pdf_thumbnail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        // The position is used directly as an index into the page array, which matches the length
        // getItemCount reports.
        holder.bind(reader.getPageInfos()[position], position);
    }

    protected ThumbnailViewHolder createHolder(View view) {
        return new ThumbnailViewHolder(view);
    }

    public boolean isBookmarked(PdfPage page) {
        return reader.isPageBookmarked(page);
    }

    /** True when one of the raw pages is bookmarked. */
    public boolean isBookmarked(int[] rawPages) {
        // Null, meaning no entry is shown yet, counts as not bookmarked.
        if (rawPages == null) return false;
        for (int raw : rawPages) {
            // Each raw value is a document index into the page array; one bookmarked page is
            // enough for a whole spread to count.
            if (isBookmarked(reader.getPageInfos()[raw])) return true;
        }
        return false;
    }

    public boolean isSelected(PdfPage page) {
        if (currentPages == null) return false;
        // Compares document indices, so both pages of a shown spread are highlighted.
        for (int raw : currentPages) {
            if (raw == page.getIndex()) return true;
        }
        return false;
    }

    public void refresh() {
        // Rebinds every thumbnail, which re-reads the bookmark and selection state, then brings
        // the button icon in line with the shown pages.
        notifyDataSetChanged();
        updateBookmarkButton();
    }

    private void updateBookmarkButton() {
        if (bookmarkButton != null) {
            bookmarkButton.setImageResource(isBookmarked(currentPages) ? R.drawable.btn_pdf_bookmark_checked : R.drawable.btn_pdf_bookmark_unchecked);
        }
    }

    public void hide() {
        if (overlayView != null) overlayView.setVisibility(View.GONE);
    }

    public void close() {
        reader.hideOverlay();
    }

    public boolean isShown() {
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    public void updatePages(int[] rawPages) {
        currentPages = rawPages;
        // While the overlay is hidden only the pages are stored; the strip and the icon catch up
        // on the next refresh.
        if (isShown()) {
            refresh();
            // Scrolls to the first page of the entry; for example, raw pages {6, 7} bring
            // thumbnail 6 into view.
            if (thumbnailList != null && rawPages != null) thumbnailList.scrollToItem(rawPages[0]);
        }
    }

    /** The text under a thumbnail for a page label. */
    public CharSequence getPageLabel(String label) {
        return label;
    }

    /** A tap on the thumbnail at position. */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent and id are unused; the strip position alone picks the page.
        selectItem(position, true);
    }

    /** Shows the page at the strip position and closes the overlay. */
    public void selectItem(int position, boolean smoothScroll) {
        // The position is sent as a one-page raw selection, because strip positions equal document
        // indices.
        reader.selectRawPage(new int[]{position}, smoothScroll);
        close();
    }

    @Override
    public void onClick(View view) {
        // Button taps do nothing until updatePages has supplied the shown pages.
        if (currentPages == null) return;
        if (view.getId() == R.id.pdfOverlayBookmarkBtn) {
            // Only the first page of a shown spread is bookmarked.
            PdfPage page = reader.getPageInfos()[currentPages[0]];
            // Double-width pages use the reader's double bookmark width; the height is the same
            // for both kinds.
            int width = page.isDoubleWidth() ? reader.bookmarkPageDoubleWidth : reader.bookmarkPageWidth;
            // The render callback creates the bookmark task with the finished bitmap, so the
            // bookmark is added only once the page image exists.
            reader.getRenderer().renderPage(page.getIndex(), width, reader.bookmarkPageHeight,
                    (render, cached) -> reader.new AddBookmarkTask(render.getBitmap(), page).execute());
        } else if (view.getId() == R.id.pdfOverlayIndexBtn) {
            // Copies all of the reader's extras, so the index screen opens on the same document
            // and settings, and then adds the shown pages.
            Intent index = new Intent(reader, ActivityRouter.indexActivityClass).putExtras(reader.getIntent());
            index.putExtra(PdfReaderBaseActivity.EXTRA_CURRENT_PAGES, currentPages);
            // Started for a result, so the reader receives the picked page under REQUEST_INDEX.
            reader.startActivityForResult(index, REQUEST_INDEX);
        } else if (view.getId() == R.id.pdfOverlayExportBtn) {
            List<Integer> bookmarked = new ArrayList<>();
            PdfPage[] pages = reader.getPageInfos();
            // Collects the document indices of bookmarked pages in document order; for example,
            // bookmarks on pages 2 and 9 give {2, 9}.
            for (PdfPage page : pages) {
                if (isBookmarked(page)) bookmarked.add(page.getIndex());
            }
            int[] export = new int[bookmarked.size()];
            for (int i = 0; i < export.length; i++) export[i] = bookmarked.get(i);
            // The dialog goes up before the export task is created and cannot be cancelled, so it
            // stays until hideProgress is called.
            reader.showProgress(R.string.pdf_exporting);
            PdfReaderActivity.PageExportTask task = reader.new PageExportTask(export);
            if (task.exportedFiles.isEmpty()) task.onPageExported(null, 0, 0);
        }
    }

    /** One thumbnail of the strip; it takes the page's render when it comes. */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder implements PdfPageCallback {
        /**
         * The page last bound; renders are matched against it because holders are recycled for
         * other positions.
         */
        protected PdfPage page;
        protected View bookmarkIcon;
        protected View selectionBackground;
        protected TextView pageLabel;
        protected ImageView thumbImage;
        protected ImageView thumbPlaceholder;

        public ThumbnailViewHolder(View view) {
            super(view);
            // Taps report the holder's adapter position as it is at tap time, not at creation.
            view.setOnClickListener(v -> onItemClick(null, v, getBindingAdapterPosition(), 0));
            bookmarkIcon = view.findViewById(R.id.pdfThumbBookmarkMark);
            selectionBackground = view.findViewById(R.id.pdfThumbSelection);
            pageLabel = view.findViewById(R.id.pdfThumbPageLabel);
            thumbImage = view.findViewById(R.id.pdfThumbImage);
            thumbPlaceholder = view.findViewById(R.id.pdfThumbPlaceholder);
        }

        public void bind(PdfPage page, int position) {
            this.page = page;
            int[] numbers = page.getPageNumbers();
            // A spread carries two printed numbers and uses the two-number format; for example,
            // {4, 5} takes the double format and {3} the single one.
            pageLabel.setText(numbers.length == 1 ? reader.getString(R.string.pdf_singlePageFormat, numbers[0])
                    : reader.getString(R.string.pdf_doublePageFormat, numbers[0], numbers[1]));
            bookmarkIcon.setVisibility(isBookmarked(page) ? View.VISIBLE : View.INVISIBLE);
            // Unselected thumbnails get a transparent background, so a recycled holder loses any
            // old highlight.
            selectionBackground.setBackgroundColor(isSelected(page) ? reader.getColor(R.color.pdf_page_thumb_curr_mark) : Color.TRANSPARENT);
            // Passing this holder as the callback lets a render that is not ready yet arrive later
            // in onPageRendered.
            PdfPageStore.PageRender render = reader.getRenderer().getRender(position, this);
            // A null render clears the image, so a recycled holder does not keep showing another
            // page.
            thumbImage.setImageBitmap(render == null ? null : render.getBitmap());
        }

        @Override
        public void onPageRendered(PdfPageStore.PageRender render, boolean cached) {
            // Renders for a page this holder no longer shows are dropped, so late results after
            // recycling do not overwrite the thumbnail.
            if (page != null && render.pageNumber == page.getPageNumber()) thumbImage.setImageBitmap(render.getBitmap());
        }
    }
}
