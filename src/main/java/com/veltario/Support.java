/*
 * Drives an Android support screen that switches between a menu, a list of the user's support
 * tickets, one ticket's conversation and a new-ticket form, all drawn into the same scrolling
 * container. The currentPage and currentSubPage fields hold the navigation state; every move sets
 * them and calls Load_Page, which either builds a page directly or starts an AsyncTask that
 * fetches JSON through Data with the access token and renders it in onPostExecute on the UI
 * thread. currentTicketId and currentStatus carry the ticket chosen from the list into the view,
 * reply, close and status-refresh tasks. onCreate only prepares the window and helpers; onStart
 * runs Start once the token from the launching intent is present, and back navigation steps up one
 * level before finishing.
 */
package com.veltario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.Echo;

import org.json.JSONArray;
import org.json.JSONObject;

public class Support extends Activity {
	
	/**
	 * Both are filled in Start, one from an integer resource and one from
	 * Echo.Device.CurrentAppForm; they stay 0 until then.
	 */
	int DEVICE_SIZE = 0;
	int MOBILE_TYPE = 0;
	/**
	 * currentPage selects what Load_Page builds: 0 is the menu, 1 the ticket area, 2 the
	 * new-ticket form. Within page 1, currentSubPage 0 is the ticket list and 1 a single
	 * conversation. currentTicketId and currentStatus describe the ticket last opened from the
	 * list; status 5 is the one Get_StatusTitle labels "Closed".
	 */
	int currentPage = 0, currentSubPage = 0, currentTicketId = 0, currentStatus = 0;
	
	//SHARED
	Button refreshButton, closeButton;
	
	//PANEL LAYOUTS
	RelativeLayout topPanel, topBarLayout;
	/**
	 * Panel shown under an open conversation; Show_ViewTicket hides it again whenever
	 * currentStatus is 5.
	 */
	LinearLayout bottomPanel;
	
	//MAIN CONTENT LAYOUTS
	LinearLayout mainContent;
	ScrollView scrollView;
	RelativeLayout.LayoutParams closeButton_Orig;
	LayoutInflater inflater;
	Drawable avatarImage, bgColor;
	
	//SUPPORT LAYOUTS
	EditText subjectEdit, messageEdit;
	Spinner spinner;
	
	//PROCESSING
	boolean hasStarted = false, loadFromNotification = false;
	
	//DATA
	Uri attachmentUri = null;
	/**
	 * Read from the launching intent in onCreate; onStart loads nothing while it is null, and
	 * every network task passes it to Data.
	 */
	String access_token = null, avatarurl;
	Helper HEL;
	Echo ECHO;
	Echo.IO io;
	Configuration currentConfig;
	
	//FINISH FLAG
	static final String finishedFlag = "finished";
	
	/**
	 * One-time setup run from onStart: reads the starting page and sub-page from intent extras
	 * (both default to 0, the menu), binds the shared views, wires the toolbar buttons and builds
	 * the first page. hasStarted is set only after every step succeeds, so an exception here
	 * leaves it false and the next onStart tries again.
	 */
	void Start(){
		try{
			DEVICE_SIZE = getResources().getInteger(R.integer.device_size);
			MOBILE_TYPE = Echo.Device.CurrentAppForm(this); 
			currentPage = getIntent().getIntExtra("currentPage", 0);
			currentSubPage = getIntent().getIntExtra("currentSubPage", 0);
			
			//DECLARES
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			scrollView = (ScrollView) findViewById(R.id.support_body_scroll);
			mainContent = (LinearLayout)scrollView.findViewById(R.id.support_content);
			bgColor = mainContent.getBackground();
			bottomPanel = (LinearLayout)findViewById(R.id.support_bottompanel);
			// The bottom panel belongs only to the conversation view, so it starts hidden.
			bottomPanel.setVisibility(View.GONE);

			//SETUP STUFF
			Setup_Buttons();
			(new Task_UserImage()).execute();

			//LOAD CURRENT PAGE
			Load_Page();

			//SET START
			hasStarted = true;
		}
		catch(Exception ex){
			Log.d("DSM", "Error: " + ex.getMessage());
		}
	}
	
