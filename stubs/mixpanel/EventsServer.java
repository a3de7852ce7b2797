/*
 * Stand-in for Mixpanel's events server, which can't be reached here: it listens on 127.0.0.1,
 * decodes the events that Mixpanel's flush posts to /track, prints each one and keeps them for
 * the caller. Every other path gets an empty answer.
 */
package mixpanel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsServer
{
	private final HttpServer server;
	public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();

	/**
	 * Port 0 picks a free one.
	 */
	public EventsServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The properties of the events of that name for that distinct id, in the order they arrived.
	 * Until at least count have arrived, it calls flush and looks again, for ten seconds at most.
	 */
	public List<JSONObject> waitFor(String name, String distinctId, int count, Runnable flush) throws InterruptedException
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		for(int i = 0; i < 50; i++)
		{
			found.clear();
			for(JSONObject event : events)
			{
				JSONObject properties = event.optJSONObject("properties");
				if(name.equals(event.optString("event")) && distinctId.equals(properties.optString("distinct_id")))
				{
					found.add(properties);
				}
			}
			if(found.size() >= count) break;
			flush.run();
			Thread.sleep(200);
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = "";
		if(exchange.getRequestURI().getPath().equals("/track"))
		{
			answer = "1";
			for(String field : body.split("&"))
			{
				if(!field.startsWith("data=")) continue;
				byte[] json = Base64.getDecoder().decode(URLDecoder.decode(field.substring(5), "UTF-8"));
				try {
					JSONArray batch = new JSONArray(new String(json, StandardCharsets.UTF_8));
					for(int i = 0; i < batch.length(); i++)
					{
						JSONObject event = batch.getJSONObject(i);
						System.out.println("received " + event.getString("event") + " " + event.getJSONObject("properties"));
						events.add(event);
					}
				} catch (JSONException e) {
					answer = "0";
				}
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
