/*
 * Stand-in for the Facebook SDK 3 Graph request (com.facebook.Request), a sign-in service. The
 * stand-in holds a small Graph of its own: the signed-in user and the user's friends. It answers
 * from what the request asks (path, "fields", method) for an open session: GET "me", "me/friends"
 * and a friend's id; POST to an edge of "me" needs the publish_actions permission. Anything else,
 * or no open session, gets a Graph error body.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	static final String USER_ID = "100001";
	private static final String[][] FRIENDS = { { "100002", "Alex Guard" }, { "100003", "Jordan Forward" },
			{ "100004", "Casey Center" } };
	private static int sPosts = 0;

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mMethod = httpMethod;
	}

	public Request(Session session, String graphPath) {
		this(session, graphPath, null, HttpMethod.GET);
	}

	public Response executeAndWait() {
		try {
			JSONObject answer = answer();
			return answer.has("error") ? new Response(null, new FacebookRequestError(answer))
					: new Response(GraphObject.Factory.create(answer), null);
		} catch (JSONException e) {
			throw new FacebookException(e.toString());
		}
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
	}

	private JSONObject user(String id, String name) throws JSONException {
		JSONObject user = new JSONObject().put("id", id);
		String fields = mParameters.getString("fields");
		if (fields == null || Arrays.asList(fields.split(",")).contains("name")) {
			user.put("name", name);
		}
		return user;
	}

	private JSONObject answer() throws JSONException {
		if (mSession == null || !mSession.isOpened()) {
			return error(2500, "An active access token must be used to query information about the current user.");
		}
		String path = mGraphPath.replaceAll("^/+", "");
		if (mMethod == HttpMethod.GET) {
			if (path.equals("me")) {
				return user(USER_ID, "Sam Player");
			}
			JSONArray friends = new JSONArray();
			for (String[] friend : FRIENDS) {
				if (path.equals(friend[0])) {
					return user(friend[0], friend[1]);
				}
				friends.put(user(friend[0], friend[1]));
			}
			if (path.equals("me/friends")) {
				return new JSONObject().put("data", friends);
			}
		} else if (mMethod == HttpMethod.POST && path.startsWith("me/")) {
			List<String> permissions = mSession.getPermissions();
			if (!permissions.contains("publish_actions")) {
				return error(200, "(#200) The user hasn't authorized the application to perform this action");
			}
			return new JSONObject().put("id", USER_ID + "_" + (++sPosts));
		}
		return error(803, "(#803) Some of the aliases you requested do not exist: " + path);
	}
}
