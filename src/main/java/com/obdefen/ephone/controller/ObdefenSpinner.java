/*
 * A compound view that inflates spinnerlayout into itself and uses the textHint XML attribute as
 * the hint of spinner_tv. It is made clickable so the whole row takes taps; it has no selection
 * logic of its own.
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdefen.ephone.R;

/**
 * A clickable picker: spinner_tv shows the choice, with textHint as its hint, and spinner_iv the arrow.
 */
public class ObdefenSpinner extends LinearLayout {

	public ObdefenSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.spinnerlayout, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObdefenSpinner);
		TextView text = (TextView) findViewById(R.id.spinner_tv);
		text.setHint(a.getString(R.styleable.ObdefenSpinner_textHint));
		// The styled attributes are recycled once the hint has been read, as TypedArray requires.
		a.recycle();
		setClickable(true);
	}
}
