package com.veltario;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ApiServer;

/** Plays the host's part: the replacement API server on a free port, with api.url pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	ApiServer server;

	@Before
	public void Start_Server() throws Exception {
		server = ApiServer.Start(0, null);
		System.setProperty("api.url", "http://127.0.0.1:" + server.Port());
		// AsyncTasks run their background work at once; their results come when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void Stop_Server(){
		server.Stop();
	}

	static void Idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown last, leaving out progress dialogs. */
	static AlertDialog Dialog(){
		Idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for(int i = shown.size() - 1; i >= 0; i--){
			if(!(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
		}
		return null;
	}

	static String Message(){
		return String.valueOf(shadowOf(Dialog()).getMessage());
	}

	/** The dialog's buttons that show. */
	static List<Button> Buttons(AlertDialog dialog){
		List<Button> buttons = new ArrayList<>();
		for(int which : new int[]{ DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }){
			Button button = dialog.getButton(which);
			if(button != null && button.getVisibility() == View.VISIBLE) buttons.add(button);
		}
		return buttons;
	}

	static void Press(String label){
		for(Button button : Buttons(Dialog())){
			if(button.getText().toString().equals(label)) button.performClick();
		}
		Idle();
	}

	/** Delivers an install referrer broadcast, as the store does. */
	static void Send_Referrer(String referrer){
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName()).putExtra("referrer", referrer));
		Idle();
	}
}
