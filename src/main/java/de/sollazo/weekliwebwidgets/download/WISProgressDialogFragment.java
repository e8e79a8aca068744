/*
 * Shows download progress in a dialog and lets the user cancel it, driving a DocumentDownloader
 * through the listener it is given. The listener must be a
 * DocumentDownloader.DownloadProgressListener, since each callback casts it to reach its
 * downloader, request and count. onCreateView wires the views, onStart applies the downloader's
 * dialog styling and starts count downloads, and onPause stops the download unless the cancel
 * button already did. The downloader's cancelled flag is shared between onCancelClicked and
 * onPause, so a cancel is stopped and reported once rather than also being reported as a pause.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.tortano.epaper.android.uni.R;

public class WISProgressDialogFragment extends DialogFragment {

    private ProgressBar progressBar;

    private TextView progressText;

    // Callback of the download that shows this dialog
    private ProgressListener listener;

    public ProgressBar getProgressBar()
    {
        return progressBar;
    }

    /**
     * Calls made before onCreateView has run are dropped rather than queued, so the value must be
     * set again once the view exists.
     */
    public void setProgress(int progress) {
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(progress);
    }

    public void setMax(int max) {
        if (progressBar == null) {
            return;
        }
        progressBar.setMax(max);
    }

    // Text that informs user about percentage of the progress
    public void setPercentageText(int progress) {
        if (progressText != null) {
            progressText.setText(getString(R.string.download_percentage, progress));
        }
    }

    /**
     * Sets cancelled before stopping so that the onPause that follows skips its own stop and pause
     * report; with no listener the click does nothing.
     */
    public void onCancelClicked(View view) {
        if (listener != null) {
            DocumentDownloader.DownloadProgressListener callback =
                    (DocumentDownloader.DownloadProgressListener) listener;
            callback.downloader.cancelled = true;
            DocumentDownloader.stopDownload(callback.downloader);
            if (callback.downloader.downloadListener != null) {
                callback.downloader.downloadListener.onCancel();
            }
        }
    }

    /**
     * Must be set before the dialog starts, because onStart reads the listener to begin
     * downloading.
     */
    public void setListener(ProgressListener newListener) {
        this.listener = newListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_progress_dialog, container, false);
        // The dialog is null when the fragment is not shown as a dialog, and these settings are
        // then skipped.
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            // Window features have to be requested before the dialog's content view is set, which
            // has not yet happened while the view is being created.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.pbImgDownload);
        progressText = (TextView) rootView.findViewById(R.id.tvDownloadProgress);

        TextView cancel = (TextView) rootView.findViewById(R.id.tvDownloadCancel);
        cancel.setOnClickListener(this::onCancelClicked);
        return rootView;
    }

    @Override
    public void onPause() {
        if (listener != null) {
            DocumentDownloader.DownloadProgressListener callback =
                    (DocumentDownloader.DownloadProgressListener) listener;
            // A pause caused by the cancel button has already been handled
            if (callback.downloader.cancelled) {
                // Clearing the flag lets a later pause, such as the app going to the background,
                // stop the download again.
                callback.downloader.cancelled = false;
            } else {
                // Any other pause stops the download and reports it as a pause rather than a
                // cancel.
                DocumentDownloader.stopDownload(callback.downloader);
                if (callback.downloader.downloadListener != null) {
                    callback.downloader.downloadListener.onPause();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing is styled or started before onCreateView has created the views.
        if (progressText == null)
        {
            return;
        }

        if (listener != null)
        {
            DocumentDownloader.DownloadProgressListener callback =
                    (DocumentDownloader.DownloadProgressListener) listener;
            // The bar is scaled to 0–100 and the text reset to 0 each time the dialog starts.
            callback.downloader.progressDialog.setMax(100);
            callback.downloader.progressDialog.setPercentageText(0);
            if (callback.downloader.dialogConf != null) {
                // Styling goes to the view of the downloader's progressDialog, looked up again by
                // id; each setting left null, or 0 for sizes, keeps the layout's default.
                View view = callback.downloader.progressDialog.getView();
                if (view != null) {
                    LinearLayout container = (LinearLayout) view.findViewById(R.id.lyDownloadContainer);
                    TextView title = (TextView) view.findViewById(R.id.tvDownloadTitle);
                    TextView progress = (TextView) view.findViewById(R.id.tvDownloadProgress);
                    TextView cancel = (TextView) view.findViewById(R.id.tvDownloadCancel);
                    if (callback.downloader.dialogConf.getBackgroundColor() != null) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, such as a hex value without the leading #.
                        container.setBackgroundColor(Color.parseColor(callback.downloader.dialogConf.getBackgroundColor()));
                    }
                    if (callback.downloader.dialogConf.getTitle() != null) {
                        title.setText(callback.downloader.dialogConf.getTitle());
                    }
                    if (callback.downloader.dialogConf.getTitleColor() != null) {
                        title.setTextColor(Color.parseColor(callback.downloader.dialogConf.getTitleColor()));
                    }
                    if (callback.downloader.dialogConf.getTitleSize() != 0) {
                        // Configured sizes are in sp, as are the other text sizes.
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, callback.downloader.dialogConf.getTitleSize());
                    }
                    if (callback.downloader.dialogConf.getProgressTextColor() != null) {
                        progress.setTextColor(Color.parseColor(callback.downloader.dialogConf.getProgressTextColor()));
                    }
                    if (callback.downloader.dialogConf.getProgressTextSize() != 0) {
                        progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, callback.downloader.dialogConf.getProgressTextSize());
                    }
                    if (callback.downloader.dialogConf.getCancelText() != null) {
                        cancel.setText(callback.downloader.dialogConf.getCancelText());
                    }
                    if (callback.downloader.dialogConf.getCancelTextColor() != null) {
                        cancel.setTextColor(Color.parseColor(callback.downloader.dialogConf.getCancelTextColor()));
                    }
                    if (callback.downloader.dialogConf.getCancelTextSize() != 0) {
                        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, callback.downloader.dialogConf.getCancelTextSize());
                    }
                    if (callback.downloader.dialogConf.getProgressBarColor() != null) {
                        ProgressBar bar = (ProgressBar) view.findViewById(R.id.pbImgDownload);
                        // BlendModeColorFilter exists only from API 29; older versions use the
                        // PorterDuff overload, and both use SRC_IN so the drawable keeps its shape
                        // but takes the configured color.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            bar.getProgressDrawable()
                                    .setColorFilter(new BlendModeColorFilter(
                                            Color.parseColor(callback.downloader.dialogConf.getProgressBarColor()),
                                            BlendMode.SRC_IN));
                        } else {
                            bar.getProgressDrawable()
                                    .setColorFilter(Color.parseColor(callback.downloader.dialogConf.getProgressBarColor()),
                                            PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }
            // Each onStart, including one after onPause stopped the download, calls downloadNext
            // count times with the same request.
            for (int i = 0; i < callback.count; i++) {
                DocumentDownloader.downloadNext(callback.downloader, callback.request);
            }
        }
    }

    /**
     * Has no methods; instances are used only after being cast to
     * DocumentDownloader.DownloadProgressListener.
     */
    public interface ProgressListener {
    }
}
