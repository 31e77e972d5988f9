/*
 * Exercises the Support activity against Host's test server: the ticket list, the new ticket form,
 * a ticket's conversation, a reply with an image attached, closing, and the messages for a missing
 * or unknown token and for empty fields. Tickets come either through the screen or straight
 * through Data and the server's support/admin call, then Support starts with a token from Token(),
 * which posts the same c, u and h as MainTest's link. Click and Press idle the main looper after
 * acting, so each assertion sees the outcome of the server call the click started.
 */
package com.veltario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends Host {

	Support Start_Support(String access_token){
		Support support = Robolectric.buildActivity(Support.class, new Intent().putExtra("access_token", access_token)).setup().get();
		Idle();
		return support;
	}

	/**
	 * Each call asks for a new token, but every one maps to user 7, so tokens made in one test see
	 * the same tickets.
	 */
	static String Token() throws Exception {
		return new JSONObject(Data.Token("7", "11", "abc")[0]).getString("access_token");
	}

	static void Click(View view){
		view.performClick();
		Idle();
	}

	/**
	 * The parent may be the activity's decor view or a dialog's root, so the same helper fills
	 * either.
	 */
	static void Type(View parent, int id, String text){
		((EditText) parent.findViewById(id)).setText(text);
	}

	/**
	 * The rows of the current screen: menu entries, tickets or conversation messages.
	 */
	static LinearLayout Rows(Support support){
		return support.findViewById(R.id.support_content);
	}

	static String Title(Support support){
		return ((TextView) support.findViewById(R.id.top_logo)).getText().toString();
	}

	static String Text(View parent, int id){
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void Creates_Lists_And_Opens_A_Ticket() throws Exception {
		Support support = Start_Support(Token());
		assertEquals("Support", Title(support));
		// Row 1 of the menu opens the new ticket form, while row 0, used further down, opens the
		// ticket list.
		Click(Rows(support).getChildAt(1));
		Type(support.getWindow().getDecorView(), R.id.support_addticket_subjectedit, "No credit");
		Type(support.getWindow().getDecorView(), R.id.support_addticket_messageedit, "My survey did not pay");
		((Spinner) support.findViewById(R.id.support_addticket_categoryspinner)).setSelection(10);
		// The spinner position 10 set above is expected to read Category: Bugs in the list below.
		Click(support.findViewById(R.id.support_addticket_send));
		assertTrue(Message().startsWith("Your ticket was successfully created."));

		// After creation the screen shows the list, holding just this ticket.
		assertEquals(1, Rows(support).getChildCount());
		View row = Rows(support).getChildAt(0);
		assertEquals("No credit", Text(row, R.id.support_tickets_title));
		// The server gives a new ticket status 1, expected here to read Pending.
		assertEquals("Status: Pending", Text(row, R.id.support_tickets_status));
		assertEquals("Category: Bugs", Text(row, R.id.support_tickets_category));

		Click(row);
		assertEquals("Conversation", Title(support));
		// One message only: the one the ticket was made with.
		assertEquals(1, Rows(support).getChildCount());
		assertEquals("My survey did not pay", Text(Rows(support).getChildAt(0), R.id.support_viewticket_message));
		assertEquals(View.VISIBLE, support.findViewById(R.id.support_bottompanel).getVisibility());
	}

	@Test
	public void Answers_And_Closes_A_Ticket() throws Exception {
		String token = Token();
		// Each test starts its own server, which numbers tickets from 1, so this ticket has id 1
		// for the admin answer below.
		Data.Support_CreateNew(token, 1, "No credit", "My survey did not pay");
		Data.Call("support/admin", "id", "1", "message", "Which survey?");
		Support support = Start_Support(token);
		Click(Rows(support).getChildAt(0));
		View row = Rows(support).getChildAt(0);
		// An admin's answer not yet read shows in red, with its status.
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.support_tickets_title)).getCurrentTextColor());
		// Status 4, which support/admin sets, is expected to read Replied.
		assertEquals("Status: Replied", Text(row, R.id.support_tickets_status));

		Click(row);
		// The conversation lists the user's message and then the admin's, in that order.
		assertEquals(2, Rows(support).getChildCount());
		assertEquals("Admin", Text(Rows(support).getChildAt(1), R.id.support_viewticket_username));

		Click(support.findViewById(R.id.support_bonusbar_response));
		// The edit field's root view is the dialog's, which gives access to its attach and send
		// buttons.
		View dialog = Dialog().findViewById(R.id.support_dialog_response_message_edit).getRootView();
		Type(dialog, R.id.support_dialog_response_message_edit, "The one of Monday");
		Click(dialog.findViewById(R.id.support_dialog_bottombar_attach));
		// Attaching starts a pick activity for a result; receiveResult hands back an image Uri as
		// if the user had chosen it, and Support keeps it in attachmentUri.
		ShadowActivity.IntentForResult pick = shadowOf(support).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri image = Uri.parse("content://media/external/images/media/1");
		shadowOf(support).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(image, support.attachmentUri);
		Click(dialog.findViewById(R.id.support_dialog_bottombar_send));
		assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
		// The reply joins the conversation as its third message.
		assertEquals(3, Rows(support).getChildCount());

		Click(support.findViewById(R.id.support_bonusbar_close));
		// Closing asks first; only this confirm label goes on to the close call.
		Press("Yes, continue");
		assertEquals("Your ticket was successfully closed.", Message());
		// After closing, the screen is back on the list, where status 5 is expected to read
		// Closed.
		assertEquals("Status: Closed", Text(Rows(support).getChildAt(0), R.id.support_tickets_status));

		// Back goes from the list to the menu, and from the menu finishes the activity.
		Click(support.findViewById(R.id.support_back_button));
		assertEquals("Support", Title(support));
		Click(support.findViewById(R.id.support_back_button));
		assertTrue(support.isFinishing());
	}

	@Test
	public void Shows_The_Errors_Of_The_Ticket_List() throws Exception {
		// Without a token the authorizing message shows at once, and OK closes the screen.
		Support support = Start_Support(null);
		assertTrue(Message().startsWith("There was a problem authorizing you for customer support."));
		Press("OK");
		assertTrue(support.isFinishing());

		// An unknown token gets 401: the message, and back to the menu.
		support = Start_Support("expired");
		Click(Rows(support).getChildAt(0));
		assertEquals("There was a problem loading your support tickets. Please try again later", Message());
		assertEquals("Support", Title(support));

		// A valid token with no tickets gets its own message and also stays on the menu.
		support = Start_Support(Token());
		Click(Rows(support).getChildAt(0));
		assertEquals("You have no support tickets to show at this time.", Message());
		assertEquals("Support", Title(support));
	}

	@Test
	public void Shows_The_Errors_Of_A_New_Ticket() throws Exception {
		Support support = Start_Support(Token());
		Click(Rows(support).getChildAt(1));
		Click(support.findViewById(R.id.support_addticket_send));
		// This text differs from the server's, so the form's own check stops an empty send before
		// any call.
		assertEquals("Please ensure you have added a subject and a message before attempting to create a new ticket.", Message());

		// The top button asks first and sends empty fields; the server's message is shown.
		Click(support.findViewById(R.id.support_delete_button));
		Press("Continue");
		assertEquals("Please enter a subject and a message", Message());
		// A fresh token for the same user 7 sees every ticket of that user, so an empty list
		// proves the empty send created nothing.
		assertEquals(0, new JSONObject(Data.Support(Token())[0]).getJSONArray("tickets").length());
	}
}
