/*
 * Adapter contract for moving an item between positions and hiding one.
 */
package com.ixmerel.tools.widget.draggridview;

public interface DragGridBaseAdapter {
    public void reorderItems(int originalPosition, int newPosition);

    public void setHideItem(int hidePosition);
}
