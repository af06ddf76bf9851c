/*
 * Keeps a navigation stack of fragments with the newest at index 0: addToStack pushes to the front
 * and popOffStack drops the top and returns the new top. Nothing is synchronized, so every call
 * should come from one thread.
 */
package ca.raldaro.plaympe.utils;

import ca.raldaro.plaympe.BaseFragment;

import java.util.ArrayList;

public class StackManager {

	private static StackManager INSTANCE;
	private ArrayList<BaseFragment> stackFragments;
	
	public StackManager() {
		stackFragments = new ArrayList<BaseFragment>();
	}
	
	public static StackManager getInstance() {
		if ( INSTANCE == null ) {
			INSTANCE = new StackManager();
		}
		return INSTANCE;
	}
	
	public void clearStack() {
		stackFragments.clear();
	}
	
	public int getStackSize() {
		return stackFragments.size();
	}
	
	public void addToStack(BaseFragment base) {
		stackFragments.add(0, base);
	}
	
	/**
	 * An empty stack yields an empty name.
	 */
	public String getFragmentName() {
		if ( stackFragments.size() == 0 ) return "";
		return stackFragments.get(0).getFragmentName();
	}
	
	/**
	 * Removing the last fragment returns null, while calling this on an empty stack makes
	 * remove(0) throw IndexOutOfBoundsException.
	 */
	public BaseFragment popOffStack() {
		if (stackFragments.size() == 1 ) {
			stackFragments.remove(0);
			return null;
		}
		else {
			stackFragments.remove(0);
			return stackFragments.get(0);
		}
	}
	
	
}
