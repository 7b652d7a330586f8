/*
 * Stand-in for the Play Games client and its service (com.google.android.gms.games.GamesClient), a
 * sign-in service. Connecting signs in the one player the stand-in holds, unless the device has no
 * network, which fails the connection (NETWORK_ERROR, no resolution). The service keeps that
 * player's achievements (unlocking and incrementing change them, loading returns them) and best
 * scores (logged, tag "GamesClient"), lists the player's invitable friends, and gives the
 * leaderboard and achievement screens as intents. Answers come on the main thread.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesClient implements GooglePlayServicesClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;

	private static final Player PLAYER = player("g-100001", "Sam Player");
	private static final List<Player> FRIENDS = Arrays.asList(player("g-100002", "Alex Guard"),
			player("g-100003", "Jordan Forward"));
	private static final Map<String, Achievement> ACHIEVEMENTS = new LinkedHashMap<String, Achievement>();
	private static final Map<String, Long> BEST_SCORES = new HashMap<String, Long>();
	static {
		ACHIEVEMENTS.put("ach_first_win", new Achievement("ach_first_win", "First Win", 0));
		ACHIEVEMENTS.put("ach_scorer", new Achievement("ach_scorer", "Scorer", 10));
	}

	private static Player player(final String id, final String name) {
		return new Player() {
			public String getDisplayName() {
				return name;
			}

			public String getPlayerId() {
				return id;
			}

			public boolean hasIconImage() {
				return true;
			}

			public Uri getIconImageUri() {
				return Uri.parse("content://com.google.android.gms.games/images/" + id);
			}

			public boolean hasHiResImage() {
				return false;
			}

			public Uri getHiResImageUri() {
				return null;
			}
		};
	}

	public static final class Builder {
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public GamesClient create() {
			return new GamesClient(this);
		}
	}

	private final Builder mBuilder;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private boolean mConnecting;
	private boolean mConnected;

	private GamesClient(Builder builder) {
		mBuilder = builder;
	}

	public void setViewForPopups(View view) {
	}

	public void connect() {
		mConnecting = true;
		mMain.post(new Runnable() {
			public void run() {
				mConnecting = false;
				NetworkInfo network = ((ConnectivityManager) mBuilder.mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (network == null || !network.isConnected()) {
					mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
				} else {
					mConnected = true;
					mBuilder.mCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public void signOut(final OnSignOutCompleteListener listener) {
		mConnected = false;
		mMain.post(new Runnable() {
			public void run() {
				listener.onSignOutComplete();
			}
		});
	}

	public String getCurrentPlayerId() {
		return PLAYER.getPlayerId();
	}

	public Player getCurrentPlayer() {
		return PLAYER;
	}

	public void loadAchievements(final OnAchievementsLoadedListener listener, boolean forceReload) {
		final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(ACHIEVEMENTS.values()));
		mMain.post(new Runnable() {
			public void run() {
				listener.onAchievementsLoaded(STATUS_OK, buffer);
			}
		});
	}

	private void updated(final OnAchievementUpdatedListener listener, final String id) {
		final int status = ACHIEVEMENTS.containsKey(id) ? STATUS_OK : STATUS_ACHIEVEMENT_UNKNOWN;
		mMain.post(new Runnable() {
			public void run() {
				listener.onAchievementUpdated(status, id);
			}
		});
	}

	public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String id) {
		if (ACHIEVEMENTS.containsKey(id)) {
			ACHIEVEMENTS.get(id).unlock();
		}
		updated(listener, id);
	}

	public void incrementAchievementImmediate(OnAchievementUpdatedListener listener, String id, int numSteps) {
		if (ACHIEVEMENTS.containsKey(id)) {
			ACHIEVEMENTS.get(id).increment(numSteps);
		}
		updated(listener, id);
	}

	public void submitScoreImmediate(final OnScoreSubmittedListener listener, String leaderboardId, long score) {
		Long best = BEST_SCORES.get(leaderboardId);
		if (best == null || score > best) {
			BEST_SCORES.put(leaderboardId, score);
		}
		final SubmitScoreResult result = new SubmitScoreResult(leaderboardId, BEST_SCORES.get(leaderboardId));
		Log.i("GamesClient", "score " + leaderboardId + " " + score + " " + result);
		mMain.post(new Runnable() {
			public void run() {
				listener.onScoreSubmitted(STATUS_OK, result);
			}
		});
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms");
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").setPackage("com.google.android.gms")
				.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
	}

	public void loadInvitablePlayers(final OnPlayersLoadedListener listener, int pageSize, boolean forceReload) {
		final PlayerBuffer buffer = new PlayerBuffer(FRIENDS.subList(0, Math.min(pageSize, FRIENDS.size())));
		mMain.post(new Runnable() {
			public void run() {
				listener.onPlayersLoaded(STATUS_OK, buffer);
			}
		});
	}
}
