package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * Data for sign in.
 * 
 */
public class CompanionUtilSigninData implements Serializable {
	/**
	 * This is Serializable so it can travel as the "SigninData" extra of the result Intent. The
	 * error holds the activity result code, and a detail of 0 means no detail.
	 */
	private static final long serialVersionUID = 1L;

	private int error = 0;
	private int detailError = 0;

	/**
	 * Return detailed error
	 * @return detailed error
	 */
	public int getDetailError() {
		return detailError;
	}

	/**
	 * Return error
	 * @return error
	 */
	public int getError() {
		return error;
	}

	void setDetailError(int detailError) {
		this.detailError = detailError;
	}

	void setError(int error) {
		this.error = error;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer();
		sbuf.append("error[" + getError() + "],");
		sbuf.append("detailError[" + getDetailError() + "]");

		return sbuf.toString();
	}
}
