package lorranix;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.BiFunction;

import rv3D.Reflect;

import util.RvTranslation;
import util.browser.RvTreeBrowser;
import util.components.popup.IRvMenuItem;

/** Represents a demolition campaign.* */
public class RvDemoCampaignStructureNode extends RvStructureNode
{
	private RvDemoCampaign m_campaign; //Demo campaign this node refers to
	
	@Override
	public Object getData() {return getCampaign();}

	@Override
	public void setData(Object data)
	{
		// Data that is not a RvDemoCampaign throws ClassCastException.
		m_campaign=(RvDemoCampaign)data;
	}
	
	public RvDemoCampaign getCampaign() {return m_campaign;}
	
	public RvDemoCampaignStructureNode(RvDemoCampaignStructure campaignStructure, RvDemoCampaign camp)
	{
		super(campaignStructure);
		m_campaign=camp;
	}
	
	/** CONTEXTUAL MENU **/
	/** Define CallBack static to use in every item**/
	protected static BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> s_contextCB=defaultCallback();

	/** Set the CallBack method to use for all nodes. User classes should call this with their tailored implementation of CallBack
	 * @param callback 
	 */
	public static void setCallBack(BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> callback) 
	{
		s_contextCB=callback;
	}

	@Override
	protected BiFunction<RvStructureNode,RvTreeBrowser,List<IRvMenuItem>> getCallBack() {return s_contextCB;}	

	/**Treetable methods**/
	@Reflect
	public String stage() {return m_campaign.getStage().title();}

	@Reflect
	public String regions() {return m_campaign.getParticipants().size()+RvTranslation.getString("RvDemoCampaignStructureNode.0");}

	@Reflect
	public String date() {return new SimpleDateFormat("dd-MM-yyy").format(m_campaign.getDate());}
	
	@Reflect
	public String name()
	{
		// Without a campaign the name is empty.
		if (m_campaign==null)
			return ""; 
		
		// The active campaign is matched by reference and gets a translated suffix.
		String sActive=(m_campaign==RvDemoManager.getInstance().getActiveCampaign()) ? RvTranslation.getString("RvDemoCampaignStructureNode.1") : "";
		return m_campaign.getName()+sActive;
	}
	
	@Reflect
	public String getType()
	{ 
		switch (m_campaign.getStatus())
		{
		case NONE: return "demoNone";
		case SIMULATED: return "demoSimulated";
		case PLANNED: return "demoPlanned";
		case AS_IS: return "demoAsIs";
		// Any status not listed here falls back to "demoCampaign".
		default:
			return "demoCampaign";
		}		
	}
}
