package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

/**
 * The CompanionUtilStoreAccount class is provide to used along with CompanionUtilAccount interface for getting and
 * setting information of container.
 * 
 *
 */
public class CompanionUtilStoreAccount {

	/**
	 * None of these fields is ever null: clear and setAccount(null) reset them to an empty account
	 * and empty strings.
	 */
	private CompanionUtilAccount account = new CompanionUtilAccount();
	private String passCode = "";
	private String pinCode = "";
	private static CompanionUtilStoreAccount instance = null;

	private CompanionUtilStoreAccount() {
		super();
	}

	/**
	 * CompanionUtilAccount interface get a single instance of this information
	 * 
	 * @return instance
	 */
	public static CompanionUtilStoreAccount getInstance() {
		if (instance == null) {
			instance = new CompanionUtilStoreAccount();
		}
		return instance;
	}

	protected void clear() {
		account = new CompanionUtilAccount();
		passCode = "";
		pinCode = "";
	}

	/**
	 * A clone is returned, so callers cannot change the stored account. setAccount also stores a
	 * clone.
	 */
	protected CompanionUtilAccount getAccount() {
		return account.clone();
	}

	protected String getAccountId() {
		return account.accountId;
	}

	protected String getJsonString() {
		return account.jsonString;
	}

	/**
	 * Returns an Online ID of the user
	 * 
	 * @return onlineId
	 */
	public String getOnlineId() {
		return account.onlineId;
	}

	protected String getPassCode() {
		return passCode;
	}

	protected String getPinCode() {
		return pinCode;
	}

	/**
	 * Returns the accounts region.
	 * 
	 * @return region
	 */
	public String getRegion() {
		return account.region;
	}

	protected String getmAccountId() {
		return account.mAccountId;
	}

	/**
	 * Null resets to an empty account instead of storing null.
	 */
	protected void setAccount(CompanionUtilAccount account) {
		if (account == null) {
			this.account = new CompanionUtilAccount();
		} else {
			this.account = account.clone();
		}
	}

	protected void setPassCode(String passCode) {
		this.passCode = passCode;
	}

	protected void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}
}
