/*
 * Shared UI helpers: short and long centered toasts, one reusable spinner dialog, plain and
 * multi-button alert dialogs, and routing of options-menu items to other screens. Every toast and
 * dialog built here uses the static appContext, which the constructor sets, so a Helper must be
 * constructed before any of them is used, and each new Helper replaces the context for every
 * caller. The spinner keeps its state in progressDialog and isLoading, so Show_Progress and
 * Stop_Progress must be called on the same instance. The My Account item runs an AsyncTask that
 * asks Data.Profile for the balance and reports it through Echo.
 */
package com.veltario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.echo.Echo;

import org.json.JSONObject;

public class Helper extends Activity {
	
	/**
	 * Static, so it is shared by all Helper instances and by the static toast methods; the most
	 * recently constructed Helper decides which context is used.
	 */
	public static Context appContext;

	public Helper(Context context) {

		appContext = context;

	}
	
	public static void Show_Toast(String thisString) {
		// Any exception is dropped, so a toast that cannot be built simply does not appear.
		try {
			Toast toast = Toast.makeText(appContext, thisString, Toast.LENGTH_SHORT);
			// Centers the toast and halves its default offsets; a default y offset of 100 would
			// become 50.
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same as Show_Toast except for the LENGTH_LONG display time.
	 */
	public static void Show_Toast_Long(String thisString) {
		try {
			Toast toast = Toast.makeText(appContext, thisString, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * One spinner per Helper, created lazily and reused; isLoading is true from Show_Progress
	 * until Stop_Progress or the next Show_Progress dismisses it.
	 */
	ProgressDialog progressDialog = null;
	ProgressDialog customProgressDialog = null;
	boolean isLoading = false;

	public void Show_Progress(String title, String message) {

		try {

			// The first call builds the dialog; later calls reuse it and, if it is showing,
			// dismiss it first so it reappears with the new title and message.
			if (progressDialog == null) {

				progressDialog = new ProgressDialog(appContext);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setSecondaryProgress(1);
				progressDialog.setCanceledOnTouchOutside(false);

			} else {
				if (isLoading) {

					progressDialog.dismiss();
					isLoading = false;
				}
			}
			// An empty title or message keeps the text from the previous call; a null one throws,
			// the outer catch drops it, and nothing is shown.
			if (!title.isEmpty())
				progressDialog.setTitle(title);

			if (!message.isEmpty())
				progressDialog.setMessage(message);

			if (!isLoading) {
				try {
					progressDialog.show();
				} catch (Exception e) {
				}

			}

			// Set even when show() failed above, so a later Stop_Progress will still call
			// dismiss().
			isLoading = true;
		} catch (Exception e) {
		}
	}

	public void Stop_Progress() {

		try {
			// Only dismisses after Show_Progress marked it loading, so a second call, or a call
			// before any Show_Progress, does nothing.
			if (isLoading) {
				progressDialog.dismiss();
				isLoading = false;
			}
		} catch (Exception e) {
		}
	}
	
	public void Show_Message(String title, String message, int icon){
	    
	    try{
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
	            
	        // An icon of -1 means no icon; any other value is passed on as a resource id.
	        if(icon != -1)
	                builder.setIcon(icon);
	 
	        // Not cancelable by the back key or an outside touch; only the OK button closes it.
	        builder.setCancelable(false)
	            .setTitle(title)
	            .setMessage(message)
	            .setPositiveButton("OK",
	            new DialogInterface.OnClickListener() {
	                                            
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	            });
	            
	            
	        AlertDialog alert = builder.create();
	        alert.setCanceledOnTouchOutside(false);
	        alert.show();
	    
	        
	        
	    }catch(Exception e){}
	}
	
	Dialog defaultDialog;
	/**
	 * Each of the three buttons is added only when both its text and its listener are non-null;
	 * the pairs map to positive, negative and neutral in that order.
	 */
	public void Show_Message_WithListeners(
	                                String title, 
	                                String message, 
	                                int icon, 
	                                String button1_text, 
	                                android.content.DialogInterface.OnClickListener listener1, 
	                                String button2_text, 
	                                android.content.DialogInterface.OnClickListener listener2, 
	                                String button3_text, 
	                                android.content.DialogInterface.OnClickListener listener3){
	    try {
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
	        if(icon != -1)
	            builder.setIcon(icon);
	
	        builder.setCancelable(false)
	            .setTitle(title)
	            .setMessage(message);
	                    
	                    
	        if(button1_text != null && listener1 != null)
	            builder.setPositiveButton(button1_text, listener1);

	        if(button2_text != null && listener2 != null)
	            builder.setNegativeButton(button2_text, listener2);
	                                        
	        if(button3_text != null && listener3 != null)
	            builder.setNeutralButton(button3_text, listener3);

	        
	        AlertDialog alert = builder.create();
	        
	        alert.setCanceledOnTouchOutside(false);
	        alert.show();
	        
	    } catch (Exception e) {      
	    }
	}

	
	
	public void Options_ItemSelected(Activity activity, Echo ECHO, MenuItem item, String access_token){
	    
	    try{
	        
	        // Items are matched by exact title text, so a renamed or translated menu title no
	        // longer triggers its action. Each screen receives the token as the access_token extra
	        // and is started with request code 1000.
	        if(item.getTitle().equals("Terms and Conditions")){
	            
	            Intent intent = new Intent();
	            intent.setClass(activity, Terms.class);
	            intent.putExtra("access_token", access_token);
	            activity.startActivityForResult(intent, 1000);
	
	        }else if(item.getTitle().equals("FAQ")) {
	            
	            Intent intent = new Intent();
	            intent.setClass(activity, FAQ.class);
	            intent.putExtra("access_token", access_token);
	            activity.startActivityForResult(intent, 1000);
	            
	        }else if(item.getTitle().equals("Privacy Policy")) {
	            
	            Intent intent = new Intent();
	            intent.setClass(activity, Privacy.class);
	            intent.putExtra("access_token", access_token);
	            activity.startActivityForResult(intent, 1000);
	        
	        }else if(item.getTitle().equals("My Account")) {
	            
	            // The token becomes the task's first argument, which doInBackground reads as
	            // access_token[0].
	            new Account(ECHO, activity).execute(access_token);
	            
	        }else if(item.getTitle().equals("Contact Support")) {
	            
	            // Without a token this item does nothing.
	            if(access_token != null){
                    
                   Intent intent = new Intent();
                   intent.setClass(activity, Support.class);
                   intent.putExtra("access_token", access_token);
                   activity.startActivityForResult(intent, 1000);

                }
	            
	        }else if(item.getTitle().equals("Exit")) {
	            
	            // Finishes the calling activity that was passed in.
	            activity.finish();
	        }
	        
	    }catch(Exception e){
	        // Any failure, including a null item title, is only logged.
	        Log.d("DSM", "Options Error: " + e);
	    }

	}
	
	/**
	 * Fetches the profile in the background and shows the cash balance; the spinner opened in
	 * onPreExecute is closed in onPostExecute whether or not parsing succeeds.
	 */
	class Account extends AsyncTask<String, Void, Void> {
        
        Echo ECHO;
        Activity activity;
        
        public Account(Echo ECHO, Activity activity){
            this.ECHO       = ECHO;
            this.activity   = activity;
        }
        
        /**
         * Body and status from Data.Profile; they keep these defaults if the call or parsing
         * fails, and a status of 0 skips the message.
         */
        String hold         = "[]";
        int statusCode      = 0;
        
        @Override
        protected void onPreExecute() {
            
            ECHO.Show_Progress(activity, "", "Please Wait...");
       
        }
        
        @Override
        protected Void doInBackground(String... access_token) {

            try{
                // Looper.prepare throws if the thread already has a Looper, as a reused pool
                // thread may, so that exception is ignored.
                Looper.prepare();
            }catch(Exception e){}
    
    
            try{
                
                // Expects the body at index 0 and the status number as text at index 1.
                String[] vars = Data.Profile(access_token[0]);
            
                hold = vars[0];
                statusCode = Integer.parseInt(vars[1]);
            
            }catch(Exception e){}
            
            return null;
        }
        
        
        @Override
        protected void onPostExecute(Void unused) {
            
            try{
                
                Log.d("DSM", hold);
                
                if(statusCode == 200){
                    
                    JSONObject parse = new JSONObject(hold);
                    
                    // Only a present, non-null cash field produces a message; otherwise the
                    // spinner just closes.
                    if(parse.isNull("cash") == false){
                        
                        String cash = parse.getString("cash");
                        
                        // With cash "12.50" the message reads "You currently have $12.50 in your
                        // account".
                        ECHO.Show_Message(activity, "Opinion-Hub", "You currently have $" + cash + " in your account", -1);
                        
                    }

                }
                
                ECHO.Stop_Progress();
                
            }catch(Exception e){ ECHO.Stop_Progress(); }
            
        }
    }
	
}
