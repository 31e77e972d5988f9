/*
 * A stand-in for com.echo.Echo, an outside library that can't be had here: only the members that
 * the app calls. Its dialogs, progress and toasts hand on to Helper's methods of the same names,
 * shown on the activity given.
 */
package com.echo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.veltario.Helper;

import java.net.URL;

public class Echo {

	Helper helper;

	public Echo(Context context){
		helper = new Helper(context);
	}

	public void Show_Progress(Activity activity, String title, String message){
		Helper.appContext = activity;
		helper.Show_Progress(title, message);
	}

	public void Stop_Progress(){
		helper.Stop_Progress();
	}

	public void Show_Message(Activity activity, String title, String message, int icon){
		Helper.appContext = activity;
		helper.Show_Message(title, message, icon);
	}

	public void Show_Message_WithListeners(Activity activity, String title, String message, int icon,
			String button1_text, DialogInterface.OnClickListener listener1,
			String button2_text, DialogInterface.OnClickListener listener2,
			String button3_text, DialogInterface.OnClickListener listener3){
		Helper.appContext = activity;
		helper.Show_Message_WithListeners(title, message, icon, button1_text, listener1, button2_text, listener2, button3_text, listener3);
	}

	public static void Show_Toast(Context context, String text){
		Helper.appContext = context;
		Helper.Show_Toast(text);
	}

	// The colour of a name in a ticket conversation.
	public int Return_Shout_Username(String name){
		return name.equals("Admin") ? Color.rgb(230, 81, 0) : Color.DKGRAY;
	}

	public static Drawable loadImage(String url) throws Exception {
		return Drawable.createFromStream(new URL(url).openStream(), url);
	}

	public static class IO {

		SharedPreferences prefs;

		public IO(Context context){
			prefs = context.getSharedPreferences("echo", Context.MODE_PRIVATE);
		}

		public void Write_Boolean(String key, boolean value){
			prefs.edit().putBoolean(key, value).commit();
		}

		public boolean Read_Boolean(String key, boolean defaultValue){
			return prefs.getBoolean(key, defaultValue);
		}
	}

	public static class Data {
		public static final String privacyConsent = "privacyConsent";
	}

	public static class UI {

		public static void Set_Title(TextView view, String title){
			view.setText(title);
		}

		public static void Hide_Keyboard(Activity activity, EditText edit){
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}

		// Portrait on a phone, any orientation on a tablet.
		public static void updateOrientationConfiguration(Activity activity, Context context){
			activity.setRequestedOrientation(Device.CurrentAppForm(context) == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	public static class Device {

		// 0 for a phone, 1 for a tablet.
		public static int CurrentAppForm(Context context){
			return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
		}
	}
}
