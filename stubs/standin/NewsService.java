/*
 * Stand-in for the news service of news-service.example: services/news.php?lid=ID (the news items
 * published after item ID) and services/news_img.php?id=ID (that item's picture). The items are those
 * of data/news.json; an item with an "image_color" has a picture, a PNG of that colour.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NewsService {

	/** The items of the data file, oldest first. */
	private static List<JSONObject> items() throws IOException, JSONException {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(StandInServer.DATA.resolve("news.json")), StandardCharsets.UTF_8));
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
		items.sort(Comparator.comparing(item -> OffsetDateTime.parse(item.optString("date"))));
		return items;
	}

	/** The items published after item lid, oldest first; all of them when lid names no item. */
	static StandInServer.Reply news(Map<String, String> query) throws IOException, JSONException {
		List<JSONObject> items = items();
		int from = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getString("id").equals(query.get("lid"))) from = i + 1;
		}
		JSONArray result = new JSONArray();
		for (JSONObject item : items.subList(from, items.size())) {
			boolean hasImage = item.has("image_color");
			result.put(new JSONObject()
					.put("id", item.getString("id"))
					.put("date", item.getString("date"))
					.put("url", item.getString("url"))
					.put("title", item.getString("title"))
					.put("content", item.getString("content"))
					.put("image", hasImage ? "http://news-service.example/services/news_img.php?id=" + item.getString("id") : "")
					.put("image_type", hasImage ? "image/png" : ""));
		}
		return StandInServer.Reply.json(result.toString());
	}

	static StandInServer.Reply image(Map<String, String> query) throws IOException, JSONException {
		for (JSONObject item : items()) {
			if (item.getString("id").equals(query.get("id")) && item.has("image_color")) {
				return StandInServer.Reply.png(StandInServer.solidPng(480, 270, Integer.parseInt(item.getString("image_color").substring(1), 16)));
			}
		}
		return StandInServer.Reply.status(404);
	}
}
