package com.veltario;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows a page of the site in a WebView. Terms and Privacy extend it with their own pages. */
public class FAQ extends Activity {

	String Page(){
		return "http://www.opinion-hub.example/partner/faq";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((WebView) findViewById(R.id.ys_main_webview)).loadUrl(Page());
	}
}
