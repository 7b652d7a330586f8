/*
 * Defines the integer result codes the package reports and the detail codes that describe a
 * failure more precisely, and converts a raw protocol error code into that detail form. The public
 * codes are the results an application sees. The package-private detail codes and RETRY_DISCOVERY
 * are only visible inside the package.
 */
package com.ralverio.companionutil;

public class CompanionUtilResult {

    /** no error. */
    public static final int RESULT_OK = 0xffffffff;

    /** canceled */
    public static final int RESULT_CANCELED = 0;

    /**
     * failed to bind.
     */
    public static final int ERROR_BIND_FAILED = 2;

    /**
     * failed to create session.
     */
    public static final int ERROR_SESSION_FAILED = 3;

    /** not bind. */
    public static final int ERROR_NOT_BIND = 4;

    /** invalid parameter from application. */
    public static final int ERROR_INVALID_PARAM = 5;

    /** unknown error. */
    public static final int ERROR_UNKNOWN = 100;

    /** to retry discovery. */
    static final int RETRY_DISCOVERY = 101;

    // error details.
    static final int ERROR_DETAIL_NONE = 0x00000000;

    /**
     * Every detail code except NONE has 0x80f8 in its top sixteen bits and differs only in the low
     * bits. The low values in this list are not in ascending order, so check for a collision by
     * value before adding one.
     */
    static final int ERROR_DETAIL_NO_NETWORK = 0x80f80801;

    static final int ERROR_DETAIL_NO_RESPONSE = 0x80f80802;

    static final int ERROR_DETAIL_NETWORK_DISCONNECTED = 0x80f80803;

    static final int ERROR_DETAIL_INTERNAL_ERROR = 0x80f80901;

    static final int ERROR_DETAIL_SIGNIN_OAUTH_GENERIC = 0x80f80a01;

    static final int ERROR_DETAIL_SIGNIN_LOGIN_GENERIC = 0x80f80b01;

    static final int ERROR_DETAIL_ALREADY_CONNECTED_SYSCOMP = 0x80f80008;

    static final int ERROR_DETAIL_ALREADY_CONNECTED_GAMECOMP = 0x80f80011;

    static final int ERROR_DETAIL_BUSY = 0x80f80001;

    /**
     * This is the same prefix that convertErrorCode ORs into bare codes.
     */
    static final int ERROR_DETAIL_MASK = 0x80f80000;

    static final int ERROR_DETAIL_CLIENT_MUST_UPDATE = 0x80f80002;

    static final int ERROR_DETAIL_SERVER_OBSOLETE = 0x80f80003;

    static final int ERROR_DETAIL_NO_MEMORY = 0x80f80005;

    static final int ERROR_DETAIL_AUTH_FAILURE = 0x80f80006;

    static final int ERROR_DETAIL_MAX_USER = 0x80f80007;

    static final int ERROR_DETAIL_PROHIBITED = 0x80f80009;

    static final int ERROR_DETAIL_NOT_AUTHENTICATED = 0x80f8000b;

    static final int ERROR_DETAIL_DOWNLOADING = 0x80f8000d;

    static final int ERROR_DETAIL_NO_SUCH_GAME = 0x80f8000c;

    static final int ERROR_DETAIL_INVALID_PARAMETER = 0x80f8000e;

    static final int ERROR_DETAIL_NO_CLIENT = 0x80f8000f;

    static final int ERROR_DETAIL_BOOTING = 0x80f80010;

    static final int ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE = 0x80f80012;

    static final int ERROR_DETAIL_OSK_USED_BY_ANOTHER_USER = 0x80f80013;

    static final int ERROR_DETAIL_NO_LOCAL_ACCOUNT = 0x80f80015;

    static final int ERROR_DETAIL_PIN_IS_NEEDED = 0x80f80014;

    static final int ERROR_DETAIL_PASSCODE_IS_NEEDED = 0x80f80016;

    static final int ERROR_DETAIL_TOO_MANY_REGISTERED_DEVICESD = 0x80f8001a;

    static final int ERROR_DETAIL_ALREADY_LOGGED_OUT = 0x80f8001b;

    static final int ERROR_DETAIL_LOGIN_MGR_BUSY = 0x80f8001e;

    static final int ERROR_DETAIL_PIN_IS_UNMATCHED = 0x80f80017;

    static final int ERROR_DETAIL_PASSCODE_IS_UNMATCHED = 0x80f80018;

    /**
     * convert error code.
     * 
     * @param packetErrCode Protocol error code
     * @return detail error code.
     */
    static int convertErrorCode(int packetErrCode) {

        // A code with any of its top four bits set is returned unchanged. This covers a value
        // already in detail form, such as 0x80f80801, and RESULT_OK, which is -1 as a Java int.
        int errCode = packetErrCode;

        if ((packetErrCode & 0xf0000000) == 0) {
            // A bare code keeps its low 28 bits and gains the prefix. For example, 0x0000000b
            // becomes 0x80f8000b, which is the value of ERROR_DETAIL_NOT_AUTHENTICATED.
            errCode = 0x80f80000 | (packetErrCode & 0x0fffffff);
        }

        return errCode;
    }

}
