package com.ralverio.companionutil.web;

/**
 * 
 * <p>Base URL</p>
 */
public class CompanionUtilBaseUrl {

    /**
     * <p>URL</p>
     */
	public String url;
}
