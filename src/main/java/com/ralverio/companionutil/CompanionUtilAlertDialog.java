/*
 * A single-button alert dialog. A message and a button label with an optional click listener are
 * set through chained setters, then applied to a transparent, undimmed, full-width window when the
 * dialog is created.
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

public class CompanionUtilAlertDialog extends Dialog {

  // ===========================================================
  // Fields
  // ===========================================================

  private TextView mAlertTextView;

  /**
   * setMessage and setPositiveButton only store values. onCreate copies them into the views, so
   * they must be set before the dialog is first shown.
   */
  private String mAlertText;

  private String mButtonText;

  private android.view.View.OnClickListener mListener;

  // ===========================================================
  // Constructors
  // ===========================================================

  public CompanionUtilAlertDialog(Context context) {
    super(context, android.R.style.Theme_Dialog);
  }

  // ===========================================================
  // Methods for/from SuperClass/Interfaces
  // ===========================================================

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog);

    // Clearing FLAG_DIM_BEHIND keeps the content behind the dialog at full brightness.
    getWindow().setFlags(0, LayoutParams.FLAG_DIM_BEHIND);
    // Stretches the window to the full width, with height wrapped to the content.
    getWindow().setLayout(LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT);

    this.mAlertTextView = (TextView) findViewById(R.id.com_ralverio_companionutil_id_alert_text);
    mAlertTextView.setText(mAlertText);

    Button alertPositiveButton = (Button) findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button);
    alertPositiveButton.setText(mButtonText);
    alertPositiveButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is dismissed before the listener runs, so a null listener still closes it.
        CompanionUtilAlertDialog.this.dismiss();
        if (mListener != null) {
          mListener.onClick(v);
        }
      }
    });
  }

  // ===========================================================
  // Methods
  // ===========================================================
  public CompanionUtilAlertDialog setMessage(String message) {
    this.mAlertText = message;
    return this;
  }

  public CompanionUtilAlertDialog setPositiveButton(String buttonText, android.view.View.OnClickListener listener) {
    this.mButtonText = buttonText;
    this.mListener = listener;
    return this;
  }

}
