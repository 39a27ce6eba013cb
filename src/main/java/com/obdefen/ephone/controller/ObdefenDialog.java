/*
 * A one-button dialog. The constructor only stores the title, message and button text, and
 * onCreate applies them to dialog_layout when the dialog is first shown. A click on the button
 * only dismisses the dialog; nothing is reported back to the caller.
 */
package com.obdefen.ephone.controller;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdefen.ephone.R;

/**
 * Message window with a title, a message and one button that closes it.
 */
public class ObdefenDialog extends Dialog implements View.OnClickListener {

	private String title;
	private String message;
	private String operator;

	public ObdefenDialog(Context context, String title, String message, String operator) {
		// Uses the app's own dialog style instead of the default dialog theme.
		super(context, R.style.Obdefen_Theme_dialog);
		this.title = title;
		this.message = message;
		this.operator = operator;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_layout);
		TextView titleTv = (TextView) findViewById(R.id.dialog_title);
		TextView messageTv = (TextView) findViewById(R.id.dialog_message);
		Button operatorBtn = (Button) findViewById(R.id.dialog_operator_btn);
		// A null or empty title hides the title view entirely, so no blank gap is left. The
		// message follows the same rule.
		if (title == null || "".equals(title)) {
			titleTv.setVisibility(View.GONE);
		} else {
			titleTv.setText(title);
		}
		if (message == null || "".equals(message)) {
			messageTv.setVisibility(View.GONE);
		} else {
			messageTv.setText(message);
		}
		// The button text is set as given, with no empty check, so the button is always shown.
		operatorBtn.setText(operator);
		operatorBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
