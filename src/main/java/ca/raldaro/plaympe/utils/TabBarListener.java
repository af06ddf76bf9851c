/*
 * Callback interface for reacting to a tab click, taking no arguments.
 */
package ca.raldaro.plaympe.utils;

public interface TabBarListener {
	void onTabClick();
}
