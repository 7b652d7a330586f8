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
		String errorString = "";

		switch (errorCode) {
		case 0:
			// 正常値
			break;

		case 2:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_need_this_app);
			break;

		case 3:
			// システムアップデートが必要
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_need_system_update);
			break;

		case 6:
		case 14:
		case 30:
			// ログインできなかった旨の表示
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_could_not_login);
			break;

		case 26:
			// 登録デバイス最大数を超えた
			errorString = String.format(context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_error_register_device_over),
					Integer.toString(DEVICE_REGISTER_MAX));
			break;

		case 7:
			// 最大接続台数を超えた
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_login_error_maximum_user_logon);
			break;

		case 21:
			// PS4でサインインしていない
			errorString = context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4);
			break;

		case 8:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;

		case 17:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;

		case 2050:
			// コンパニオンサービスのタイムアウト
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;

		case 2051:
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
		case 0:
		case 10:
			// OK
			errorString = "";
			break;

		case 12:
		case 14:
		case 16:
			// 起動できなかった
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_could_not_start);
			break;

		case 17:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_gamecomp);
			break;

		case 8:
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_close_syscomp);
			break;

		case 18:
			// 既に他のユーザーが使用しているため接続できなかった旨の表示
			errorString = context
					.getResources()
					.getString(
							R.string.com_ralverio_companionutil_msg_comp_error_other_user_using);
			break;

		case 2050:
			// コンパニオンサービスのタイムアウト
			errorString = context.getResources().getString(
					R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
			break;

		case 2051:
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
			errorString += "(C-"
					+ Integer.toHexString(
							CompanionUtilResult.convertErrorCode(errorCode))
							.toUpperCase(Locale.ENGLISH) + ")";
			break;
		}

		return errorString;
	}
}
