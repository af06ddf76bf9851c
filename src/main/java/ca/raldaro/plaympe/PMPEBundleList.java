/*
 * Keeps bundles in insertion order in a Vector; list returns that same Vector, so changes made by
 * callers affect this list.
 */
package ca.raldaro.plaympe;

import java.util.Vector;

public class PMPEBundleList {
	@SuppressWarnings("unused")
	private static final String TAG = PMPEBundleList.class.getName();
	
	private String name;
	private Vector bundleList;
	
	public PMPEBundleList()
	{
		bundleList = new Vector();
	}
	
	public void addBundle(PMPEBundle bundle)
	{
		bundleList.addElement(bundle);
	}
	
	public Vector list()
	{
		return bundleList;
	}

}
