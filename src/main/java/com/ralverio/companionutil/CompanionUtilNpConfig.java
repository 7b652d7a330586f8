package com.ralverio.companionutil;

import android.content.Context;

/**
 * Np環境設定クラス.
 *
 */
public final class CompanionUtilNpConfig {

	/** env. */
	private String mNpName = null;
	/** used server. */
	private int mUsedServer = 0;

	/**
	 * NP環境名を取得する.
	 *
	 * @param context
	 *            コンテキスト
	 *
	 * @return NP環境名
	 */
	protected String getNpName(final Context context) {
		updateNpInfo();

		return this.mNpName;
	}

	/**
	 * サーバ種別を取得する.
	 *
	 * @param context
	 *            コンテキスト
	 * @return サーバ種別
	 */
	protected int getUsedServer(final Context context) {
		updateNpInfo();

		return this.mUsedServer;
	}

	/**
	 * NP環境名とサーバ情報を設定.
	 */
	private void updateNpInfo() {
		// Both fields are refreshed from the store on every getter call rather than cached, so
		// they follow initial info set after this object was created.
		CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();

		this.mNpName = CompanionUtilTokenUtil.invert(store.getServerName());
		this.mUsedServer = store.getServer();
	}
}
