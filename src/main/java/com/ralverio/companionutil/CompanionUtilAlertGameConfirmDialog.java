/*
 * A confirmation dialog with positive and negative buttons and an optional message. It shows
 * either one game name or two, choosing its layout by whether both names are set. Values are
 * stored by chained setters and applied once in onCreate, so they must be set before the dialog is
 * first shown. Each button dismisses the dialog, then calls its listener if one was given.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

public class CompanionUtilAlertGameConfirmDialog extends Dialog {

  // ===========================================================
  // Fields
  // ===========================================================

  private String mMessage;
  /**
   * The two-name layout is used only when both fields are non-null.
   */
  private String mGameName1;
  private String mGameName2;

  private android.view.View.OnClickListener mPositiveListener;
  private android.view.View.OnClickListener mNegativeListener;

  // ===========================================================
  // Constructors
  // ===========================================================

  public CompanionUtilAlertGameConfirmDialog(Context context) {
    super(context, android.R.style.Theme_Dialog);
  }

  // ===========================================================
  // Methods for/from SuperClass/Interfaces
  // ===========================================================

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // With one or no name, the single-game layout is loaded. Setting only the second name
    // therefore still uses it.
    if (mGameName1 == null || mGameName2 == null) {
      setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog_game_confirm);
    } else {
      setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog_game2_confirm);
    }

    getWindow().setFlags(0, LayoutParams.FLAG_DIM_BEHIND);
    getWindow().setLayout(LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT);

    // A null message leaves the layout's message view as the layout defines it.
    if (mMessage != null) {
      TextView messageTextView = (TextView) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_message_text);
      messageTextView.setText(mMessage);
    }

    if (mGameName1 != null) {
      TextView gameNameTextView = (TextView) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text);
      gameNameTextView.setText(mGameName1);
    }

    // The second name view is looked up only when the two-name layout was loaded above.
    if (mGameName1 != null && mGameName2 != null) {
      TextView gameNameTextView = (TextView) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name2_text);
      gameNameTextView.setText(mGameName2);
    }

    Button alertPositiveButton = (Button) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_positive_button);
    alertPositiveButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CompanionUtilAlertGameConfirmDialog.this.dismiss();
        if (mPositiveListener != null) {
          mPositiveListener.onClick(v);
        }
      }
    });

    Button alertNegativeButton = (Button) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_negative_button);
    alertNegativeButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CompanionUtilAlertGameConfirmDialog.this.dismiss();
        if (mNegativeListener != null) {
          mNegativeListener.onClick(v);
        }
      }
    });
  }

  // ===========================================================
  // Methods
  // ===========================================================

  public CompanionUtilAlertGameConfirmDialog setMessage(String message) {
    this.mMessage = message;
    return this;
  }

  public CompanionUtilAlertGameConfirmDialog setGameName(String gameName) {
    // Leaves mGameName2 unchanged, so a second name from an earlier two-name call keeps the
    // two-name layout.
    this.mGameName1 = gameName;
    return this;
  }

  public CompanionUtilAlertGameConfirmDialog setGameName(String gameName1, String gameName2) {
    this.mGameName1 = gameName1;
    this.mGameName2 = gameName2;
    return this;
  }

  public CompanionUtilAlertGameConfirmDialog setPositiveButton(android.view.View.OnClickListener listener) {
    this.mPositiveListener = listener;
    return this;
  }

  public CompanionUtilAlertGameConfirmDialog setNegativeButton(android.view.View.OnClickListener listener) {
    this.mNegativeListener = listener;
    return this;
  }

}
