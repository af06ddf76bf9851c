/*
 * Callback asking the implementer to refresh its list view.
 */
package ca.raldaro.plaympe.utils;

public interface ListViewRefreshListener {

	public void refreshListView();
}
