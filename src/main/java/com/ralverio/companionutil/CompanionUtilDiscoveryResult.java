package com.ralverio.companionutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used as a return value of the discovery API to notify the result of the discovery.
 * 
 */
public class CompanionUtilDiscoveryResult implements Serializable {
    /**
     * No info,
     * 
     * @hide
     */
    public static final int REASON_NONE = 0;

    /**
     * Can not discover because wifi is not connected,
     * 
     */
    public static final int REASON_NO_WIFI = 1;

    /**
     * The serial version UID,
     * 
     * @hide
     */
    private static final long serialVersionUID = -6873800447041876345L;

    /**
     * The error,
     * 
     * @hide
     */
    private int error = 0;

    /**
     * The detailed error,
     * 
     * @hide
     */
    private int detailError = 0;

    /**
     * Holds one of the REASON_ constants. It stays REASON_NONE (0) until setReason is called.
     */
    private int reason = 0;

    /**
     * The Server data,
     * 
     * @hide
     */
    private ConcurrentHashMap<String, CompanionUtilServerData> servers = new ConcurrentHashMap<String, CompanionUtilServerData>();

    /**
     * Adds the ServerData to servers,
     * 
     * @param serverData
     *            the ServerData,
     * @hide
     */
    void addServer(CompanionUtilServerData serverData) {
        // Servers are keyed by GUID, so adding a GUID that is already present replaces the earlier
        // entry instead of adding a second one.
        servers.put(serverData.getGuid(), serverData);
    }

    /**
     * Changes the ServerData,
     * 
     * @param serverData
     *            the ServerData,
     * @hide
     */
    void changeServer(CompanionUtilServerData serverData) {
        // This is the same put as addServer, so changing a server with an unknown GUID inserts it
        // as a new entry.
        servers.put(serverData.getGuid(), serverData);
    }

    /**
     * Deletes the ServerData from servers,
     * 
     * @param serverData
     *            the ServerData,
     * @hide
     */
    void deleteServer(CompanionUtilServerData serverData) {
        // Removal goes by GUID only. Deleting an unknown GUID leaves the map unchanged.
        servers.remove(serverData.getGuid());
    }

    /**
     * Gets the detailed error,
     * 
     * @return the detailed error,
     */
    public int getDetailError() {
        return detailError;
    }

    /**
     * Gets the error,
     * 
     * @return the error,
     */
    public int getError() {
        return error;
    }

    public int getReason() {
        return reason;
    }

    /**
     * Gets the list of ServerData,
     * 
     * @return the list of ServerData,
     */
    public List<CompanionUtilServerData> getServerDataList() {
        // Returns a new list each call, so callers can modify it without touching the map. Its
        // order follows the map's iteration, not the order servers were added.
        return new ArrayList<CompanionUtilServerData>(servers.values());
    }

    /**
     * Sets the detailed error,
     * 
     * @param detailError
     *            the detailed error,
     * @hide
     */
    void setDetailError(int detailError) {
        this.detailError = detailError;
    }

    /**
     * Sets the error,
     * 
     * @param error
     *            the error,
     * @hide
     */
    void setError(int error) {
        this.error = error;
    }

    void setReason(int reason) {
        this.reason = reason;
    }

    /*
     * (Non Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuffer()
                .append("error[" + getError() + "],")
                .append("detailError[" + getDetailError() + "]")
                .toString();
    }

}
