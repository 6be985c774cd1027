/*
 * Tree node that wraps one RvLocator; getData, getItem and name read that locator, and its context
 * menu comes from a callback in a static field shared by every node of this class.
 */
package lorranix;

import java.util.List;
import java.util.function.BiFunction;

import pov.RvLocator;

import rv3D.Reflect;

import util.browser.RvTreeBrowser;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;

import view.pov.IRvMenuProvider;

/** Represents a locator. */
public class RvDemoLocatorStructureNode extends RvStructureNode implements IRvMenuProvider, IRvTreeTableComponent
{
	RvLocator m_loc;
	
	public RvDemoLocatorStructureNode(RvDemoLocatorStructure structure)
	{
		super(structure);
	}
	public RvDemoLocatorStructureNode(RvDemoLocatorStructure structure, RvLocator loc)
	{
		this(structure);
		m_loc=loc;
	}

	@Override
	public void setData(Object data)
	{
		// Null or any other type fails the instanceof test, so the current locator is kept, not
		// cleared.
		if (data instanceof RvLocator)
			m_loc=(RvLocator)data;
	}
	
	/** CONTEXTUAL MENU */
	protected static BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> s_contextCB=defaultCallback();

	/** Set the CallBack method to use for all nodes. User classes should call this with their tailored implementation of CallBack
	 * @param callback 
	 */
	public static void setCallBack(BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> callback) 
	{
		s_contextCB=callback;
	}

	/**
	 * Returns this class's own static field, so setCallBack here changes menus only for locator
	 * nodes.
	 */
	@Override
	protected BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> getCallBack() {return s_contextCB;}
	
	@Reflect
	public Object getAttributeString(String methodAndArg)
	{
		RvLocator loc=getItem();
		if (loc==null)
			return null;
		
		// The argument is ignored: any requested column gets the locator's creation date as text.
		return loc.dateCreation().toString();
	}
	
	@Reflect
	public String name() {return(m_loc instanceof RvLocator) ? m_loc.getName() : "Unknown";}
	
	public RvLocator getItem()
	{
		if (!(m_loc instanceof RvLocator)) //Could be null
			return null;
		
		return m_loc;
	}
	
	@Override
	public Object getData() {return m_loc;}
}