	/**
	 * The toolbar close button has two roles chosen by currentPage at click time: on page 1 it
	 * asks to close the open ticket, on page 2 it asks to submit the new-ticket form. Refresh
	 * starts hidden and simply rebuilds whatever page is current.
	 */
	void Setup_Buttons(){
		Button backButton = (Button)findViewById(R.id.support_back_button);
		refreshButton = (Button)findViewById(R.id.support_refresh_button);
		refreshButton.setVisibility(View.GONE);
		closeButton = (Button)findViewById(R.id.support_delete_button);
		closeButton_Orig = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
		
		//ON CLICK BACK
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackButton_Logic();
			}
		});
		
		//ON CLICK REFRESH
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Load_Page();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On page 0 a click on this button does nothing.
				if(currentPage == 1) CloseTicket_Logic();
				else if(currentPage == 2){
					DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
							(new Create_Ticket()).execute();
						}
					};
					DialogInterface.OnClickListener neg = new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					};
					
					//SHOW DIALOG
					String title = "Create a Ticket";
					String message = "You are about to create a new support ticket, are you sure this is what you want to do?";
					// The "Continue" label is paired with pos, so only that choice starts
					// Create_Ticket, which reads the form fields and spinner bound by
					// Show_AddTicket.
					ECHO.Show_Message_WithListeners(Support.this, title, message, -1, "Continue", pos, "Cancel", neg, null, null);
				}
			}
		});
	}
	
	/**
	 * Steps one level up the navigation state. From a conversation (page 1, sub-page 1) only the
	 * sub-page resets, so the ticket list reloads; from the list or the form the menu is rebuilt;
	 * from the menu the activity finishes. The toolbar back button, the back key and the
	 * load-error paths all come through here.
	 */
	void BackButton_Logic(){
		if(currentPage > 0){
			if(currentSubPage > 0) currentSubPage = 0;
			else currentPage = 0;
			Load_Page();
		}
		else{
			// Any exception from the collection request is ignored so that finish always follows.
			try{ System.gc(); } 
			catch (Exception ex) { } 
			Support.this.finish();
		}
	}

	/**
	 * Asks for confirmation before running Close_Ticket against currentTicketId.
	 */
	void CloseTicket_Logic(){
		DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
				(new Close_Ticket()).execute();
			}
		};
		DialogInterface.OnClickListener neg = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
			}
		};
		
		//SHOW DIALOG
		String title = "Close This Ticket";
		String message = "Are you sure you would like to close this ticket? \n\nBy choosing 'Yes' you understand that you will need to create a new ticket if your issue was not resolved before being closed.";
		// Listeners follow their labels, so the first button "No, Cancel" gets neg and "Yes,
		// continue" gets pos.
		ECHO.Show_Message_WithListeners(Support.this, title, message, -1, "No, Cancel", neg, "Yes, continue", pos, null, null);
	}
	
	/**
	 * Builds the reply dialog for the open ticket. attachmentUri is cleared when it opens and
	 * again on cancel, dismiss and the close control, so an image picked in one dialog never
	 * carries into the next. Send only accepts non-empty text, which becomes Add_Comment's single
	 * argument.
	 */
	void Show_AddComment_Dialog(){
		attachmentUri = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout addLayout = (LinearLayout)inflater.inflate(R.layout.support_dialog_response, null);
		TextView closeBtn = (TextView)addLayout.findViewById(R.id.support_dialog_response_topbar_close);
		Button attachBtn = (Button)addLayout.findViewById(R.id.support_dialog_bottombar_attach);
		Button sendBtn = (Button)addLayout.findViewById(R.id.support_dialog_bottombar_send);
		final EditText msgEdit = (EditText)addLayout.findViewById(R.id.support_dialog_response_message_edit);
		
		//SETUP DIALOG
		builder.setCancelable(true);
		builder.setView(addLayout);
		
		//SHOW DIALOG
		final AlertDialog dialog = builder.create();
		// Touching outside cancels the dialog; a cancel is followed by a dismiss, so both
		// listeners clear attachmentUri.
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				attachmentUri = null;
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				attachmentUri = null;	
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentUri = null;	
				dialog.dismiss();
			}
		});
		
		
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(msgEdit.getText().toString().length() > 0){
					(new Add_Comment()).execute(msgEdit.getText().toString());
					// The dialog closes as soon as the task is queued; the outcome appears later
					// through Add_Comment's onPostExecute.
					dialog.dismiss();
				}
				else{
					String title = "Response Error";
					String message = "Please ensure that you have entered a message before attempting to add a response to the current ticket";
					ECHO.Show_Message(Support.this, title, message, -1);
				}
			}
		});
		
		attachBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Show_ImageChooser();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Opens the system picker for images in external media storage; request code 500 is the value
	 * onActivityResult checks for.
	 */
	void Show_ImageChooser(){
		Intent imageChooser = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(imageChooser, 500);
	}
	
	/**
	 * Central dispatcher: every navigation change sets currentPage and currentSubPage and then
	 * calls here. Pages 0 and 2 are built synchronously, while page 1 starts a network task whose
	 * onPostExecute renders the list or the conversation. Values outside these cases build nothing
	 * and leave the screen as it was.
	 */
	void Load_Page(){
		switch(currentPage){
			case 0: Show_Support(); break;
			case 1:{
				if(currentSubPage == 0) (new Load_Tickets()).execute();
				else if(currentSubPage == 1) (new Load_ViewTicket()).execute(currentTicketId);
				break;
			}
			case 2: Show_AddTicket(); break;
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	// Only a successful result from the picker started with code 500 is kept; a cancelled pick
    	// leaves attachmentUri as it was.
    	if (requestCode==500 && resultCode == Activity.RESULT_OK) {
    		attachmentUri = data.getData(); 
    	}
    }
	
	//TOP LEVEL
	void Show_Support(){
		//SET TITLES
		Echo.UI.Set_Title((TextView)findViewById(R.id.top_logo), "Support");
		
		//UPDATE MAIN LAYOUT
		mainContent.removeAllViews();
		// Builds the top-level menu synchronously: hides refresh, close and the reply panel,
		// clears the content and adds two rows.
		RelativeLayout row;
		refreshButton.setVisibility(View.GONE);
		// INVISIBLE keeps the panel's space in the layout, unlike the GONE used on the other
		// pages.
		bottomPanel.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.GONE);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		
		//CREATE ROWS
		for(int x = 0; x < 2; x++){
			row = (RelativeLayout)inflater.inflate(R.layout.support_row, null);
			// Each row's view id is its loop index, which the shared click listener reads back to
			// choose the target: id 0 opens the ticket list (page 1), id 1 the new-ticket form
			// (page 2).
			row.setId(x);
			ImageView icon = (ImageView)row.findViewById(R.id.support_row_icon);
			TextView title = (TextView)row.findViewById(R.id.support_row_title);
			TextView desc = (TextView)row.findViewById(R.id.support_row_description);
			
			//SET CONTENT
			switch(x){
				case 0:{
					title.setText("My Tickets");
					desc.setText("View and respond to all of your support tickets.");
					icon.setBackgroundResource(R.drawable.icon_support_mytickets);
					break;
				}
				case 1: {
					title.setText("Create a New Ticket");
					desc.setText("Start a brand new support ticket about an issue");
					icon.setBackgroundResource(R.drawable.icon_support_createticket);
					break;
				}
				case 2:{
					title.setText("View FAQ's");
					desc.setText("Have a look at our large FAQ library to help answer all your questions");
					icon.setBackgroundResource(R.drawable.icon_faq);
					break;
				}
			}
			
			//ON CLICK ROW
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(v.getId()){
						case 0: currentPage = 1; Load_Page(); break;
						case 1: currentPage = 2; Load_Page(); break;
						case 2:
							Uri myUri = Uri.parse("http://www.opinion-hub.example/partner/faq");
							Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
							startActivity(intent);
							break;
					}
				}
			});
			
			//ADD TO LAYOUT
			mainContent.addView(row);
		}
	}
	
	/**
	 * Renders the ticket list from Load_Tickets' response body. Parse failures fall back to an
	 * empty array, so malformed JSON or a missing "tickets" key is handled like no tickets: a
	 * message is shown and BackButton_Logic moves from page 1 sub-page 0 to the menu. Each ticket
	 * is parsed in its own try, so one entry lacking a field is skipped without stopping the
	 * others.
	 */
	void Show_Tickets(String hold){
		ECHO.Stop_Progress();
		
		//LOAD JSON
		JSONObject start = new JSONObject();
		JSONArray tickets_array = new JSONArray();
		try{ start = new JSONObject(hold); } catch(Exception ex){ }
		try{ tickets_array = start.getJSONArray("tickets"); } catch(Exception ex){ }
		
		if(tickets_array.length() < 1){
			String title = "Support";
			String message = "You have no support tickets to show at this time.";
			ECHO.Show_Message(Support.this, title, message, -1);
			ECHO.Stop_Progress();
			BackButton_Logic();
			return;
		}

		//CREATE ROWS
		mainContent.removeAllViews();
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		for(int i = 0; i < tickets_array.length(); i++){
			try{
				//PARSE
				JSONObject object = tickets_array.getJSONObject(i);
				final int category = object.getInt("category");
				final int status = object.getInt("status");
				final int id = object.getInt("id");
				final String last_reply = object.getString("last_reply_date");
				String subject = object.getString("subject");
				boolean read_by_user = object.getBoolean("read_by_user");
				
				//SETUP ROW
				RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.support_tickets, null);
				
				//SET ICON
				ImageView icon = (ImageView)row.findViewById(R.id.support_tickets_icon);
				// Closed (5) wins over unread, and unread wins over every other status. Example:
				// status 5 with read_by_user false gets grey; status 4 already read gets green; a
				// read ticket whose status is not listed keeps the layout's default icon.
				if(status == 5) icon.setBackgroundResource(R.drawable.icon_support_ticket_grey);
				else if(read_by_user == false) icon.setBackgroundResource(R.drawable.icon_support_ticket_red);
				else if(status == 1) icon.setBackgroundResource(R.drawable.icon_support_ticket_blue);
				else if(status == 3) icon.setBackgroundResource(R.drawable.icon_support_ticket_orange);
				else if(status == 4) icon.setBackgroundResource(R.drawable.icon_support_ticket_green);

				//SET TITLE
				TextView title = (TextView)row.findViewById(R.id.support_tickets_title);
				title.setText(subject);
				// Same precedence as the icon, so the title colour matches it.
				if(status == 5) title.setTextColor(Color.GRAY);
				else if(read_by_user == false) title.setTextColor(Color.RED);
				else if(status == 1) title.setTextColor(Color.BLUE);
				else if(status == 3) title.setTextColor(getResources().getColor(R.color.Orange));
				else if(status == 4) title.setTextColor(Color.GREEN);

				
				//SET STATUS
				TextView stat = (TextView)row.findViewById(R.id.support_tickets_status);
				stat.setText("Status: " + Get_StatusTitle(status));
				
				//SET CATEGORY
				TextView cat = (TextView)row.findViewById(R.id.support_tickets_category);
				cat.setText("Category: " + Get_CategoryTitle(category));
				// The category label is filled in but kept hidden.
				cat.setVisibility(View.GONE);
				
				//SET LAST REPLY
				TextView date = (TextView)row.findViewById(R.id.support_tickets_date);
				// Get_Date and Get_Time split last_reply_date at its first "T"; a value without
				// "T" throws inside Get_Date and this row is dropped by the catch below.
				date.setText("Replied to on " + Get_Date(last_reply) + " at " + Get_Time(last_reply));
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// id and status were captured as finals for this row, so a tap opens this
						// exact ticket and records its status, which later decides whether the
						// reply panel appears.
						currentTicketId = id;
						currentSubPage = 1;
						currentStatus = status;
						Load_Page();
					}
				});
				
				//CLOSE BUTTON
				Button closeBtn = (Button)row.findViewById(R.id.support_tickets_close_btn);
				closeBtn.setVisibility(View.GONE);
				
				//ADD TO LAYOUT
				mainContent.addView(row);	
			}
			catch(Exception ex){ }
		}
		
		ECHO.Stop_Progress();
		// Returns to the top, since the new list replaces whatever was scrolled before.
		scrollView.scrollTo(0, 0);
	}
	
	/**
	 * Renders one ticket's conversation from Load_ViewTicket's response. JSON failures fall back
	 * to an empty "messages" array, which shows a notice and leaves the existing content in place.
	 * The reply panel depends on currentStatus rather than on the messages, so a closed ticket (5)
	 * shows its history without reply controls.
	 */
	void Show_ViewTicket(String hold){
		try{
			//UI LAYOUT
			bottomPanel.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			
			//LOAD JSON
			JSONObject start = new JSONObject();
			JSONArray messages = new JSONArray();
			try{ start = new JSONObject(hold); } catch(Exception ex){ }
			try{ messages = start.getJSONArray("messages"); } catch(Exception ex){ }
			
			if(messages.length() < 1){
				String title = "Support";
				String message = "There is no conversation history to show for this ticket at this time. Please try your request again later.";
				ECHO.Show_Message(Support.this, title, message, -1);
				ECHO.Stop_Progress();
			}
			else{
				//CREATE ROWS
				scrollView.setBackgroundColor(Color.TRANSPARENT);
				mainContent.removeAllViews();
				for(int i = 0; i < messages.length(); i++){
					try{ 
						//PARSE
						JSONObject object = messages.getJSONObject(i);
						String message_date = object.getString("message_date"); 
						String username = object.getString("username");
						String message = object.getString("message");

						//IDENTIFIE CLIENT
						RelativeLayout row;
						// A username containing "@" is treated as the ticket owner and gets the
						// user layout; any other name gets the admin layout and the colour Echo
						// returns for "Admin".
						if(username.contains("@")) row = (RelativeLayout)inflater.inflate(R.layout.support_viewticket, null);
						else row = (RelativeLayout)inflater.inflate(R.layout.support_viewticket_admin, null);

						//SETUP ROW
						row.setFocusable(true);
						TextView username_text = (TextView)row.findViewById(R.id.support_viewticket_username);
						username_text.setText(username);
						if(!username.contains("@")) username_text.setTextColor(ECHO.Return_Shout_Username("Admin"));
						
						//DATE
						TextView date_text = (TextView)row.findViewById(R.id.support_viewticket_date);
						date_text.setText(Get_Date(message_date) + " at " + Get_Time(message_date));

						//MESSAGE
						String message_final = Html.fromHtml(message).toString();
						TextView message_text = (TextView)row.findViewById(R.id.support_viewticket_message);
						if(message_final.length() > 0) message_text.setText(message_final);
						else message_text.setVisibility(View.GONE);

						//ADD TO LAYOUT
						mainContent.addView(row);
					}
					catch(Exception ex){	}
				}
			}
			
			//DISALLOW RESPONSE IF CLOSED
			if(currentStatus == 5) bottomPanel.setVisibility(View.GONE);
			else{
				bottomPanel.setVisibility(View.VISIBLE);
				Button responseBtn = (Button)findViewById(R.id.support_bonusbar_response);
				Button closeBtn = (Button)findViewById(R.id.support_bonusbar_close);
				// Listeners are assigned again on every render; setOnClickListener replaces the
				// previous one, so repeated refreshes do not stack handlers.
				responseBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Show_AddComment_Dialog();
					}
				});
				closeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CloseTicket_Logic();
					}
				});
			}
			
			//SCROLL TO BOTTOM
			scrollView.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        scrollView.fullScroll(ScrollView.FOCUS_DOWN);  
			    }
			}, 300);
			
			ECHO.Stop_Progress();
		}
		catch(Exception ex){
			Log.d("DSM", "View Ticket Error: " + ex.getMessage());
			ECHO.Stop_Progress();
		}
	}
	
	/**
	 * Builds the new-ticket form. The toolbar close button is turned into a send button by giving
	 * it the refresh button's layout params and the send-arrow background; its handler, on page 2,
	 * routes to Create_Ticket. subjectEdit, messageEdit and spinner are looked up only after the
	 * form is added to mainContent, and Create_Ticket reads all three.
	 */
	void Show_AddTicket(){
		attachmentUri = null;
		ECHO.Show_Progress(Support.this, "", "Please Wait...");
		Echo.UI.Set_Title((TextView)findViewById(R.id.top_logo), "Create a Ticket");
		
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setLayoutParams(refreshButton.getLayoutParams());
		closeButton.setBackgroundResource(R.drawable.icon_support_sendarrow);
		
		refreshButton.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.GONE);
		
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.support_addticket, null);
		scrollView.setBackgroundColor(Color.WHITE);
		mainContent.removeAllViews();
		
		Button sendButton = (Button)layout.findViewById(R.id.support_addticket_send);
		sendButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Subject and message must both be non-empty; otherwise a notice is shown and
				// nothing is sent.
				if(subjectEdit.getText().toString().length() > 0 && messageEdit.getText().toString().length() > 0) (new Create_Ticket()).execute();
				else{
					String message = "Please ensure you have added a subject and a message before attempting to create a new ticket.";
					ECHO.Show_Message(Support.this, "Opinion-Hub", message, -1);
				}
			}
		});
		
		mainContent.addView(layout);
		Create_Category_Spinner();
		subjectEdit = (EditText)mainContent.findViewById(R.id.support_addticket_subjectedit);
		messageEdit = (EditText)mainContent.findViewById(R.id.support_addticket_messageedit);
		ECHO.Stop_Progress();
	}
	
	/**
	 * Fills the category spinner with titles in the same order as Get_CategoryId's table;
	 * Create_Ticket maps the selected title back to an id by its text, not by its position.
	 * Example: the eleventh entry, "Bugs", sends category 11, while "Other" sends 99.
	 */
	void Create_Category_Spinner(){
		spinner = (Spinner)mainContent.findViewById(R.id.support_addticket_categoryspinner);
	    spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Forwards the touch to performClick and returns false, so the spinner still
				// handles the touch and opens as usual.
				v.performClick();
				return false;
			}
		});
	    
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { }
			public void onNothingSelected(AdapterView<?> arg0) { }
	    });

	    //CREATE SPINNER
	    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(spinnerAdapter);
	    
	    //ADD VALUES
	    spinnerAdapter.add("General");
	    spinnerAdapter.add("Suggestion");
	    spinnerAdapter.add("Reply To Inbox");
	    spinnerAdapter.add("Offer Not Working");
	    spinnerAdapter.add("Manual Amazon");
	    spinnerAdapter.add("Order");
	    spinnerAdapter.add("Game");
	    spinnerAdapter.add("Account");
	    spinnerAdapter.add("Report Inbox");
	    spinnerAdapter.add("Lottery & Games");
	    spinnerAdapter.add("Bugs");
	    spinnerAdapter.add("Referral");
	    spinnerAdapter.add("Verify Identity");
	    spinnerAdapter.add("Account Cancellation");
	    spinnerAdapter.add("Exchange Amazon GC");
	    spinnerAdapter.add("Non Credit Request");
	    spinnerAdapter.add("Other");
	    
	    //UPDATE
	    spinnerAdapter.notifyDataSetChanged();
	    
	    // Starts on "General" (category 1) without animation.
	    spinner.setSelection(0, false);
	}
	
	//TOOLS
	String Get_StatusTitle(int status){
		// Maps a ticket status code to its label; 2 or any other unlisted code gives an empty
		// string, so the row then reads just "Status: ".
		String hold = "";
		switch(status){
			case 1: hold = "Pending"; break;
			case 3: hold = "Under Review"; break;
			case 4: hold = "Replied"; break;
			case 5: hold = "Closed"; break;
		}
		return hold;
	}
	
	String Get_CategoryTitle(int category){
		// Inverse of Get_CategoryId; unknown ids, including 0, give an empty string. The ids jump
		// from 15 to 98 and 99.
		String hold = "";
		switch(category){
			case 1: hold = "General"; break;
			case 2: hold = "Suggestion"; break;
			case 3: hold = "Reply To Inbox"; break;
			case 4: hold = "Offer Not Working"; break;
			case 5: hold = "Manual Amazon"; break;
			case 6: hold = "Order"; break;
			case 7: hold = "Game"; break;
			case 8: hold = "Account"; break;
			case 9: hold = "Report Inbox"; break;
			case 10: hold = "Lottery & Games"; break;
			case 11: hold = "Bugs"; break;
			case 12: hold = "Referral"; break;
			case 13: hold = "Verify Identity"; break;
			case 14: hold = "Account Cancellation"; break;
			case 15: hold = "Exchange Amazon GC"; break;
			case 98: hold = "Non Credit Request"; break;
			case 99: hold = "Other"; break;
		}
		return hold;
	}
	
	int Get_CategoryId(String title){
		// Exact, case-sensitive match against the spinner titles; a title that matches none
		// returns 0.
		int hold = 0;
		if(title.equals("General")) hold = 1;
		else if(title.equals("Suggestion")) hold = 2;
		else if(title.equals("Reply To Inbox")) hold = 3;
		else if(title.equals("Offer Not Working")) hold = 4;
		else if(title.equals("Manual Amazon")) hold = 5;
		else if(title.equals("Order")) hold = 6;
		else if(title.equals("Game")) hold = 7;
		else if(title.equals("Account")) hold = 8;
		else if(title.equals("Report Inbox")) hold = 9;
		else if(title.equals("Lottery & Games")) hold = 10;
		else if(title.equals("Bugs")) hold = 11;
		else if(title.equals("Referral")) hold = 12;
		else if(title.equals("Verify Identity")) hold = 13;
		else if(title.equals("Account Cancellation")) hold = 14;
		else if(title.equals("Exchange Amazon GC")) hold = 15;
		else if(title.equals("Non Credit Request")) hold = 98;
		else if(title.equals("Other")) hold = 99;
		return hold;
	}
	
	/**
	 * Returns the text before the first "T" of a timestamp, so "DTt" gives "D". Without a "T",
	 * indexOf is -1 and substring throws StringIndexOutOfBoundsException.
	 */
	String Get_Date(String timestamp){
		String date = timestamp.substring(0, timestamp.indexOf("T"));
		return date;
	}
	
	/**
	 * Returns everything after the first "T". Without one, indexOf + 1 is 0 and the whole string
	 * comes back unchanged.
	 */
	String Get_Time(String timestamp){
		String time = timestamp.substring(timestamp.indexOf("T") + 1);
		return time;
	}

	
	/**
	 * Prepares the window, layout and helpers only; building a page waits for onStart, which calls
	 * Start and relies on the layout set here.
	 */
	@Override
    public void onCreate(Bundle icicle) {    	
    	try{
	    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

	    	//STOP KEYBOARD FROM POPPING UP
	    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure
	        // displays.
	        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

			//ANIMATION
	    	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	    	
	    	//SET DEFAULT THEME
	    	setTheme(R.style.AppTheme);

	    	//SET CONTENT LAYOUT
			setContentView(R.layout.support);
	        
	        //CALL PARENT EVENT
	        super.onCreate(icicle);
	        
			//DECLARES
			HEL = new Helper(this);
	        // Helper serves the options menu; Echo handles every message, progress, toast and
	        // image call; io receives the application context.
	        ECHO = new Echo(this);
	        io = new Echo.IO(Support.this.getApplicationContext());
	        
	    	//ARGUMENTS
	    	access_token = getIntent().getStringExtra("access_token");
    	}
    	catch(Exception ex){ }
    }
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent() calls see the new extras; Start, which
		// reads the page extras, runs only while hasStarted is false.
		setIntent(intent);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_support, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean hold = false;
    	// Delegates the chosen item to Helper; any exception finishes the activity and reports the
    	// item as not handled.
    	try{ HEL.Options_ItemSelected(this, ECHO, item, access_token); hold = true; }
    	catch(Exception ex){ Support.this.finish(); hold = false; }
    	return hold;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation handling goes through the same Echo helper that onResume calls.
        Echo.UI.updateOrientationConfiguration(this, this);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same step-up logic as the toolbar back button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			try{ BackButton_Logic(); }
			catch(Exception ex){ }
		}
		return false;
    }
	
	@Override
    public void onDestroy() { 
        super.onDestroy(); 
    } 
    
    @Override
    public void onStart() { 
        super.onStart(); 
        // hasStarted lets Start run successfully only once, so later onStart calls, such as on
        // returning from another activity, do not rebuild the page.
        if(!hasStarted){
	        if(this.access_token != null) Start();
	        else{
	        	DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Support.this.finish();
					}
				};
	        	// Without a token nothing loads; the single button finishes the activity.
	        	ECHO.Show_Message_WithListeners(this, "Opinion-Hub", "There was a problem authorizing you for customer support. Please try your request again later", -1, "OK", pos, null, null, null, null);
	        }
        }
    }
    
    @Override
    public void onPause() { 
        super.onPause(); 
    }
    
    @Override
    public void onStop() { 
        super.onStop(); 
    } 
    
    @Override
    public void onResume() { 
        super.onResume();
        Echo.UI.updateOrientationConfiguration(Support.this, this);
    }
    
  //AVATAR PICTURE
  	private class Task_UserImage extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute(){ }
	    @Override
	    protected Void doInBackground(String... get){
	    	// AsyncTask worker threads are reused and Looper.prepare throws on a thread that
	    	// already has a Looper, so that exception is ignored; every task below repeats this.
	    	try{ Looper.prepare(); } catch(Exception ex) { }
	    	// The result goes into the avatarImage field; a failed load leaves it unchanged.
	    	try{ avatarImage = Echo.loadImage(avatarurl); } catch(Exception ex){ } 
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){ }
	}
	
	//GET TICKETS
    private class Load_Tickets extends AsyncTask<String, Void, Void>{
    	/**
    	 * Defaults used when the request fails: statusCode stays 0, which onPostExecute treats as
    	 * an error.
    	 */
    	String hold = "[]";
		int statusCode = 0;
		
		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before the request: shows progress, sets the title and clears
			// the content so stale rows are not shown while loading.
			ECHO.Show_Progress(Support.this, "", "Loading Tickets...");
			Echo.UI.Set_Title((TextView)findViewById(R.id.top_logo), "My Tickets");
			refreshButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.GONE);
			mainContent.removeAllViews();
		}
	    @Override
	    protected Void doInBackground(String... get){
	    	try{ Looper.prepare(); } catch(Exception ex) { }
			try{
				//MY TICKETS API (token, tickets)
				String[] response_array = Data.Support(Support.this.access_token);
				hold = response_array[0];
				statusCode = Integer.parseInt(response_array[1]);
			}
			catch(Exception ex){ }	
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){
			try{
				// Only 200 renders, and Show_Tickets then stops the progress dialog; any other
				// code shows an error and steps back, which from the list returns to the menu.
				if(statusCode == 200) Show_Tickets(hold);
				else{
					String title = "Opinion-Hub";
					String message = "There was a problem loading your support tickets. Please try again later";
					ECHO.Show_Message(Support.this, title, message, -1);
					ECHO.Stop_Progress();
					BackButton_Logic();
				}
			}
			catch(Exception ex){ }
		}
	}
    
    //GET CURRENT TICKET
    private class Load_ViewTicket extends AsyncTask<Integer, Void, Void>{
    	String hold = "[]";
		int statusCode = 0;
		
		@Override
		protected void onPreExecute(){
			ECHO.Show_Progress(Support.this, "", "Loading Ticket...");
			Echo.UI.Set_Title((TextView)findViewById(R.id.top_logo), "Conversation");
		}
	    @Override
	    protected Void doInBackground(Integer... get){
	    	try{ Looper.prepare(); } catch(Exception ex) { }
			try{
				//VIEW TICKET API (token, ticketId)
				String[] response_array = Data.Support_ViewTicket(Support.this.access_token, currentTicketId);
				hold = response_array[0];
				statusCode = Integer.parseInt(response_array[1]);
			}
			catch(Exception ex){ }	
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){
			try{
				// On failure BackButton_Logic resets sub-page 1 to 0, which reloads the ticket
				// list.
				if(statusCode == 200) Show_ViewTicket(hold);
				else{
					String title = "Opinion-Hub";
					String message = "There was a problem loading this ticket. Please try again later";
					ECHO.Show_Message(Support.this, title, message, -1);
					ECHO.Stop_Progress();
					BackButton_Logic();
				}
			}
			catch(Exception ex){	}
		}
	}
    
    
    //ADD TICKET
    private class Create_Ticket extends AsyncTask<Integer, Void, Void>{
    	String hold = "[]";
		int statusCode = 0;
		String[] response = null;
		
		@Override
		protected void onPreExecute(){
			ECHO.Show_Progress(Support.this, "", "Creating Ticket...");
		}
	    @Override
	    protected Void doInBackground(Integer... get){
	    	try{ Looper.prepare(); } catch(Exception ex) { }
			// The category id comes from the spinner's displayed title through Get_CategoryId.
			int cat_id = Get_CategoryId(spinner.getSelectedItem().toString());
			try{
				//MY TICKETS API (token, category, subject, message)
				response = Data.Support_CreateNew(Support.this.access_token, cat_id, subjectEdit.getText().toString(), messageEdit.getText().toString());
				hold = response[0];
				statusCode = Integer.parseInt(response[1]);
			}
			catch(Exception ex){
				Log.d("DSM", "Create ticket send error: " + ex.getMessage()); 
			}	
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){
			try{
				Log.d("DSM", "Create Ticket Response: " + hold);
				// Success moves to the ticket list so the new ticket appears; on failure the
				// server's JSON "message" is shown if it can be read, otherwise a generic notice.
				if(statusCode == 200){
					String title = "Support";
					String message = "Your ticket was successfully created. \n\nPlease wait for a response from the ticket admin before replying again. Doing so can delay subsequent reponses.";
					ECHO.Show_Message(Support.this, title, message, -1);
					currentPage = 1;
					currentSubPage = 0;
					Load_Page();
				}
				else{
					try{
						JSONObject response = new JSONObject(hold);
						String title = "Support";
						String message = response.getString("message");
						ECHO.Show_Message(Support.this, title, message, -1);
					}
					catch(Exception ex){
						String title = "Support";
						String message = "Your ticket could not be created. Please try your request again later.";
						ECHO.Show_Message(Support.this, title, message, -1);
					}
				}
			}
			catch(Exception ex){	}
			finally{
				/* HIDE KEYBOARD */ try{ Echo.UI.Hide_Keyboard(Support.this, subjectEdit); } catch(Exception ex){ }
				/* HIDE KEYBOARD */ try{ Echo.UI.Hide_Keyboard(Support.this, messageEdit); } catch(Exception ex){ }
				// In finally so the progress dialog from onPreExecute closes on every path; each
				// keyboard call has its own try, so one failing does not skip the other.
				ECHO.Stop_Progress();
			}
		}
	}
    
    
  //CLOSE TICKET
    private class Close_Ticket extends AsyncTask<Integer, Void, Void>{
    	String hold = "[]";
		int statusCode = 0;
		
		@Override
		protected void onPreExecute(){
			ECHO.Show_Progress(Support.this, "", "Closing Ticket...");
		}
	    @Override
	    protected Void doInBackground(Integer... id){
	    	try{ Looper.prepare(); } catch(Exception ex) { }
			try{
				// Closes the ticket last opened (currentTicketId); the confirmation in
				// CloseTicket_Logic is what starts this task.
				String[] response_array = Data.Support_CloseTicket(Support.this.access_token, currentTicketId);
				hold = response_array[0];
				statusCode = Integer.parseInt(response_array[1]);
			}
			catch(Exception ex){ }	
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){
			try{
				// After closing, the list reloads so the ticket shows its new status; on failure
				// the current screen stays as it is.
				if(statusCode == 200){
					String title = "Support";
					String message = "Your ticket was successfully closed.";
					ECHO.Show_Message(Support.this, title, message, -1);
					currentPage = 1;
					currentSubPage = 0;
					Load_Page();
				}
				else{
					String title = "Support";
					String message = "Your ticket could not be closed. Please try your request again later.";
					ECHO.Show_Message(Support.this, title, message, -1);
				}
			}
			catch(Exception ex){	}
			finally{
				ECHO.Stop_Progress();
			}
		}
	}
    
    //GET CURRENT TICKET STATUS
    private class Get_TicketStatus extends AsyncTask<String, Void, Void>{
    	String hold = "[]";
		int statusCode = 0;
		/**
		 * When true, onPostExecute rebuilds the current page once the status has been refreshed.
		 */
		boolean shouldLoadPage = false;
		
		public Get_TicketStatus(boolean _shouldLoadPage){
			shouldLoadPage = _shouldLoadPage;
		}
		
		@Override
		protected void onPreExecute(){ }
	    @Override
	    protected Void doInBackground(String... get){
	    	try{ Looper.prepare(); } catch(Exception ex) { }
			try{
				//MY TICKETS API (token, tickets)
				String[] response_array = Data.Support(Support.this.access_token);
				hold = response_array[0];
				statusCode = Integer.parseInt(response_array[1]);
				if(statusCode == 200){
					//LOAD JSON
					JSONObject start = new JSONObject();
					JSONArray tickets_array = new JSONArray();
					try{ start = new JSONObject(hold); } catch(Exception ex){ }
					try{ tickets_array = start.getJSONArray("tickets"); } catch(Exception ex){ }
					
					//PARSE TICKETS
					for(int i = 0; i < tickets_array.length(); i++){
						JSONObject ticket = tickets_array.getJSONObject(i);
						// Only the entry whose id equals currentTicketId updates currentStatus; if
						// none matches, or parsing fails, the previous status is kept.
						if(ticket.getInt("id") == currentTicketId) currentStatus = ticket.getInt("status");
					}
				}
			}
			catch(Exception ex){ Log.d("DSM", "Current Status Failed: " + ex.getMessage()); }	
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){
			// Runs on the UI thread after the status lookup, so Show_ViewTicket decides the reply
			// panel's visibility from the refreshed value.
			if(shouldLoadPage) Load_Page();
		}
	}
    
    //ADD COMMENT TO TICKET
    private class Add_Comment extends AsyncTask<String, Void, Void>{
    	String hold = "[]";
		int statusCode = 0;
		String[] response = null;
		
		@Override
		protected void onPreExecute(){
			ECHO.Show_Progress(Support.this, "", "Adding To Conversation...");
		}
	    @Override
	    protected Void doInBackground(String... get){
	    	try{ Looper.prepare(); } catch(Exception ex) { }
			try{
				//ADD COMMENT API (token, ticketId, message)
				response = Data.Support_AddComment(Support.this.access_token, currentTicketId, get[0]);
				hold = response[0];
				statusCode = Integer.parseInt(response[1]);
			}
			catch(Exception ex){ }	
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){
			try{
				if(statusCode == 200){
					// For a ticket last seen as closed (5), Get_TicketStatus refreshes
					// currentStatus before the page reloads; otherwise the conversation reloads
					// directly.
					Echo.Show_Toast(Support.this, "Your message has been sent");
					//RE-CHECK STATUS OF A CLOSED TICKET BEFORE RELOADING
					if(currentStatus == 5){
						ECHO.Show_Progress(Support.this, "", "Re-loading Ticket...");
						(new Get_TicketStatus(true)).execute();
					}
					else Load_Page();
				}
				else{
					try{
						JSONObject response = new JSONObject(hold);
						String title = "Support";
						String message = response.getString("message");
						ECHO.Show_Message(Support.this, title, message, -1);
					}
					catch(Exception ex){
						String title = "Support";
						String message;
						// The 403 rate-limit text is used only when the body carries no readable
						// "message".
						if(statusCode == 403) message = "You have attempted to add too many comments in a short period of time. Please wait until your ticket has a response from admin before attempting to respond again.";
						else message = "There was a problem adding your comment to current conversation. Please try your request again later.";
						ECHO.Show_Message(Support.this, title, message, -1);
					}
				}
			}
			catch(Exception ex){	}
			finally{
				ECHO.Stop_Progress();
			}
		}
	}
    
    //ACCOUNT BALANCE
    class Account extends AsyncTask<String, Void, Void>{
    	String hold = "[]";
		int statusCode = 0;
		
		@Override
		protected void onPreExecute(){
			ECHO.Show_Progress(Support.this, "", "Please Wait...");
		}
	    @Override
	    protected Void doInBackground(String... get){
	    	try{ Looper.prepare(); } catch(Exception ex) { }
			try{
				//PROFILE API (token)
				String[] response_array = Data.Profile(Support.this.access_token);
				hold = response_array[0];
				statusCode = Integer.parseInt(response_array[1]);
			}
			catch(Exception ex){ }	
	    	return null;
	    }
	    @Override
		protected void onPostExecute(Void result){
			try{
				Log.d("DSM", hold);
				// The "cash" value is shown only when the status is 200 and the field is present
				// and not null; a non-200 status just closes the progress dialog.
				if(statusCode == 200){
					JSONObject parse = new JSONObject(hold);
					if(!parse.isNull("cash")){
						String cash = parse.getString("cash");
						ECHO.Show_Message(Support.this, "Opinion-Hub", "You currently have $" + cash + " in your account", -1);
					}
				}
				ECHO.Stop_Progress();
			}
			catch(Exception ex){ }
		}
	}

}
