/*
 * Talks to the app's web API and keeps the install referrer. The seven API methods each name an
 * endpoint path and its form fields and pass them to Call, which posts the form and reads back the
 * body. The referrer triple c, u, h sits in the private referrer preferences next to the
 * proper_installed flag, and Read_Referrer gives it back in the order Write_Referrer took it.
 */
package com.veltario;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The API client and the install referrer store. Each API call gives {response body, HTTP status code}.
 * The server's address is the system property api.url, read on each call.
 */
public class Data {

	static SharedPreferences Prefs(Context context){
		return context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
	}

	// A null value is stored as absent.
	public static void Write_Referrer(Context context, String c, String u, String h){
		Prefs(context).edit().putString("c", c).putString("u", u).putString("h", h).commit();
	}

	public static String[] Read_Referrer(Context context){
		SharedPreferences prefs = Prefs(context);
		// A missing key reads as an empty string, so a cleared or never-written store gives three
		// empty strings, not nulls.
		return new String[]{ prefs.getString("c", ""), prefs.getString("u", ""), prefs.getString("h", "") };
	}

	public static void Clear_Refs(Context context){
		// Only the referrer triple goes; the proper_installed flag in the same file stays set.
		Prefs(context).edit().remove("c").remove("u").remove("h").commit();
	}

	public static void Write_ProperInstalled(Context context){
		Prefs(context).edit().putBoolean("proper_installed", true).commit();
	}

	public static String[] Token(String user_id, String click_id, String hash) throws Exception {
		return Call("token", "u", user_id, "c", click_id, "h", hash);
	}

	public static String[] Profile(String access_token) throws Exception {
		return Call("profile", "access_token", access_token);
	}

	public static String[] Support(String access_token) throws Exception {
		return Call("support/tickets", "access_token", access_token);
	}

	public static String[] Support_ViewTicket(String access_token, int ticketId) throws Exception {
		return Call("support/view", "access_token", access_token, "id", String.valueOf(ticketId));
	}

	public static String[] Support_CreateNew(String access_token, int category, String subject, String message) throws Exception {
		return Call("support/create", "access_token", access_token, "category", String.valueOf(category), "subject", subject, "message", message);
	}

	public static String[] Support_CloseTicket(String access_token, int ticketId) throws Exception {
		return Call("support/close", "access_token", access_token, "id", String.valueOf(ticketId));
	}

	public static String[] Support_AddComment(String access_token, int ticketId, String message) throws Exception {
		return Call("support/comment", "access_token", access_token, "id", String.valueOf(ticketId), "message", message);
	}

	// POSTs the name and value pairs as a form to api.url + /api/ + path.
	static String[] Call(String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs alternate name, value; names go in as written and values are URL-encoded, so
		// Call("x", "a", "1 2") sends a=1+2.
		for(int i = 0; i < pairs.length; i += 2)
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));

		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.url", "https://www.opinion-hub.example") + "/api/" + path).openConnection();
		// setDoOutput(true) makes this a POST; the form is written and the stream closed before
		// the status is read.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();

		int statusCode = connection.getResponseCode();
		// For a status of 400 or more getInputStream throws, so the error stream is read instead
		// and the server's error body still comes back.
		InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter matches only at the start of input, so next() takes the whole body as
		// one token; an empty body gives an empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return new String[]{ body, String.valueOf(statusCode) };
	}
}
