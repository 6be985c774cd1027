package lorranix;

import algo.IRvRegion;

import app.deitem.RvDEItem;

import java.util.List;
import java.util.function.BiFunction;

import rv3D.Reflect;

import util.browser.RvTreeBrowser;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;

import view.pov.IRvMenuProvider;

/** Represents a demo item.* */
public class RvItemStructureNode extends RvRegionStructureNode implements IRvMenuProvider, IRvTreeTableComponent
{
	public RvItemStructureNode(RvRegionStructure structure)
	{
		super(structure);
	}
	public RvItemStructureNode(RvDemoRegionStructure structure, IRvRegion item)
	{
		this(structure);
		// Set after the chained constructor, replacing whatever it left in m_region.
		m_region=item;
	}

	@Override
	public void setData(Object data)
	{
		// Null is accepted and clears the region; other non-region data is ignored.
		if (data!=null && !(data instanceof IRvRegion)) //null or item
			return;
		
		m_region=(IRvRegion)data;
	}
	
	@Reflect
	@Override
	public Object getAttribute(String methodAndArg)
	{
		// Regions that are not RvDEItem have no attributes, so the result is null.
		RvDEItem item=getItem();
		if (item==null)
			return null;
		
		return item.getAttribute(methodAndArg);
	}
	
	/** CONTEXTUAL MENU */
	/** Define CallBack static to use in every item**/
	protected static BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> s_contextCB=defaultCallback();

	/** Set the CallBack method to use for all nodes. User classes should call this with their tailored implementation of CallBack
	 * @param callback 
	 */
	public static void setCallBack(BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> callback) 
	{
		s_contextCB=callback;
	}

	/**
	 * Reads this class's static field; setCallBack here affects only item nodes.
	 */
	@Override
	protected BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> getCallBack() {return s_contextCB;}
	
	@Override
	@Reflect
	public Object getAttributeString(String methodAndArg)
	{
		// Same rule as getAttribute: null unless the region is an RvDEItem.
		RvDEItem item=getItem();
		if (item==null)
			return null;
		
		return item.getAttributeString(methodAndArg);
	}

	@Reflect
	public String name() {return(m_region instanceof RvDEItem) ? ((RvDEItem)m_region).getName() : "Unknown";}
	
	public RvDEItem getItem()
	{
		if (!(m_region instanceof RvDEItem)) //Could be null
			return null;
		
		return (RvDEItem)m_region;
	}
	
	@Reflect
	public String getType()
	{
		RvDEItem item=getItem();
		// Empty type when the region is not an RvDEItem.
		return item==null ? "" : item.contextDependentType();
	}
}
