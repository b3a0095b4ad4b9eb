package com.jallevo.tabletennistime;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page in the extra "website" in a web view, titled with the extra "sitetitle".
 */
public class MyWebActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wv = new WebView(this);
		setContentView(wv);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setTitle(extras.getString("sitetitle"));
			wv.loadUrl(extras.getString("website"));
		}
	}
}
