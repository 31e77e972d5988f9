/*
 * Drives the Main activity under Robolectric against Host's local test server, covering the
 * consent dialog, a session taken from a VIEW link or a stored install referrer, and the options
 * menu. Start_Main writes the consent flag to Echo's preferences first when asked, builds Main
 * through setup and then idles the main looper, so dialogs and pages that follow background work
 * are in place before the assertions read them. The c, u and h of LINK reappear in SURVEY, the
 * address expected to load.
 */
package com.veltario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.echo.Echo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends Host {

	static final String LINK = "http://www.opinion-hub.example/app?c=11&u=7&h=abc";
	static final String SURVEY = "https://www.opinion-hub.example/offers/action/native_app_iframe_redirect?c=11&u=7&h=abc";

	static Main Start_Main(String link, boolean consented){
		// The flag is written before the activity is built, so Main finds consent already given
		// and asks nothing.
		if(consented) new Echo.IO(RuntimeEnvironment.getApplication()).Write_Boolean(Echo.Data.privacyConsent, true);
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		Idle();
		return main;
	}

	static String Shown_Url(Activity activity){
		return shadowOf((WebView) activity.findViewById(R.id.ys_main_webview)).getLastLoadedUrl();
	}

	/**
	 * Builds a fresh menu through the activity's own onCreateOptionsMenu and selects the item by
	 * its title, as a tap would.
	 */
	static void Choose(Activity activity, String title){
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findMenuItem(title));
		Idle();
	}

	@Test
	public void Consent_Declined_Closes(){
		Main main = Start_Main(LINK, false);
		assertEquals("Opinion-Hub License", shadowOf(Dialog()).getTitle().toString());
		// A link that arrives while the consent is asked waits for it.
		main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
		Press("I Decline");
		// Declining finishes Main, and the link that waited never loads a page.
		assertTrue(main.isFinishing());
		assertNull(Shown_Url(main));
	}

	@Test
	public void Consent_Accepted_Is_Remembered_Then_The_Link_Is_Handled(){
		Main main = Start_Main(LINK, false);
		// Press compares labels with equals, so the leading space of this button's text must be
		// given.
		Press(" I Accept");
		// The consent dialog was shown first, so the progress dialog that accepting brings up is
		// the second.
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("Please Wait...", shadowOf(wait).getMessage().toString());
		assertEquals(SURVEY, Shown_Url(main));

		// With consent not set by the test this time, no dialog shows: the accepted consent was
		// stored, and without a link there is no session.
		Start_Main(null, false);
		assertEquals("No session has been initialized.", Message());
	}

	@Test
	public void Link_Gets_A_Token_And_Loads_The_Survey() throws Exception {
		Main main = Start_Main(LINK, true);
		assertEquals(SURVEY, Shown_Url(main));
		// The token Main kept is known to the server, which answers the profile call with 200.
		assertEquals("200", Data.Profile(main.access_token)[1]);
	}

	@Test
	public void Install_Referrer_Is_Used_Once_When_There_Is_No_Link(){
		Send_Referrer("?c=11&u=7&h=abc");
		// The broadcast alone sets proper_installed in the referrer preferences, before Main has
		// started.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("referrer", 0).getBoolean("proper_installed", false));
		assertEquals(SURVEY, Shown_Url(Start_Main(null, true)));

		// The referrer was used up by the first start, so a second start without a link loads
		// nothing and reports no session.
		Main again = Start_Main(null, true);
		assertNull(Shown_Url(again));
		assertEquals("No session has been initialized.", Message());
	}

	@Test
	public void No_Session_Shows_The_Message_And_Closes(){
		Main main = Start_Main(null, true);
		assertEquals("No session has been initialized.", Message());
		Press("OK");
		assertTrue(main.isFinishing());

		// A link without h is no session either; then any menu item closes.
		main = Start_Main("http://www.opinion-hub.example/app?c=11&u=7", true);
		assertEquals("No session has been initialized.", Message());
		Choose(main, "FAQ");
		assertTrue(main.isFinishing());
		// Closing from the menu starts no other screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void Menu_Opens_The_Pages_Support_And_Exit() throws Exception {
		Main main = Start_Main(LINK, true);
		// Each row holds the menu title, the class simple name expected to start, and the end of
		// the page address that class loads.
		String[][] pages = { { "Terms and Conditions", "Terms", "terms" }, { "FAQ", "FAQ", "faq" }, { "Privacy Policy", "Privacy", "privacy" } };
		for(String[] page : pages){
			Choose(main, page[0]);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals("com.veltario." + page[1], intent.getComponent().getClassName());
			// The started screen is built from the intent's own class to check the page it loads.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			assertEquals("http://www.opinion-hub.example/partner/" + page[2], Shown_Url(screen));
		}

		Choose(main, "Contact Support");
		Intent support = shadowOf(main).getNextStartedActivity();
		assertEquals(Support.class.getName(), support.getComponent().getClassName());
		assertNotNull(main.access_token);
		// Support gets Main's token through the access_token extra.
		assertEquals(main.access_token, support.getStringExtra("access_token"));

		assertFalse(main.isFinishing());
		Choose(main, "Exit");
		assertTrue(main.isFinishing());
	}

	@Test
	public void My_Account_Shows_The_Balance(){
		// The amount is keyed by user 7, the u of LINK, and My Account puts it into the message.
		server.cash.setProperty("7", "12.50");
		Main main = Start_Main(LINK, true);
		Choose(main, "My Account");
		assertEquals("You currently have $12.50 in your account", Message());
	}
}
