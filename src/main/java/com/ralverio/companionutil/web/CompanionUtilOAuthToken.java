/*
 * Holds one OAuth token response as public strings, filled by the token response handler;
 * refreshToken stays null when the server sends none.
 */
package com.ralverio.companionutil.web;

/**
 * 
 * <p>OAuth Token</p>
 */
public class CompanionUtilOAuthToken implements Cloneable {
    /**
     * <p>Access Token</p>
     */
    public String accessToken;
    /**
     * <p>Refresh Token</p>
     */
    public String refreshToken;
    /**
     * <p>TokenType</p>
     */
    public String tokenType;
    /**
     * <p>Expiration</p>
     */
    public String expiresIn;
    /**
     * <p>Permitted Scope</p>
     */
    public String scope;

    /**
     * <p>clone.</p>
     */
    @Override
    public CompanionUtilOAuthToken clone() {
        CompanionUtilOAuthToken c = null;
        try {
            // Object.clone copies each field reference; because the class implements Cloneable,
            // the catch is not expected to run.
            c = (CompanionUtilOAuthToken)super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return c;
    }
}
