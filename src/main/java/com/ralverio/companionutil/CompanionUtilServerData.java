package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * One server entry as shown in the server list. It holds identity, address and port, plus status
 * and error fields that are filled in after creation.
 */
public class CompanionUtilServerData implements Serializable {

    /**
     * Kept fixed so that instances serialized before a compatible field change can still be read
     * back.
     */
    private static final long serialVersionUID = 354487873334208000L;

    private String mGuid = null;

    private String mName = null;

    private String mAddress = null;

    private int mPort = 0;

    private int mStatus = 0;

    private String mRunningAppName = null;

    /**
     * Starts at 0, which equals RESULT_CANCELED rather than RESULT_OK.
     */
    private int mError = 0;
    
    private int mDetailError = CompanionUtilResult.ERROR_DETAIL_NONE;

    /**
     * Null means no connectable game; isConnectableGame tests only this field.
     */
    private String mConnectableGameNpTitleId = null;
    
    private boolean mSupportStandbyMode = false;
    
    /**
     * Status starts at 0, which the list adapter shows as empty status text.
     */
    CompanionUtilServerData(String guid, String name, String address, int port) {
        mGuid = guid;
        mName = name;
        mAddress = address;
        mPort = port;
        mStatus = 0;
        mRunningAppName = null;
        mConnectableGameNpTitleId = null;
        mSupportStandbyMode = false;
    }

    CompanionUtilServerData(String guid, String name, String address, int port, int status) {
        mGuid = guid;
        mName = name;
        mAddress = address;
        mPort = port;
        mStatus = status;
        mRunningAppName = null;
        mConnectableGameNpTitleId = null;
        mSupportStandbyMode = false;
    }

    public String getConnectableGameNpTitleId() {
        return mConnectableGameNpTitleId;
    }

    /**
     * Gets a detail reason on error.
     */
    public int getDetailError() {

        return mDetailError;
    }

    /**
     * Gets a reason on error.
     */
    public int getError() {

        return mError;
    }

    /**
     * Gets a GUID.
     * 
     * @return GUID
     */
    String getGuid() {

        return mGuid;
    }

    /**
     * Gets a IP address.
     * 
     * @return IP address
     */
    public String getIpAddress() {

        return mAddress;
    }

    /**
     * Gets a name.
     * 
     * @return name
     */
    public String getName() {

        return mName;
    }

    /**
     * Gets a Port number.
     * 
     * @return Port number
     */
    int getPort() {

        return mPort;
    }

    /**
     * Gets name of running application.
     * 
     * @return running app name
     */
    public String getRunningAppName() {

        return mRunningAppName;
    }

    /**
     * Gets a status.
     * 
     * @return status
     */
    int getStatus() {

        return mStatus;
    }
    
    /**
     * Gets whether standby mode is supported.
     * 
     * @return true-enable,false-disable
     */
    boolean getSupportStandbyMode() {
        return mSupportStandbyMode;
    }
    
    /**
     * Checks whether a connectable game is set.
     * 
     * @return true-enable,false-disable
     */
    public boolean isConnectableGame() {

        // Only null counts as no game; an empty title id still reports a connectable game.
        if (mConnectableGameNpTitleId != null) {
            //mConnectableGameNpTitleId is not null
            return true;
        }

        return false;
    }

    void setConnectableGameNpTitleId(String npTitleId) {

        mConnectableGameNpTitleId = npTitleId;
    }

    /**
     * Sets error detail.
     * 
     * @param detailError error detail.
     */
    void setDetailError(int detailError) {

        mDetailError = detailError;
    }

    /**
     * Sets error value.
     * 
     * @param err error value.
     */
    void setError(int err) {

        mError = err;
    }

    /**
     * Sets name of running application.
     * 
     * @param runningAppName running app name
     */
    void setRunningAppName(String runningAppName) {

        mRunningAppName = runningAppName;
    }

    /**
     * Sets a status.
     * 
     * @param status status
     */
    void setStatus(int status) {

        mStatus = status;
    }
    
    /**
     * Sets whether standby mode is supported.
     * 
     * @param mode true-enable,false-disable
     */
    void setSupportStandbyMode(boolean mode) {
        mSupportStandbyMode = mode;
    }
    
    @Override
    public String toString() {
        // The running app name is appended only when set. Detail error, standby support and the
        // connectable title id are not included.
        StringBuffer buff = new StringBuffer();
        buff.append("error[" + this.getError() + "],");
        buff.append("guid[" + this.getGuid() + "],");
        buff.append("name[" + this.getName() + "],");
        buff.append("address[" + this.getIpAddress() + "],");
        buff.append("port[" + this.getPort() + "]");
        buff.append("status[" + this.getStatus() + "]");
        if (this.getRunningAppName()!=null){
            buff.append("gameName[" + this.getRunningAppName() + "]");
        }

        return buff.toString();
    }
}
