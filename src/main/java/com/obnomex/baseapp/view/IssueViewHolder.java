/*
 * Binds an IssueItem to a kiosk tile and keeps the tile current. bind() fills the text, cover and
 * marks, and for an issue subscribes the holder on the bus under the issue's document id, so
 * onEvent() can redraw the download state from each payload. onClick() either toggles the tile in
 * the bulk-delete dialog's selection or hands the holder to the item's listener. The item field is
 * the state all three share, and onEvent and onClick do nothing while it is null.
 */
package com.obnomex.baseapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ContentPreloader;
import com.obnomex.util.ImageLoader;
import com.obnomex.util.download.zipdir.ZipDirDoc;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An issue tile (rc_kiosk_item, rc_kiosk_item_main): cover, date, download state (downloaded mark,
 * progress while loading, from the issue's download events) and, in delete mode, the delete mark;
 * a brochure tile shows its title and cover. A tap selects in delete mode, else goes to the
 * item's listener.
 */
public class IssueViewHolder extends BaseViewHolder implements EventListener {

    /**
     * One SimpleDateFormat is shared by every holder; it gives the German weekday name followed by
     * day.month.year.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMANY);

    public IssueItem item;
    protected ImageView cover;
    protected TextView date;
    protected ProgressBar progress;
    protected View downloaded;
    protected View deleteMark;

    public IssueViewHolder(View itemView) {
        super(itemView);
        cover = itemView.findViewById(R.id.kioskItemCover);
        date = itemView.findViewById(R.id.kioskItemDate);
        progress = itemView.findViewById(R.id.kioskItemProgress);
        downloaded = itemView.findViewById(R.id.kioskItemDownloaded);
        deleteMark = itemView.findViewById(R.id.kioskItemDeleteMark);
    }

    @Override
    public void bind(Object o) {
        // A non-IssueItem argument throws ClassCastException, and null leaves the views as the
        // previous bind left them.
        item = (IssueItem) o;
        if (item == null) {
            return;
        }
        String coverFile;
        if (item.isBrochure()) {
            date.setText(item.brochure.getTitle());
            // A brochure is taken as already downloaded, so its tile always shows the downloaded
            // mark and never the progress bar.
            coverFile = item.brochure.getCoverFile().getPath();
            progress.setVisibility(View.GONE);
            downloaded.setVisibility(View.VISIBLE);
        } else {
            date.setText(dateFormat.format(item.issue.getReleaseDate()));
            // The cover comes from the preloader's cache file for the cover URL; an issue without
            // a cover URL gets no cover.
            coverFile = item.issue.getCoverUrl() == null ? null : ContentPreloader.getCacheFile(item.issue.getCoverUrl()).getPath();
            // The subscription name is the same document id that onEvent() compares against, and
            // the stored state is shown at once so the tile is right before the first event
            // arrives.
            EventBus.subscribe(item.issue.getDocId(), this);
            showState((ZipDirDoc) App.get().getContentStore(item.issue));
        }
        // The bitmap is loaded only when the file exists; otherwise the image is cleared, so a
        // reused holder never keeps the previous tile's cover.
        cover.setImageBitmap(coverFile != null && new File(coverFile).exists() ? new ImageLoader().load(coverFile) : null);
        boolean inDeleteMode = item.dialog != null && item.dialog.deleteMode;
        deleteMark.setVisibility(inDeleteMode ? View.VISIBLE : View.GONE);
        // The mark is shown in delete mode and enabled only when this tile's issue or brochure is
        // already in the dialog's selection.
        deleteMark.setEnabled(inDeleteMode && item.dialog.isSelected(selectable()));
    }

    /**
     * Returns the object the dialog keeps in its selection: the brochure for a brochure tile,
     * otherwise the issue.
     */
    protected Object selectable() {
        return item.isBrochure() ? item.brochure : item.issue;
    }

    protected void showState(ZipDirDoc doc) {
        // The bar shows only while loading and the downloaded mark only when complete, so every
        // other state hides both.
        progress.setVisibility(doc.getState() == ContentStore.STATE_LOADING ? View.VISIBLE : View.GONE);
        progress.setProgress(doc.getProgress(100));
        downloaded.setVisibility(doc.getState() == ContentStore.STATE_COMPLETE ? View.VISIBLE : View.GONE);
    }

    /** Download events of the bound issue; it stays subscribed while the tile shows that issue. */
    @Override
    public boolean onEvent(String name, Object payload) {
        // Once the holder is rebound to a brochure or to another issue, events under the old id
        // are refused with false; a matching event's payload is cast to ZipDirDoc.
        if (item == null || item.issue == null || !name.equals(item.issue.getDocId())) {
            return false;
        }
        showState((ZipDirDoc) payload);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        // In delete mode a tap only toggles the selection, and the mark takes the selected state
        // that toggleSelection returns.
        if (item.dialog != null && item.dialog.deleteMode) {
            deleteMark.setEnabled(item.dialog.toggleSelection(selectable()));
        } else if (item.listener != null) {
            item.listener.onIssueClick(this);
        }
    }
}
