/*
 * Serializable pair of an error code and a detail code, both 0 by default. Only code in this
 * package can set them, and toString prints them as error[x],detailError[y].
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class CompanionUtilRemoteOskData implements Serializable {
    private static final long serialVersionUID = 1L;
    private int						error			= 0;
    private int						detailError		= 0;

    public int getDetailError() {
        return detailError;
    }

    public int getError() {
        return error;
    }

    void setDetailError(int detailerror) {
        this.detailError = detailerror;
    }

    void setError(int errorcode) {
        this.error = errorcode;
    }

    @Override
    public String toString() {
        StringBuffer strbuf = new StringBuffer();
        final String comma = ",";
        strbuf.append("error[" + getError() + "]" + comma);
        strbuf.append("detailError[" + getDetailError() + "]");
        return strbuf.toString();
    }
}
