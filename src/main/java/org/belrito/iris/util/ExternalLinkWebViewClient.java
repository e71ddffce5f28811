package org.belrito.iris.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.log.Logger2;

/**
 * Keeps the app's own pages (licence, about, tour) in the web view and opens the links they contain
 * (web, mail, phone) in the apps that handle them. An optional callback runs when a page has loaded.
 */
public class ExternalLinkWebViewClient extends WebViewClient {

	private final Context context;
	private final Runnable onPageLoaded;

	public ExternalLinkWebViewClient(Context context) {
		this(context, null);
	}

	public ExternalLinkWebViewClient(Context context, Runnable onPageLoaded) {
		this.context = context;
		this.onPageLoaded = onPageLoaded;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return openExternally(request.getUrl());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return openExternally(Uri.parse(url));
	}

	private boolean openExternally(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (RuntimeException e) {
			Logger2.errorWithCause("ExternalLinkWebViewClient", "cannot open " + uri, e);
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (onPageLoaded != null) {
			onPageLoaded.run();
		}
	}
}
