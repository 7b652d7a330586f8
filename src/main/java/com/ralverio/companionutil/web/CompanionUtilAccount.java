package com.ralverio.companionutil.web;

/**
 * 
 * <p>Class for storing account information.</p>
 */
public class CompanionUtilAccount implements Cloneable {
    /**
     * <p>account id.</p>
     */
    public String accountId;
    /**
     * <p>account id.</p>
     */
    public String mAccountId;
    /**
     * <p>online id.</p>
     */
    public String onlineId;
    /**
     * <p>region.</p>
     */
    public String region;
    /**
     * <p>JSON String.</p>
     */
    public String jsonString;
    
    /**
     * <p>clone.</p>
     */
    @Override
    public CompanionUtilAccount clone() {
        CompanionUtilAccount c = null;
        try {
            // super.clone() copies every field by reference, which is enough because all fields
            // are immutable Strings. The class implements Cloneable, so the catch is never reached
            // and c is never null.
            c = (CompanionUtilAccount)super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return c;
    }
}
