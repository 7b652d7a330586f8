/*
 * Holds URL templates for account-info, OAuth token, base-URL lookup, sign-in and sign-out
 * endpoints, with no methods. Code in this package or in subclasses reads them through protected
 * access.
 */
package com.ralverio.companionutil.web;

public class CompanionUtilWebConstants {

    /**
     * The "*" host segment is a placeholder that this class never replaces.
     */
    protected static final String ACCOUNT_URL_FORMAT = "https://vl.api.*.km.playstation.net/vl/api/v1/mobile/users/me/info";

    protected static final String OAUTH_AUTH_URL_FORMAT = "https://auth.api.*.sonyentertainmentnetwork.com/2.0/oauth/token";

    protected static final String BASEURL_URL_FORMAT = "https://asm.*.community.playstation.net/asm/v1/apps/me/baseUrls/";

    protected static final String OAUTH_SIGNOUT_URL_FORMAT = "https://regcam.api.*.km.playstation.net/vl/api/v1/token/signout";

    protected static final String OAUTH_SIGNIN_URL_FORMAT = "https://regcam.api.*.km.playstation.net/regcam/mobile/sign-in.html";

    /**
     * The NP templates have no "*" segment, so they need no substitution.
     */
    protected static final String OAUTH_SIGNOUT_NP_URL_FORMAT = "https://reg.api.km.playstation.net/vl/api/v1/token/signout";

    protected static final String OAUTH_SIGNIN_NP_URL_FORMAT = "https://reg.api.km.playstation.net/regcam/mobile/sign-in.html";

    protected static final String OAUTH_AUTH_NP_URL_FORMAT = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token";
}
