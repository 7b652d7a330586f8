package com.ralverio.companionutil;

/**
 * The class to manage an initial information,
 * 
 */
public class CompanionUtilInitialInfo implements Cloneable {
	/**
	 * Upper bound on scope length in chars. A length of 256 is accepted and 257 is rejected.
	 */
	private static final int MAX_SCOPE_LENGTH = 256;
	
    /**
     * The server environment ( PRODUCTION ),
     * 
     */
    public final static int SERVER_ENVIRONMENT_PRODUCTION   = 0;

    /**
     * The server environment ( DEVELOPMENT ),
     * 
     */
    public final static int SERVER_ENVIRONMENT_DEVELOPMENT  = 1;

    /**
     * The server environment ( INTERNAL DEVELOPMENT ),
     * 
     * @hide
     */
    final static int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT    = 2;

    /**
     * The server environment ( INTERNAL DEVELOPMENT 2 ),
     * 
     * @hide
     */
    final static int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT2   = 3;

    /**
     * The server environment ( DEVELOPMENT 2 ),
     * 
     * @hide
     */
    final static int SERVER_ENVIRONMENT_DEVELOPMENT2   		 = 4;

    private String clientId     = "";
    private String clientSecret = "";
    private int server  		= SERVER_ENVIRONMENT_PRODUCTION;
    private boolean signinType  = false;
    private String scope        = null;

    /**
     * Replaces any previous scope rather than appending to it. A null or over-long value throws
     * and leaves the old scope in place.
     */
    public void addScope(String scope){
    	if (scope == null){
    		throw new IllegalArgumentException("scope is invalid.");
    	}
    	
    	if (scope.length() > MAX_SCOPE_LENGTH){
    		throw new IllegalArgumentException("scope is too long.");
    	}
    	
    	this.scope = scope;
    }
    
    @Override
    public CompanionUtilInitialInfo clone(){
        CompanionUtilInitialInfo clone;
        try {
            clone = (CompanionUtilInitialInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            CompanionUtilLogWriter.error("CompanionUtilInitialInfo.clone() " + e.getClass());
            clone = null;
        }
        return clone;
    }

    /**
     * Gets the client id,
     * 
     * @return the client id,
     * @hide
     */
    protected String getClientId() {
        return clientId;
    }

    /**
     * Gets the client secret,
     * 
     * @return the client secret,
     * @hide
     */
    protected String getClientSecret() {
        return clientSecret;
    }

    /**
     * Gets the scope,
     * 
     * @return the scope,
     * @hide
     */
    protected String getScope() {
        return scope;
    }

    protected int getServer() {
        return server;
    }

    protected String getServerName(){
    	String serverName;

    	// Only DEVELOPMENT has its own value. Every other setting, including the internal ones and
    	// unknown numbers, takes the default branch.
    	switch (server){
    	case SERVER_ENVIRONMENT_DEVELOPMENT:
    		serverName = "JyJ8XC0t";
    		break;

    	default:
    		serverName = "OiI=";
    		break;
    	}

    	return serverName;
    }

    /**
     * Gets the sign in type,
     * 
     * @return the sign in type,
     * @hide
     */
    protected boolean getSigninType() {
        return signinType;
    }

    /**
     * Sets the client id,
     * 
     * @param clientId
     *            the client id,
     * @hide
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Sets the client secret,
     * 
     * @param clientSecret
     *            the client secret,
     * @hide
     */
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * No range check is made. Any int is stored, and getServerName maps values it does not list to
     * the default.
     */
    public void setServer(int server) {
        this.server = server;
    }

    /**
     * Sets the sign in type,
     * 
     * @param signinType
     *            the sign in type,
     * @hide
     */
    protected void setSigninType(boolean signinType) {
        this.signinType = signinType;
    }
}
