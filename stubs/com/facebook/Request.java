// Stand-in for the Facebook SDK 3 class com.facebook.Request: a Graph API request. No network: the
// answers come from memory, on the main looper (the real one calls back on the UI thread):
// GET /me -> the session's user; GET /me/friends -> {"data":[]}; GET /me/apprequests -> {"data":[..]} of
// the game requests sent through WebDialog's requests dialog (APP_REQUESTS); POST /me/feed -> {"id":post id}
// (kept in POSTS); DELETE "/" with "ids"="a,b" (or DELETE "/<id>") removes those requests -> {"a":true,..}.
// A session that is not open gets an OAuth error.
package com.facebook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	/** Game requests sent, each {"id","from","to":{"id"},"message","data"}, as /me/apprequests lists them. */
	public static final List<JSONObject> APP_REQUESTS = new ArrayList<JSONObject>();
	/** Posts made (/me/feed, feed dialog, share dialog), each {"id","via",..its parameters}. */
	public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();
	static long sLastId = 1500000000000000L;

	final Session mSession;
	final String mGraphPath;
	final Bundle mParameters;
	final HttpMethod mHttpMethod;
	final Callback mCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphUser user = null;
				if (response.getError() == null) {
					try {
						final JSONObject json = new JSONObject(response.getRawResponse());
						user = new GraphUser() {
							public String getId() {
								return json.optString("id");
							}
							public String getName() {
								return json.optString("name");
							}
							@Override
							public String toString() {
								return "GraphUser" + json;
							}
						};
					} catch (JSONException ignored) {
					}
				}
				callback.onCompleted(user, response);
			}
		});
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		return new Request(session, "me/feed", parameters, HttpMethod.POST, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = answer();
				System.out.println("[Facebook stand-in] Request " + mHttpMethod + " /" + mGraphPath + " "
						+ mParameters + " -> " + response);
				if (mCallback != null) mCallback.onCompleted(response);
			}
		});
	}

	Response answer() {
		if (mSession == null || !mSession.isOpened()) {
			return error("An active access token must be used to query information about the current user.");
		}
		try {
			if (mHttpMethod == HttpMethod.GET && mGraphPath.equals("me")) {
				return new Response(me().toString(), null);
			} else if (mHttpMethod == HttpMethod.GET && mGraphPath.equals("me/friends")) {
				return new Response(new JSONObject().put("data", new JSONArray()).toString(), null);
			} else if (mHttpMethod == HttpMethod.GET && mGraphPath.equals("me/apprequests")) {
				return new Response(new JSONObject().put("data", new JSONArray(APP_REQUESTS)).toString(), null);
			} else if (mHttpMethod == HttpMethod.POST && mGraphPath.equals("me/feed")) {
				return new Response(new JSONObject().put("id", recordPost("/me/feed", mParameters)).toString(), null);
			} else if (mHttpMethod == HttpMethod.DELETE) {
				String ids = mGraphPath.length() > 0 ? mGraphPath : mParameters.getString("ids", "");
				JSONObject result = new JSONObject();
				for (String id : ids.split(",")) {
					id = id.trim();
					boolean removed = false;
					for (Iterator<JSONObject> it = APP_REQUESTS.iterator(); it.hasNext();) {
						if (id.equals(it.next().optString("id"))) {
							it.remove();
							removed = true;
						}
					}
					result.put(id, removed);
				}
				return new Response(result.toString(), null);
			}
		} catch (JSONException e) {
			return error(e.getMessage());
		}
		return error("Unsupported request " + mHttpMethod + " /" + mGraphPath);
	}

	static Response error(String message) {
		JSONObject body = new JSONObject();
		try {
			body.put("error", new JSONObject().put("message", message).put("type", "OAuthException"));
		} catch (JSONException ignored) {
		}
		return new Response(body.toString(), new FacebookException(message));
	}

	static JSONObject me() throws JSONException {
		return new JSONObject().put("id", Session.USER_ID).put("name", Session.USER_NAME);
	}

	static String newId() {
		return String.valueOf(++sLastId);
	}

	/** Keeps a post made by the user (the stand-in's own helper, used by the dialogs too); returns its id. */
	public static String recordPost(String via, Bundle parameters) {
		String id = Session.USER_ID + "_" + newId();
		JSONObject post = new JSONObject();
		try {
			post.put("id", id).put("via", via);
			for (String key : parameters.keySet()) post.put(key, parameters.get(key));
		} catch (JSONException ignored) {
		}
		POSTS.add(post);
		System.out.println("[Facebook stand-in] post " + post);
		return id;
	}

	/** Keeps a game request sent through the requests dialog (the stand-in's own helper); returns its id. */
	public static String recordAppRequest(Bundle parameters) {
		String id = newId();
		JSONObject request = new JSONObject();
		try {
			request.put("id", id).put("from", me()).put("to", new JSONObject().put("id", parameters.getString("to")))
					.put("message", parameters.getString("message")).put("data", parameters.getString("data"));
		} catch (JSONException ignored) {
		}
		APP_REQUESTS.add(request);
		System.out.println("[Facebook stand-in] game request sent " + request);
		return id;
	}
}
