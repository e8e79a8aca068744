/*
 * Opens a single article in a full-screen WebView. openArticle starts the configured article
 * activity class with the file's URI in EXTRA_URI. onCreate reads the URI back and derives
 * baseUrl, which is everything before its last path segment, and onStart sets up the WebView and
 * loads the article. The WebView client shows a progress bar while a page loads and turns a load
 * error into a dialog that closes the activity. It also decides which links stay inside the
 * WebView.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.media.ArticleRepository;

import de.tortano.epaper.android.uni.R;

public class PdfHTML5Activity extends PdfReaderBaseActivity {
	public static final String TAG = PdfHTML5Activity.class.getSimpleName();
	private WebView webView;;
	private ProgressBar progressBar;
	private String articleUri = null;
	private String baseUrl = "";

	/**
	 * Start web article
	 */
	public static boolean openArticle(Activity activity, ArticleRepository.MediaItem mediaItem) {
		try {
			// Without a configured target class no article can be opened, and this is reported as
			// false.
			if (PdfConfig.Targets.articleActivityClass == null)
				return false;
			Uri articleUri = Uri.fromFile(mediaItem.getFile());
			if (articleUri == null)
				return false;

			Intent articleActivityIntent = new Intent(activity, PdfConfig.Targets.articleActivityClass);
			articleActivityIntent.putExtra("EXTRA_URI", articleUri.toString());
			activity.startActivity(articleActivityIntent);
			((PdfReaderBaseActivity) activity).overridePendingTransition(R.anim.slide_in, 0);
			return true;
		} catch (Throwable t) {
			Log.e(TAG, "Error launching article", t);
		}
		return false;
	}

	public void closeActivity(View view) {
		finish();
		// Slides the screen out; the View parameter lets it also serve as a click handler.
		overridePendingTransition(0, R.anim.slide_out);
	}

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			articleUri = getIntent().getStringExtra("EXTRA_URI");
		} catch (Throwable t) {
		}
		try {
			Uri uri = Uri.parse(articleUri);
			baseUrl = articleUri.substring(0, articleUri.lastIndexOf(uri.getLastPathSegment()));
		} catch (Throwable t) {
		}
		// Without a URI there is nothing to show, so the activity finishes before any content is
		// set.
		if (articleUri == null) {
			finish();
			return;
		}
		setContentView(R.layout.pdf_html5_activity);
		webView = (WebView) findViewById(R.id.webView);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Settings and clients are applied again on every start, so the article reloads each time
		// the activity returns to the foreground after onStop cleared it.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(true);
		webView.setWebViewClient(webViewClient);

		webView.setWebChromeClient(chromeClient);

		// This later call turns built-in zoom on for pinch zooming, while the on-screen zoom
		// controls stay hidden.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		// Looked up before loadUrl because the client's page callbacks use it.
		progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
		webView.loadUrl(articleUri);
	}

	@Override
	protected void onStop() {
		super.onStop();
		webView.clearView();
		// false clears only the in-memory cache and keeps the files on disk.
		webView.clearCache(false);
	}

	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// Routes page console output to the log, tagged with its source and line.
			Log.i(TAG, sourceID + "/line:" + lineNumber + "/msg: " + message);
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.INVISIBLE);
		};

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		};

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PdfHTML5Activity.this);
			// A null description falls back to a generic message, which is then placed into the
			// browser_error format.
			String msg = description == null ? getString(R.string.unknown_browser_error) : description;
			builder.setMessage(getString(R.string.browser_error, msg));

			builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeActivity(null);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeActivity(null);
				}
			});

			AlertDialog dialog = builder.create();
			// The OK button and a cancel, such as by back, both close the activity; a touch
			// outside does not cancel.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		};

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links under baseUrl load in place. Any other URL goes to an ACTION_VIEW intent, and
			// the WebView does not load it; without an app for it the link does nothing.
			if (url.startsWith(baseUrl))
				return false;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}

	};
}
