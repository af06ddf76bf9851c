/*
 * Callback asking the implementer to run a search for the query.
 */
package ca.raldaro.plaympe.utils;

public interface SearchPerformListener {

	public void performSearch(String currentQuery);
	
}
