/*
 * Holds the listener type notified with an item id when a slide menu item is clicked.
 */
package ca.raldaro.plaympe.utils;

public interface SlideMenuInterface {

	public static interface OnSlideMenuItemClickListener {
		public void onSlideMenuItemClick(int itemId);
	}
	
	
}
