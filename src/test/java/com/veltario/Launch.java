package com.veltario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host's part under Robolectric. Delivers the install referrer of -Dreferrer=...,
 * starts the activity that the manifest names for the launcher, or for the VIEW intent of -Dlink=...,
 * and prints what the screen shows. The normal test run leaves it out; README gives the command.
 */
public class Launch extends Host {

	@Test
	public void Start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String referrer = System.getProperty("referrer"), link = System.getProperty("link");
		if(referrer != null) Send_Referrer(referrer);
		Intent intent = link == null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();

		System.out.println("Started " + name + " with " + intent);
		AlertDialog dialog = Dialog();
		if(dialog != null && dialog.isShowing()){
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			System.out.println("  " + shadowOf(dialog).getMessage());
			for(Button button : Buttons(dialog)) System.out.println("  [" + button.getText() + "]");
		}
		WebView webView = activity.findViewById(R.id.ys_main_webview);
		if(webView != null) System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
	}
}
