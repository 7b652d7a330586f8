package com.ralverio.companionutil;

/**
 * The exception class to find a runtime error with initial information,
 * 
 */
public class CompanionUtilInitialInfoException extends RuntimeException {
    /**
     * The error code definition that has already been set,
     * 
     * @hide
     */
    public static final int ERROR_ALREADY_SET = 1;

    /**
     * The error code definition that has not been set,
     * 
     * @hide
     */
    public static final int ERROR_NOT_SET_INITIAL_INFO = 2;

    /**
     * The const value for serializeId,
     * 
     * @hide
     */
    private static final long serialVersionUID = 6798884844309381838L;

    /**
     * The error,
     * 
     * @hide
     */
    private int error = 0;
    

    /**
     * Constructs a exception with the specified detail message and error number,
     * 
     * @param detailMessage
     *            the detailed message,
     * @param error
     *            the error number,
     * @hide
     */
    public CompanionUtilInitialInfoException(String detailMessage, int error) {
        // error is meant to be one of the ERROR_ constants. It is stored as given, and the default
        // of 0 matches neither.
        super(detailMessage);
        this.error = error;
    }

    /**
     * Gets the error number,
     * 
     * @return the error number,
     */
    public int getError() {
        return error;
    }
}
