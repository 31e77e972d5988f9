/*
 * A stand-in for the app's API server, which can't be had here: the JDK's HTTP server on this
 * machine, keeping its users and tickets in memory. It answers the form posts of com.veltario.Data
 * under /api/, and one call beside the app's, /api/support/admin (id, message), answers a ticket as
 * "Admin", so that a person can play the support desk with curl.
 * Run: java server.ApiServer PORT [CASH_FILE], where CASH_FILE holds lines of user id = amount.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ApiServer {

	static class Ticket {
		int id, category, status = 1;
		String user, subject, last_reply_date;
		boolean read_by_user = true;
		List<String> messages = new ArrayList<>();

		String Json(){
			return "{\"id\":" + id + ",\"category\":" + category + ",\"status\":" + status + ",\"subject\":" + Quote(subject)
					+ ",\"last_reply_date\":" + Quote(last_reply_date) + ",\"read_by_user\":" + read_by_user + "}";
		}
	}

	public final Properties cash = new Properties();
	final Map<String, String> users = new HashMap<>();
	final List<Ticket> tickets = new ArrayList<>();
	HttpServer http;

	public static ApiServer Start(int port, String cashFile) throws Exception {
		ApiServer server = new ApiServer();
		if(cashFile != null){
			try(FileReader reader = new FileReader(cashFile)){ server.cash.load(reader); }
		}
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/api/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")){
				String[] parts = pair.split("=", 2);
				if(parts.length == 2) form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
			Object[] answer = server.Answer(exchange.getRequestURI().getPath().substring("/api/".length()), form);
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders((Integer) answer[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.http.start();
		return server;
	}

	public int Port(){
		return http.getAddress().getPort();
	}

	public void Stop(){
		http.stop(0);
	}

	// Gives {status code, JSON body}.
	synchronized Object[] Answer(String path, Map<String, String> form){
		String message = form.getOrDefault("message", "");
		if(path.equals("token")){
			if(Empty(form.get("c")) || Empty(form.get("u")) || Empty(form.get("h"))) return Error(400, "c, u and h are needed");
			String token = UUID.randomUUID().toString();
			users.put(token, form.get("u"));
			return Ok("{\"access_token\":" + Quote(token) + "}");
		}
		if(path.equals("support/admin")){
			Ticket ticket = Find(null, form.get("id"));
			if(ticket == null) return Error(404, "No such ticket");
			if(message.isEmpty()) return Error(400, "Please enter a message");
			Add_Message(ticket, "Admin", message);
			ticket.status = 4;
			ticket.read_by_user = false;
			return Ok(ticket.Json());
		}

		String user = users.get(form.get("access_token"));
		if(user == null) return Error(401, "Your session has expired");
		if(path.equals("profile")) return Ok("{\"cash\":" + Quote(cash.getProperty(user, "0.00")) + "}");
		if(path.equals("support/tickets")){
			StringBuilder json = new StringBuilder();
			for(Ticket ticket : tickets){
				if(ticket.user.equals(user)) json.append(json.length() == 0 ? "" : ",").append(ticket.Json());
			}
			return Ok("{\"tickets\":[" + json + "]}");
		}
		if(path.equals("support/create")){
			if(Empty(form.get("subject")) || message.isEmpty()) return Error(400, "Please enter a subject and a message");
			Ticket ticket = new Ticket();
			ticket.id = tickets.size() + 1;
			ticket.user = user;
			ticket.category = Integer.parseInt(form.getOrDefault("category", "1"));
			ticket.subject = form.get("subject");
			Add_Message(ticket, user + "@opinion-hub.example", message);
			tickets.add(ticket);
			return Ok(ticket.Json());
		}

		Ticket ticket = Find(user, form.get("id"));
		if(ticket == null) return Error(404, "No such ticket");
		if(path.equals("support/view")){
			ticket.read_by_user = true;
			return Ok("{\"messages\":[" + String.join(",", ticket.messages) + "]}");
		}
		if(path.equals("support/comment")){
			if(message.isEmpty()) return Error(400, "Please enter a message");
			Add_Message(ticket, user + "@opinion-hub.example", message);
			ticket.status = 1;
			return Ok(ticket.Json());
		}
		if(path.equals("support/close")){
			ticket.status = 5;
			return Ok(ticket.Json());
		}
		return Error(404, "Unknown call");
	}

	// The ticket of that id, owned by user unless user is null.
	Ticket Find(String user, String id){
		for(Ticket ticket : tickets){
			if(String.valueOf(ticket.id).equals(id) && (user == null || ticket.user.equals(user))) return ticket;
		}
		return null;
	}

	void Add_Message(Ticket ticket, String username, String message){
		ticket.last_reply_date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
		ticket.messages.add("{\"message_date\":" + Quote(ticket.last_reply_date) + ",\"username\":" + Quote(username) + ",\"message\":" + Quote(message) + "}");
	}

	static Object[] Ok(String body){
		return new Object[]{ 200, body };
	}

	static Object[] Error(int statusCode, String message){
		return new Object[]{ statusCode, "{\"message\":" + Quote(message) + "}" };
	}

	static boolean Empty(String value){
		return value == null || value.isEmpty();
	}

	static String Quote(String text){
		StringBuilder json = new StringBuilder("\"");
		for(char ch : text.toCharArray()){
			if(ch == '"' || ch == '\\') json.append('\\').append(ch);
			else if(ch < 0x20) json.append(String.format("\\u%04x", (int) ch));
			else json.append(ch);
		}
		return json.append('"').toString();
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = Start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("API server on http://127.0.0.1:" + server.Port() + "/api/");
	}
}
