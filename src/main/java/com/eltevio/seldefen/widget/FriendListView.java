/*
 * Adds nothing to ExpandableListView but its two constructors; the second is the one used when the
 * view is inflated from a layout.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The friends list, grouped (GroupFriendAdapter).
 */
public class FriendListView extends ExpandableListView {

    public FriendListView(Context context) {
        super(context);
    }

    public FriendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
