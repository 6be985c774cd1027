package app.localarea;

import IO.rvm.RvIoSiteAreaStructureRVM;

public class RvSiteLocalArea
{

	// IO/rvm/RvIoSiteAreaStructureRVM.java:80: area.setName( item.getName());
	public void setName(String a0) { }
}
