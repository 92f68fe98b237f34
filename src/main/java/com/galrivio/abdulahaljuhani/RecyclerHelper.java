package com.galrivio.abdulahaljuhani;

import android.view.ContextMenu;

/**
 * Listeners a list screen gives its rows: a tap, and the context menu of a long press.
 */
public class RecyclerHelper {

    /**
     * Called with the adapter position of the row that was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /**
         * Called while the menu is being built, so items added to it show in that row's long-press
         * menu.
         */
        void onItemContextMenu(ContextMenu menu, int position);
    }
}
