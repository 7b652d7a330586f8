package com.dorralio.nba2k15m;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.FacebookException;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

public class CDFacebookPickFriendsActivity extends FragmentActivity {
	private static CDFacebookGlue mFacebookGlue = null;
	/**
	 * The title text is kept in this static field, not in the Intent, so populateParameters must
	 * run before the activity starts. Later calls overwrite it for every instance.
	 */
	private static String mTitleText = null;

	/**
	 * Set the reference to the Facebook Glue class
	 * 
	 * @param facebookGlue
	 */
	public static void setFacebookGlue(CDFacebookGlue facebookGlue) {
		mFacebookGlue = facebookGlue;
	}

	/**
	 * Use this method to populate the Intent with the parameters for this
	 * Activity.
	 * 
	 * @param intent
	 *            The Intent this method will add the parameters to.
	 * @param userId
	 *            The user id to base the friends list off of, null for self.
	 * @param multiSelect
	 *            true for multi-select picker
	 * @param titleText
	 *            The title bar label will be set to this text, or null if the
	 *            title should not be set.
	 */
	public static void populateParameters(Intent intent, String userId,boolean multiSelect, String titleText) {
		// UserId should be null for self
		intent.putExtra("com.facebook.widget.FriendPickerFragment.UserId", userId);
		intent.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect",multiSelect);
		// Only the title bar flag travels in the Intent. The text itself reaches the fragment
		// through mTitleText in onCreate.
		if (titleText != null) {
			intent.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", true);
		} else {
			intent.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", false);
		}
		mTitleText = titleText;
	}

	FriendPickerFragment friendPickerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fb_pick_friends_activity);

		FragmentManager fm = getSupportFragmentManager();

		// On first creation the fragment is built from the Intent extras. After recreation the
		// framework has already restored it under the same container id.
		if (savedInstanceState == null) {
			// First time through, we create our fragment programmatically.
			Bundle args = getIntent().getExtras();
			friendPickerFragment = new FriendPickerFragment(args);
			fm.beginTransaction()
				.add(R.id.fb_friend_picker_fragment, friendPickerFragment)
				.commit();
		} else {
			// Subsequent times, our fragment is recreated by the framework and
			// already has state restored.
			friendPickerFragment = (FriendPickerFragment) fm.findFragmentById(R.id.fb_friend_picker_fragment);
		}
		// The title and both listeners are applied on every create, so a restored fragment gets
		// them as well.
		if(mTitleText != null)  {
			friendPickerFragment.setTitleText(mTitleText);
		}
		// This sets the error handler.
		friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> fragment, FacebookException error) 
			{
				setResult(1, null);  // This is an error here...
				finish();
			}
		});

		friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				// The selection goes to the glue only when one was set, but the result is
				// RESULT_OK either way.
				if (mFacebookGlue != null) {
					mFacebookGlue.setSelectedUsers(friendPickerFragment.getSelection());
				}
				setResult(RESULT_OK, null);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		//  Force the fragment to load its data here.
		try {
			friendPickerFragment.loadData(false);
		} catch (Exception ex) {
			// A load failure ends the activity with the same result code 1 as the error listener.
			setResult(1, null);
			finish();
		}
	}
}
