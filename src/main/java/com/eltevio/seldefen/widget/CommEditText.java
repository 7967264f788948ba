/*
 * A TextView subclass that only passes its context to the parent constructor.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.widget.TextView;

public class CommEditText extends TextView {

	public CommEditText(Context context) {
		super(context);
	}

}
