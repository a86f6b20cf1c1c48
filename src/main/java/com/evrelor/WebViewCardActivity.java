package com.evrelor;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of a home screen card: the "url" extra in a web view.
 */
public class WebViewCardActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_card);
		WebView webView = (WebView) findViewById(R.id.webcard);
		// With a WebViewClient set, links open inside this view instead of going to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
