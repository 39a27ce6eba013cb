/*
 * A ViewFlipper subclass that adds no behaviour. Its two constructors let it be created from code
 * or from layout XML.
 */
package com.obdefen.ephone.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper of the app's paged screens.
 */
public class ObdefenViewFlipper extends ViewFlipper {

	public ObdefenViewFlipper(Context context) {
		super(context);
	}

	public ObdefenViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
