/*
 * Shows one web page full-screen with no title bar. Callers start it through launch, which passes
 * the URL as the "url" intent extra. onCreate reads that extra and loads it into a WebView with
 * JavaScript enabled.
 */
package com.velvano.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class HalloCommonWebActivity extends Activity {

	private WebView webView;

	public static void launch(final String url, Context context) {
		Intent intent = new Intent(context, HalloCommonWebActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final String intentURL = getIntent().getStringExtra("url");

		webView = new WebView(this);
		webView.loadUrl(intentURL);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);

	}
}
