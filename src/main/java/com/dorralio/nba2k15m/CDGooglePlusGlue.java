/*
 * Wraps a Google Play games client for the host activity. It checks Play Services, builds the
 * client with the games and plus.login scopes, runs sign-in and sign-out, and passes connection
 * state, player data, achievements and friend lists to native code through CDAndroidNativeCalls.
 * onCreate must run first to set mActivity and load the stored silent-login flag. initGlue must
 * run before any client-dependent call has an effect, because each of those checks for a client.
 * Cancelling a sign-in resolution stores the flag as false, which stops automatic connects until a
 * non-silent signIn stores it as true again. The last ConnectionResult from a failure is kept so
 * that a later signIn can launch its resolution.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnPlayersLoadedListener;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

public class CDGooglePlusGlue implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener  {

	private Activity mActivity = null;
	/**
	 * Stays null until initGlue finds Play Services available. Every method that uses it first
	 * checks for null or for a connection.
	 */
	private GamesClient mGamesClient = null;

	//  These items are used for "silent" login...
	private boolean mAllowSilentLogins = true;
	/**
	 * Key under which mAllowSilentLogins is stored, in the private shared-preferences file named
	 * by TAG, so the choice lasts across launches.
	 */
	private static final String ALLOW_SILENT = "CDGooglePlusGlue_GooglePlus_Silent";

	// Debug tag, for logging
	private static final String TAG = "CDGooglePlusGlue";
	private static final boolean DEBUG = false;
	
	// Request code to use when launching the resolution activity
	private static final int REQUEST_CODE_RESOLVE_ERR = 6293022;
	/**
	 * Request code for the leaderboard and achievement screens. onActivityResult ignores results
	 * carrying it and handles only REQUEST_CODE_RESOLVE_ERR.
	 */
	private static final int REQUEST_CODE_GPLUS_INTENT = 6293023;

	// Used to store the PendingIntent most recently returned
	// by Google Play services
	// until the client can reconnect.
	private ConnectionResult mConnectionResult;
	
	public CDGooglePlusGlue() {		
	}	

	/**
	 * Loads the silent-login flag. On first run it writes the default true, so the key exists from
	 * then on.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		
		SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (GPlusSettings.contains(ALLOW_SILENT)) {
			mAllowSilentLogins = GPlusSettings.getBoolean(ALLOW_SILENT, true);
		} else {
			mAllowSilentLogins = true;
			SharedPreferences.Editor e = GPlusSettings.edit();
			e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
			e.commit();
		}
	}

	/**
	 * Connects automatically only when a client exists and silent logins are still allowed. After
	 * a cancelled sign-in, each start leaves the client disconnected.
	 */
	public void onStart() {
		if (mGamesClient != null && mAllowSilentLogins) {
			mGamesClient.connect();
		}
	}

	public void onStop() {
		if (isConnected()) {
			mGamesClient.disconnect();
		}
	}

	/**
	 * Cancel stores silent logins as disabled and tells native code. OK clears the stored failure
	 * and reconnects if allowed. The two listed failure codes are reported as "Code:" plus the
	 * code, for example "Code:10002". Any other code is only logged.
	 */
	public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			//  Response from Completing results
			switch (responseCode) {
			case Activity.RESULT_CANCELED:
				//  User cancelled
				Log.d(TAG,"CDGooglePlusGlue.onActivityResult(): Canceled Google+ login");
				SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
				mAllowSilentLogins = false;
				SharedPreferences.Editor e = GPlusSettings.edit();
				e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
				e.commit();
				
				CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED,true);
				
				//  We need to clear this so that we try again
				mConnectionResult = null;
				break;
			case Activity.RESULT_OK:
				Log.d(TAG,"CDGooglePlusGlue.onActivityResult(): Connecting!");
				// Dropping the old failure lets a later signIn connect directly instead of
				// relaunching the same resolution.
				mConnectionResult = null;
				if (mGamesClient != null && mAllowSilentLogins) {
					mGamesClient.connect();
				}
				break;
			case 10002:
			case 10004:
				// The sign on failed...
				Log.e(TAG,"CDGooglePlusGlue.onActivityResult(): Sign-in failed response code = " + responseCode);
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code:" + responseCode );
				break;
			default:				
				Log.e(TAG,"CDGooglePlusGlue.onActivityResult(): Unknown response code! responseCode = " + responseCode);
				break;
			}
		}
	}

	/**
	 * For any status other than SUCCESS, only the library's error dialog is shown, if it returns
	 * one. mGamesClient then stays null, so the client-dependent methods do nothing.
	 */
	public void initGlue() {
		// Check for availability of Google Play Services
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		if (errorCode != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, mActivity, 0);
			if (dialog != null) dialog.show();
		} else {
			mGamesClient = new GamesClient.Builder(mActivity,this,this).setScopes("https://www.googleapis.com/auth/games", "https://www.googleapis.com/auth/plus.login").create();
			
			// The cast requires mActivity to be a CDAndroidBoot and throws ClassCastException
			// otherwise. The client's popups attach to its current view.
			CDAndroidBoot bootActivity = (CDAndroidBoot)mActivity;
			mGamesClient.setViewForPopups(bootActivity.getCurrentView());
		}
	}
	
	/**
	 * Returns true when it started a connect, a reconnect or a resolution. It returns false
	 * without acting when isSilent is true and silent logins are disabled, when there is no
	 * client, or when a stored failure has no resolution. In that last case signIn keeps returning
	 * false until mConnectionResult is replaced or cleared.
	 */
	public boolean signIn(boolean isSilent) {
		boolean ret = false;
		
		//
		//  A non-silent sign-in re-enables silent logins.
		//
		if (isSilent == false && mAllowSilentLogins == false) {
			SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			mAllowSilentLogins = true;
			SharedPreferences.Editor e = GPlusSettings.edit();
			e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
			e.commit();
		}
		
		//  Only attempt to connect when not silent, or when silent logins are allowed.
		//  mAllowSilentLogins tracks whether the sign in activity may be shown.
		if ((isSilent == false) || (isSilent == true  && mAllowSilentLogins == true)) {
			if (mGamesClient != null) {
				// With no stored failure, a connected client reconnects and an idle one connects.
				if (mConnectionResult == null) {
					ret = true;
					if (mGamesClient.isConnected()) {
						mGamesClient.reconnect();
					} else {
						mGamesClient.connect();
					}
				} else if (mConnectionResult.hasResolution()) {
					// A stored failure with a resolution launches its activity, and the outcome
					// returns through onActivityResult with REQUEST_CODE_RESOLVE_ERR.
					ret = true;
					try {
						mConnectionResult.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
					} catch (IntentSender.SendIntentException e) {
						// There was an error with the resolution intent. Try again				
						mConnectionResult = null;  //  Lets try again...
						mGamesClient.connect();
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Runs on the UI thread. Native code hears about the sign-out only from the completion
	 * listener, and nothing is sent when the client is not connected.
	 */
	public void signOut( ) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (isConnected()) {
					mGamesClient.signOut(new OnSignOutCompleteListener() {
						@Override
						public void onSignOutComplete() {
							CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_SIGNED_OUT, true);
						}
					});
				}
			}
		});        	
	}

	public int isGooglePlayServicesAvailable() {
		// Returns 9 when onCreate has not yet set an activity. Otherwise it returns the library's
		// availability code, where ConnectionResult.SUCCESS means usable.
		int ret = 9;

		if (mActivity != null) {
			ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		}

		return ret;
	}

	public boolean isConnected() {
		boolean ret = false;

		if (mGamesClient != null)
			ret = mGamesClient.isConnected();

		return ret;
	}
	
	public boolean isConnecting() {
		boolean ret = false;
		
		if (mGamesClient != null) 
			ret = mGamesClient.isConnecting();
		
		return ret;
	}
	
	/**
	 * A null result is reported to native code with an empty string. A resolvable result starts
	 * its resolution at once, even during automatic connects; if sending that intent fails,
	 * connect is retried only while silent logins are allowed. An unresolvable result is reported
	 * with its text.
	 */
	public void onConnectionFailed(ConnectionResult result) {
		if (result == null) {
			Log.e(TAG,"CDGooglePlusGlue.onConnectionFailed(null)");
			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "" );						
		} else {
			Log.e(TAG,"CDGooglePlusGlue.onConnectionFailed(" + result.toString() + ")");
			
			//
			//  Attempt to resolve the problem if possible, otherwise report it
			//
			if (result.hasResolution())  {
				try {
					result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// There was an error with the resolution intent. Try again
					if (mGamesClient != null && mAllowSilentLogins) {
						mGamesClient.connect();
					}
				}
			} else {
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, result.toString() );					
			}
		}
		
		//  This keeps the results around so if the user initiates a login,
		//     we can fire off the intent that will kick off the resolution process.
		mConnectionResult = result;
	}

	/**
	 * Returns an empty Bundle for a null player. Otherwise it always sets displayName, playerId
	 * and both has-image flags, and adds each image URI string only when its flag is true.
	 */
	public Bundle bundlePlayerInfo(Player currentPlayer) {
		Bundle playerInfo = new Bundle();

		if (currentPlayer != null) {
			playerInfo.putString("displayName", currentPlayer.getDisplayName());
			playerInfo.putString("playerId", currentPlayer.getPlayerId());
			playerInfo.putBoolean("hasIconImage", currentPlayer.hasIconImage());
			if (currentPlayer.hasIconImage()) {
				playerInfo.putString("iconImageURL", currentPlayer.getIconImageUri().toString());
			}
			playerInfo.putBoolean("hasHiResImage", currentPlayer.hasHiResImage());
			if (currentPlayer.hasHiResImage()) {
				playerInfo.putString("hiResImageURL", currentPlayer.getHiResImageUri().toString());
			}
		}

		return playerInfo;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (mGamesClient != null) {
			mGamesClient.getCurrentPlayerId();
			Log.d(TAG,"CDGooglePlusGlue.onConnected()");
			
			// A successful connection delivers the current player's Bundle to native code.
			CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTED, bundlePlayerInfo(mGamesClient.getCurrentPlayer()));		
		}
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG,"CDGooglePlusGlue.onDisconnected()");

		CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_DISCONNECTED, true);		
	}

	/**
	 * Unlike the methods below, this calls the client on the caller's thread. On STATUS_OK each
	 * non-null achievement is delivered as its own Bundle, with step counts only for incremental
	 * types.
	 */
	public void loadAchievements(boolean forceReload) {
		if (isConnected()) {
			mGamesClient.loadAchievements(new OnAchievementsLoadedListener() {
				@Override
				public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
					if (statusCode == GamesClient.STATUS_OK) {
						int numAchievements = buffer.getCount();
						for (int i=0; i < numAchievements; i++) {
							Achievement ach = buffer.get(i);
							if (ach != null) {
								Bundle achievementInfo = new Bundle();

								achievementInfo.putString("name",ach.getName());
								achievementInfo.putString("id",ach.getAchievementId());
								achievementInfo.putInt("state",ach.getState());
								achievementInfo.putInt("type",ach.getType());
								if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
									achievementInfo.putInt("currentSteps",ach.getCurrentSteps());
									achievementInfo.putInt("totalSteps",ach.getTotalSteps());
								}

								CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT, achievementInfo);
							}
						}
					}

					// Sent for every status, after any achievement Bundles, so native code learns
					// that the list has ended or failed. The buffer is closed after that.
					CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS, statusCode);
					buffer.close();
				}
			}, forceReload);
		}
	}

	/**
	 * Submits from the UI thread. The listener ignores the status, so native code gets no result
	 * for the score.
	 */
	public void submitLeaderboardScore(final String leaderboardId, final long score) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (isConnected()) {
					mGamesClient.submitScoreImmediate(new OnScoreSubmittedListener() {
						@Override
						public void onScoreSubmitted(int statusCode, SubmitScoreResult result) {
						}
					},leaderboardId,score);
				}
			}
		});
	}

	/**
	 * Both achievement updates send the ID that the listener reports to native code, whatever
	 * statusCode is.
	 */
	public void incrementAchievement(final String achievementId, final int numSteps) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (isConnected()) {
					mGamesClient.incrementAchievementImmediate(new OnAchievementUpdatedListener() {
						@Override
						public void onAchievementUpdated(int statusCode, String achievementId) {
							CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED, achievementId);
						}
					},achievementId,numSteps);
				}
			}
		});        	
	}

	public void unlockAchievement(final String achievementId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (isConnected()) {
					mGamesClient.unlockAchievementImmediate(new OnAchievementUpdatedListener() {
						@Override
						public void onAchievementUpdated(int statusCode,String achievementId) {
							CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED, achievementId);
						}
					}, achievementId);
				}
			}
		});        	
	}

	/**
	 * The three show methods open the client's screens with REQUEST_CODE_GPLUS_INTENT and do
	 * nothing when not connected.
	 */
	public void showLeaderboards() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {			
				if (isConnected()) {
					mActivity.startActivityForResult(mGamesClient.getAllLeaderboardsIntent(), REQUEST_CODE_GPLUS_INTENT);
				}
			}
		});        	
	}

	public void showLeaderboard(final String leaderboardId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {			
				if (isConnected()) {
					mActivity.startActivityForResult(mGamesClient.getLeaderboardIntent(leaderboardId), REQUEST_CODE_GPLUS_INTENT);
				}
			}
		});        	
	}

	public void showAchievements() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {			
				if (isConnected()) {
					mActivity.startActivityForResult(mGamesClient.getAchievementsIntent(), REQUEST_CODE_GPLUS_INTENT);
				}	
			}
		});        	
	}

	/**
	 * On STATUS_OK each player is delivered as a Bundle, then the buffer is closed and
	 * FRIENDS_DONE is sent as true. For any other status nothing is delivered, including no done
	 * signal.
	 */
	private class MyPlayersLoadedListener implements OnPlayersLoadedListener {
		@Override
		public void onPlayersLoaded(int statusCode, PlayerBuffer playerBuffer) {
			if (statusCode == GamesClient.STATUS_OK) {				
				for (Player currentPlayer : playerBuffer) {
					CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_FRIEND, bundlePlayerInfo(currentPlayer));			
				}
				playerBuffer.getCount();
				playerBuffer.close();

				CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE, true);				
			}
		}
	}

	/**
	 * Asks for invitable players with a page size of 25, without forcing a reload. When not
	 * connected, native code gets FRIENDS_DONE as false at once.
	 */
	public void loadInvitablePlayers() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {			
				if (isConnected()) {
					mGamesClient.loadInvitablePlayers(new MyPlayersLoadedListener(),25,false);
				} else {				
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE,false);
				}
			}
		});        		
	}
}
