/*
 * Stand-in for the Facebook SDK 3 friend picker (com.facebook.widget.FriendPickerFragment): lists
 * the signed-in user's friends from the Graph ("me/friends" of the active session).
 */
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;

public class FriendPickerFragment extends PickerFragment<GraphUser> {
	public FriendPickerFragment(Bundle args) {
		super(args);
	}

	@Override
	String label(GraphUser item) {
		return item.getName();
	}

	@Override
	public void loadData(boolean forceReload) {
		Response response = new Request(Session.getActiveSession(), "me/friends").executeAndWait();
		FacebookRequestError error = response.getError();
		if (error != null) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(this, new FacebookException(error.getRequestResultBody().toString()));
			}
			return;
		}
		mItems.clear();
		JSONArray friends = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
		for (int i = 0; i < friends.length(); i++) {
			mItems.add(GraphObject.Factory.create(friends.optJSONObject(i)));
		}
		showItems();
	}
}
