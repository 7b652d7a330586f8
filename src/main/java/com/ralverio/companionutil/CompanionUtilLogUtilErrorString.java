/*
 * Maps numeric result codes from the companion login and game-start flows to user-facing messages
 * read from Android string resources. Both methods work the same way. A switch over
 * CompanionUtilPacket codes picks a resource, and success yields an empty string. Any unlisted
 * code gets a generic message followed by a newline and the code passed through
 * CompanionUtilResult.convertErrorCode, printed as uppercase hex inside "(C-...)". Callers can
 * therefore treat an empty result as nothing to show.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

/**
 * エラー文字列取得処理
 *
 */
public class CompanionUtilLogUtilErrorString {

	// 最大登録数
	private static final int DEVICE_REGISTER_MAX = 16;

	/**
	 * ログイン時のエラーコードに対応するエラー文字列を返す.
	 *
	 * @param context
	 *            コンテキスト
	 * @param errorCode
	 *            エラーコード
	 * @return エラー文字列
	 */
	public static String getStringForLogin(final Context context,
			final int errorCode) {
		// Stays empty for OCCP_OK, so a caller can test isEmpty() to decide whether any message
		// needs displaying.
		String errorString = "";

		switch (errorCode) {
		case CompanionUtilPacket.OCCP_OK:
			// 正常値
			break;

		case CompanionUtilPacket.OCCP_CLIENT_MUST_UPDATE:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_need_this_app);
			break;

		case CompanionUtilPacket.OCCP_SERVER_OBSOLETE:
			// システムアップデートが必要
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_need_system_update);
			break;

		// Authentication, parameter and busy failures share one message, so the user cannot tell
		// these three causes apart from the text alone.
		case CompanionUtilPacket.OCCP_AUTH_FAILURE:
		case CompanionUtilPacket.OCCP_INVALID_PARAMETER:
		case CompanionUtilPacket.OCCP_LOGIN_MGR_BUSY:
			// ログインできなかった旨の表示
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_could_not_login);
			break;

		// The resource is a format string, and String.format fills its placeholder with "16" from
		// DEVICE_REGISTER_MAX. The limit shown comes from this class, not from the response.
		case CompanionUtilPacket.OCCP_TOO_MANY_REGISTERED_DEVICES:
			// 登録デバイス最大数を超えた
			errorString = String.format(context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_error_register_device_over),
					Integer.toString(DEVICE_REGISTER_MAX));
			break;

		case CompanionUtilPacket.OCCP_MAX_USER:
			// 最大接続台数を超えた
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_login_error_maximum_user_logon);
			break;

		case CompanionUtilPacket.OCCP_NO_LOCAL_ACCOUNT:
			// PS4でサインインしていない
			errorString = context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4);
			break;

		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_SYSCOMP:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;

		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_GAMECOMP:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;

		case CompanionUtilPacket.ERR_NO_RESPONSE:
			// コンパニオンサービスのタイムアウト
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;

		case CompanionUtilPacket.ERR_NETWORK_DISCONNECTED:
			// ネットワークの接続エラー
			errorString = context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_error_while_network_connection);
			break;

		// Any code without its own case lands here, so codes added to CompanionUtilPacket later
		// still produce a visible message instead of an empty string.
		default:
			// 未定義エラー
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_error_occurred);
			errorString += "\n";
			// The fixed Locale.ENGLISH keeps the casing independent of the device setting. For
			// example, if convertErrorCode returned 255, the suffix would read "(C-FF)".
			errorString += "(C-"
					+ Integer.toHexString(
							CompanionUtilResult.convertErrorCode(errorCode))
							.toUpperCase(Locale.ENGLISH) + ")";
			break;
		}

		return errorString;
	}

	/**
	 * ゲーム起動時のエラーコードに対応するエラー文字列を返す.
	 *
	 * <p>
	 * エラーでない場合は空文字を返す.
	 * 未定義のエラーコードの場合はエラーコードを付加した文字列を返す.
	 * </p>
	 *
	 * @param context
	 *            コンテキスト
	 * @param errorCode
	 *            エラーコード
	 * @return エラー文字列
	 */
	public static String getStringForGameBoot(final Context context,
			final int errorCode) {
		String errorString = "";

		switch (errorCode) {
		case CompanionUtilPacket.OCCP_OK:
		// Already running counts as success here, unlike getStringForLogin, where only OCCP_OK
		// yields an empty string.
		case CompanionUtilPacket.OCCP_ALREADY_RUNNING:
			// OK
			errorString = "";
			break;

		case CompanionUtilPacket.OCCP_NO_SUCH_GAME:
		// OCCP_INVALID_PARAMETER maps to "could not start" here but to "could not login" in
		// getStringForLogin, so the same code reads differently depending on the flow.
		case CompanionUtilPacket.OCCP_INVALID_PARAMETER:
		case CompanionUtilPacket.OCCP_BOOTING:
			// 起動できなかった
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_could_not_start);
			break;

		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_GAMECOMP:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;

		case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_SYSCOMP:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;

		case CompanionUtilPacket.OCCP_ANOTHER_USER_IS_ACTIVE:
			// 既に他のユーザーが使用しているため接続できなかった旨の表示
			errorString = context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_comp_error_other_user_using);
			break;

		case CompanionUtilPacket.ERR_NO_RESPONSE:
			// コンパニオンサービスのタイムアウト
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;

		case CompanionUtilPacket.ERR_NETWORK_DISCONNECTED:
			// ネットワークの接続エラー
			errorString = context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_error_while_network_connection);
			break;

		default:
			// 未定義エラー
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_error_occurred);
			errorString += "\n";
			// Same fallback as getStringForLogin: the generic message, a newline, then the
			// converted code in uppercase hex.
			errorString += "(C-"
					+ Integer.toHexString(
							CompanionUtilResult.convertErrorCode(errorCode))
							.toUpperCase(Locale.ENGLISH) + ")";
			break;
		}

		return errorString;
	}
}
