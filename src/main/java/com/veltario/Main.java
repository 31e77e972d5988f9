/*
 * Hosts a survey WebView that opens only after the user accepts the data consent prompt and a c,
 * u, h triple is found. On start it reads the saved consent flag: without it Check_Privacy asks,
 * and acceptance waits five seconds in Spin_Wait before Handle_DeepLink runs; with it
 * Handle_DeepLink runs at once. Handle_DeepLink takes the triple from a VIEW intent, else from the
 * stored referrer, and Load_iFrame loads the redirect page while Token fetches the access_token
 * that the options menu later passes to Helper. When no triple is usable, Show_NoSession sets
 * noSession, after which a tap, a menu selection or the dialog's OK closes the activity.
 */
package com.veltario;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.echo.Echo;

import org.json.JSONObject;

public class Main extends Activity {
	

	/**
	 * Holds the consent flag under the key Echo.Data.privacyConsent.
	 */
	Echo.IO 		io;
	Echo 			ECHO; 
	Helper			HEL; 
	WebView 		mainWebView;
	/**
	 * Set once a survey URL is loaded; it stops onStart and onNewIntent from handling another
	 * link.
	 */
	boolean 		isTakingSurvey 			= false;
	/**
	 * Set by Show_NoSession; afterwards a WebView tap or any menu selection finishes the activity.
	 */
	boolean			noSession				= false;
	boolean 		isWaitingForSupport		= false;
	boolean			privacyBeingShown 		= false;
	boolean			privacyHasBeenChecked	= false;
	/**
	 * Null until the Token task succeeds; Helper's Contact Support item does nothing while it is
	 * null.
	 */
	String 			access_token			= null;
	String 			user_id					= null;
	String 			click_id				= null;
	String 			hash					= null;
	String			cash					= null;
	
	
	/**
	 * Must run after setContentView so the view can be found. The client's callbacks use ECHO,
	 * which onCreate assigns later, but they fire only once a page loads, which happens after
	 * onCreate.
	 */
	public void Create_WebView(){
		
		mainWebView = (WebView) findViewById(R.id.ys_main_webview);
		mainWebView.getSettings().setJavaScriptEnabled(true);
                
		mainWebView.setWebViewClient(new WebViewClient() {
		       
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                
                       // Returning false lets the WebView load every link itself instead of
                       // handing it to another app.
                       return false;
                }
                
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                
                        super.onPageStarted(view, url, favicon);
                       // Each page start opens the spinner, and onPageFinished closes it.
                       ECHO.Show_Progress(Main.this, "", "Please Wait...");
                }

		       public void onPageFinished(WebView view, String url) {
		    	   super.onPageFinished(view, url);
			       Log.d("DSM", "URL Loaded - " + url);
		    	   ECHO.Stop_Progress();
               }
		   });
		
		
		mainWebView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if (noSession) {
					
					finish();
					
				}
			}
		});
	}
	
	/**
	 * A VIEW intent with data takes priority; stored referrer values are used only when all three
	 * are non-empty.
	 */
	void Handle_DeepLink() {

		Log.d("DSM", "Handle Deep Link");
		
		String action 		= getIntent().getAction();
		String data 		= getIntent().getDataString();
		String[] refs 		= Data.Read_Referrer(Main.this);
		String cc			= refs[0];
		String uu			= refs[1];
		String hh			= refs[2];
		
		// Closes any spinner still open before one of the three paths is chosen.
		ECHO.Stop_Progress();
		
		if (Intent.ACTION_VIEW.equals(action) &&  data != null){
			
			Uri uri = Uri.parse(data);

			String c 	= uri.getQueryParameter("c");
			String u 	= uri.getQueryParameter("u");
			String h 	= uri.getQueryParameter("h");

			Load_iFrame(c, u, h);
			
		}else if(cc.length() > 0 && uu.length() > 0 && hh.length() > 0){			

			Load_iFrame(cc, uu, hh);
		
		}else{

			Show_NoSession();
			
		}

	}
	
	void Load_iFrame(String c, String u, String h){
		
		try{

			Log.d("DSM", "Deep Link Loaded - C:" + c + " U:" + u + " H:" + h);
			
			// A null value from a missing query key throws at length(), so the catch shows the
			// no-session dialog; an empty value reaches the else branch instead.
			if(c.length() > 0 && u.length() > 0 && h.length() > 0){
			    
			    user_id     = u;
			    click_id    = c;
			    hash        = h;
			    // Runs alongside the page load, so access_token stays null until this request
			    // returns.
			    new Token().execute();
			    
				isTakingSurvey = true;
			    Data.Clear_Refs(Main.this);
				// Each value is URI-encoded, so an & or = inside a value cannot split the query.
				mainWebView.loadUrl("https://www.opinion-hub.example/offers/action/native_app_iframe_redirect?c=" + Uri.encode(c) + "&u=" + Uri.encode(u) + "&h=" + Uri.encode(h));
				
			}else{
				
				Show_NoSession();
				
			}
			
		}catch(Exception ex){
			Log.d("DSM", "URL Load Error: " + ex.getMessage());
			Show_NoSession();
		}
		
	}
	
	void Show_NoSession(){

		// Set first, so a WebView tap or menu selection also finishes the activity from now on.
		noSession = true;
		Data.Clear_Refs(Main.this);
		android.content.DialogInterface.OnClickListener positive = new android.content.DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

				finish();
			}
		};
		
		// Only the first button slot is filled, with OK wired to finish().
		ECHO.Show_Message_WithListeners(this, "Opinion-Hub", "No session has been initialized.", -1, "OK", positive, null, null, null, null);

	}
	
	void Check_Privacy(){
    	
        // Guards against a second dialog if onStart runs again while one is still open.
        if(!privacyBeingShown) {
        
	        try{
	
	        	
	            android.content.DialogInterface.OnClickListener positive = new android.content.DialogInterface.OnClickListener() {
	
	                public void onClick(DialogInterface dialog, int which) {
	
	                	// Accepting saves consent so later starts skip the prompt, then Spin_Wait
	                	// shows a spinner for five seconds before Handle_DeepLink runs.
	                	dialog.dismiss();
	                	privacyBeingShown = false;
	                	io.Write_Boolean(Echo.Data.privacyConsent, true);
	                	privacyHasBeenChecked = true;
	                	
	                	new Spin_Wait().execute();
	                	
	                }
	            };

	            android.content.DialogInterface.OnClickListener negative = new android.content.DialogInterface.OnClickListener() {
	
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                	dialog.dismiss();
	                	privacyBeingShown = false;
	                	finish();
	                	
	                }
	            };

	            
	            String message = "";

	            message = message + "Opinion-Hub would like to transmit data such as your userId, to retrieve surveys for you to complete and allow you to contact our customer support system.";
	            message = message + "Do you accept?";
	            
	            // The decline text and listener fill the first button slot and the accept pair the
	            // second, so each text still runs its matching listener.
	            ECHO.Show_Message_WithListeners(this, "Opinion-Hub License", message, -1, "I Decline", negative, " I Accept", positive, null, null);
	            
	            // Set only after the call returns, so if building the dialog throws, the flag
	            // stays false and the next onStart tries again.
	            privacyBeingShown = true;
	           
	        } catch(Exception e){}
	        
        }

    }
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	
    	 // Lifts all StrictMode thread checks, so blocking work on the main thread, such as
    	 // network or disk access, is not flagged.
    	 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
    	 StrictMode.setThreadPolicy(policy); 
    	 
    	 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
         // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,  WindowManager.LayoutParams.FLAG_SECURE);
        
         overridePendingTransition(R.anim.fadein, R.anim.fadeout);
         setContentView(R.layout.main);
         super.onCreate(savedInstanceState);
         
         Create_WebView();
         
         // Assigned here and first used from onStart and the WebView callbacks, which run after
         // onCreate.
         io  	= new Echo.IO(this);
         ECHO 	= new Echo(this);
         HEL 	= new Helper(this);
    }
    
	 @Override
     protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes Handle_DeepLink read the new intent's action and data instead of the
		// launch intent's.
		setIntent(intent);
		// New links are ignored while a survey is loaded or before consent has been given.
		if(!isTakingSurvey && privacyHasBeenChecked)
			Handle_DeepLink();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing before inflating, here and in onPrepareOptionsMenu, keeps items from being
        // added again each time the menu is prepared.
        MenuInflater inf = getMenuInflater();
        menu.clear();
        inf.inflate(R.menu.options_main, menu);
        return true;
    }
    
    @Override
     public boolean onPrepareOptionsMenu(Menu menu) {

        MenuInflater inf = getMenuInflater();
        menu.clear();
        inf.inflate(R.menu.options_main, menu);
        return true;
    }
    
    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event)  {

	     // Every key is reported as unhandled, and none is passed to the superclass.
	     return false;
		
     }
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         
    	 // True only when the item was passed to Helper; with no session, any item closes the
    	 // activity.
    	 boolean rtn = false;
         
         try{
 		     if(noSession){

		     	finish();
		    	
 		     }else{
 		    	 
 		    	HEL.Options_ItemSelected(Main.this, ECHO, item, access_token);
 		    	rtn = true;
 		    	 
		     }
 		    	         
         }catch(Exception e){ finish(); }
 		 
 	     return rtn;

		
     }
     
     @Override
     public void onDestroy() {
     	super.onDestroy();
     }
     @Override
     public void onPause() {
     	super.onPause();
     }
     @Override
     public void onResume() {
     	super.onResume();
     }
     @Override
     public void onStart() {
     	super.onStart();
     	
     	// Skips all link handling while a survey is loaded; returning from support only clears its
     	// flag, so the current page stays.
     	if(!isTakingSurvey && !isWaitingForSupport){
     		
     		// Defaults to false when nothing is stored, so a first run shows the consent prompt.
     		privacyHasBeenChecked = io.Read_Boolean(Echo.Data.privacyConsent, false);
     		
     		if(privacyHasBeenChecked == false)
     			Check_Privacy();
     		else
     			Handle_DeepLink();
     		
     	
     	}else if(isWaitingForSupport){
     		
     		isWaitingForSupport = false;
     		
     	}
     	
     	
     	
     }
     @Override
     public void onStop() {
     	super.onStop();
     }
     
     /**
      * Holds a spinner for five seconds after consent, then runs Handle_DeepLink on the main
      * thread in onPostExecute.
      */
     private class Spin_Wait extends AsyncTask<String, Void, Void> {
         
         @Override
         protected void onPreExecute() {
             ECHO.Show_Progress(Main.this, "", "Please Wait...");
         }
         
         @Override
         protected Void doInBackground(String... ID) {
             try {Looper.prepare();} catch(Exception e){}
            
             try{
            	 // Waits 5000 ms; an interrupt only ends the wait early.
            	 Thread.sleep(5000);
             }catch(Exception e){}
            
             return null;
         }
         
         @Override
         protected void onPostExecute(final Void unused) {
             
             try{
                 ECHO.Stop_Progress();
                 Handle_DeepLink();
             }catch(Exception e){}
         }
     }
     
     /**
      * Exchanges user_id, click_id and hash for the session token; it has no UI, and any failure
      * leaves access_token unchanged.
      */
     private class Token extends AsyncTask<String, Void, Void> {
         
         
         String hold            = "[]";
         int statusCode         = 0;
         
         @Override
         protected void onPreExecute() {
            
         }
         
         @Override
         protected Void doInBackground(String... ID) {
             try {Looper.prepare();} catch(Exception e){}
            
             try{

                // Reads the fields Load_iFrame assigns before execute(), so they must be set
                // before this task starts.
                String[] vars = Data.Token(user_id, click_id, hash);
                
                hold = vars[0];
                statusCode = Integer.parseInt(vars[1]);
               
             }catch(Exception e){}
             
             return null;
         }
         
         @Override
         protected void onPostExecute(final Void unused) {
             
             try{
                
                if(statusCode == 200) {
                
			        JSONObject parse = new JSONObject(hold);
			        
			        // A 200 response without a non-null access_token field keeps the previous
			        // value.
			        if(parse.isNull("access_token") == false)
			             access_token = parse.getString("access_token");
                }

             }catch(Exception e){}
         }
     }
     
    /**
     * Works like Helper's balance task, but it ignores its arguments, reads the activity's
     * access_token, and also stores the balance in cash.
     */
    class Account extends AsyncTask<String, Void, Void> {
        
        String hold         = "[]";
        int statusCode      = 0;
        
        @Override
        protected void onPreExecute() {
            
            ECHO.Show_Progress(Main.this, "", "Please Wait...");
       
        }
        
        @Override
        protected Void doInBackground(String... access_token) {

            try{
                Looper.prepare();
            }catch(Exception e){}
    
    
            try{
                
                String[] vars = Data.Profile(Main.this.access_token);
            
                hold = vars[0];
                statusCode = Integer.parseInt(vars[1]);
            
            }catch(Exception e){}
            
            return null;
        }
        
        
        @Override
        protected void onPostExecute(Void unused) {
            
            try{
                
                Log.d("DSM", hold);
                
                // A status other than 200, including the default 0 left by a failed request, shows
                // nothing and only closes the spinner.
                if(statusCode == 200){
                    
                    JSONObject parse = new JSONObject(hold);
                    
                    if(parse.isNull("cash") == false){
                        
                         cash = parse.getString("cash");
                        
                        ECHO.Show_Message(Main.this, "Opinion-Hub", "You currently have $" + cash + " in your account", -1);
                        
                    }

                }
                
                ECHO.Stop_Progress();
                
            }catch(Exception e){}
            
        }
    }
     
    
	

}
