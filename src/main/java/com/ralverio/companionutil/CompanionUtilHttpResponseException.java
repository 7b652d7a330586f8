package com.ralverio.companionutil;

import java.io.IOException;

/**
 * The exception class to find an error at the binary - specific for the http response,
 * 
 */
public class CompanionUtilHttpResponseException extends IOException {
	
	/**
	 * Marks a code that was not supplied. Both fields start at this value.
	 */
	public static final int ERROR_INVALID_CODE = -1;
	
    /**
     * The const value for serializeId
     * 
     * @hide
     */
    private static final long serialVersionUID = 438449713655951675L;

    private int statusCode = ERROR_INVALID_CODE;
    private int errorCode  = ERROR_INVALID_CODE;

    public CompanionUtilHttpResponseException(int statusCode, int errorCode, String detailMessage) {
        super(detailMessage);
        this.statusCode = statusCode;
        this.errorCode  = errorCode;
    }

    /**
     * Used for responses without a separate error code. getErrorCode then returns
     * ERROR_INVALID_CODE.
     */
    public CompanionUtilHttpResponseException(int statusCode, String detailMessage) {
        super(detailMessage);
        this.statusCode = statusCode;
        this.errorCode  = ERROR_INVALID_CODE;
    }

    /**
     * Gets the error code.
     * 
     * @return int the error code, or ERROR_INVALID_CODE if none was given.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Gets the status code.
     * 
     * @return int the status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

}
