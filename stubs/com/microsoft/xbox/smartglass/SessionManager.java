/*
 * Stand-in for SmartGlass's console session (com.microsoft.xbox.smartglass.SessionManager) and the
 * console behind it: it connects to a discovered console, launches titles on it, opens a channel
 * to the running title and, as that title, echoes back the messages it is sent on the channel,
 * until it disconnects.
 */
package com.microsoft.xbox.smartglass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SessionManager {
	private final List<SessionManagerListener> mListeners = new ArrayList<SessionManagerListener>();
	private final Set<MessageTarget> mChannels = new HashSet<MessageTarget>();
	private PrimaryDevice mConsole;

	SessionManager() {
	}

	public void addListener(SessionManagerListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(SessionManagerListener listener) {
		mListeners.remove(listener);
	}

	private interface Event {
		void on(SessionManagerListener listener);
	}

	private void tell(final Event event) {
		SGPlatform.post(new Runnable() {
			public void run() {
				for (SessionManagerListener listener : new ArrayList<SessionManagerListener>(mListeners)) {
					event.on(listener);
				}
			}
		});
	}

	public ClientResolution getClientResolution() {
		return new ClientResolution();
	}

	private void tellState(final ConnectionState state, final String error) {
		tell(new Event() {
			public void on(SessionManagerListener listener) {
				listener.onConnectionStateChanged(state, new SGResult(error));
			}
		});
	}

	public void connect(final PrimaryDevice device, ClientResolution resolution, ReconnectPolicy policy) {
		tellState(ConnectionState.Connecting, null);
		boolean available = device.status == DeviceStatus.Available;
		mConsole = available ? device : null;
		tellState(available ? ConnectionState.Connected : ConnectionState.Error, available ? null : "E_CONSOLE_UNAVAILABLE");
	}

	public void disconnect() {
		mConsole = null;
		mChannels.clear();
		tellState(ConnectionState.Disconnecting, null);
		tellState(ConnectionState.Disconnected, null);
	}

	public void launch(final int titleId, String deepLink, ActiveTitleLocation location) {
		if (mConsole == null) {
			return;
		}
		mChannels.clear();
		tell(new Event() {
			public void on(SessionManagerListener listener) {
				listener.onTitleChanged(new ActiveTitleState(titleId, "product-" + Integer.toHexString(titleId)));
			}
		});
	}

	public void startChannel(final MessageTarget target, int activityId) {
		final boolean open = mConsole != null;
		if (open) {
			mChannels.add(target);
		}
		tell(new Event() {
			public void on(SessionManagerListener listener) {
				listener.onChannelEstablished(target, new SGResult(open ? null : "E_NOT_CONNECTED"));
			}
		});
	}

	public void stopChannel(MessageTarget target) {
		mChannels.remove(target);
	}

	public void sendTitleMessage(final String text, final MessageTarget target) {
		if (mChannels.contains(target)) {
			tell(new Event() {
				public void on(SessionManagerListener listener) {
					listener.onMessageReceived(new JsonMessage(target, text));
				}
			});
		}
	}
}
