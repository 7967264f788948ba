package selnotia.http;

import org.json.JSONObject;

/**
 * Receives the reply of an HttpAsyn request on the request's own thread: the server's JSON, an
 * error JSON (ret false with connect_failed or session_failed) or null.
 */
public interface HttpAsynCallback {
	public void dealWithData(JSONObject json);
}
