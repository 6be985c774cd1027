package app.localarea;

import app.deitem.RvDEItem;

public class RvSiteLocalAreaStructure
{

	// app/deitem/RvDEItem.java:2979: || siteLocalAreaStructure.isEmpty()) {
	public boolean isEmpty() { return false; }
}
