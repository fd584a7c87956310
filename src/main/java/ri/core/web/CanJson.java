package ri.core.web;

/**
 * Something that can give itself as JSON (a JSONObject, JSONArray or plain value).
 */
public interface CanJson
{
	public Object toJson();
}
