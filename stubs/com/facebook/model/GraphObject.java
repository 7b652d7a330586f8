/* Stand-in for the Facebook SDK 3 Graph object (com.facebook.model.GraphObject): a JSON object of the Graph. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();

	final class Factory {
		public static GraphUser create(final JSONObject json) {
			return new GraphUser() {
				public JSONObject getInnerJSONObject() {
					return json;
				}

				public String getId() {
					return json.optString("id");
				}

				public String getName() {
					return json.optString("name");
				}
			};
		}
	}
}
