package lorranix;

import java.util.List;
import java.util.function.BiFunction;

import algo.IRvRegion;
import demolition.DemoContainer;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import rv3D.Reflect;
import util.browser.RvTreeBrowser;
import util.components.popup.IRvMenuItem;

/**
 * A region of the demolition browser: one row, with the region's status in each campaign as the
 * following columns.
 */
public class RvDemoRegionStructureNode extends RvItemStructureNode {

	protected static BiFunction<RvStructureNode, RvTreeBrowser, List<IRvMenuItem>> s_contextCB = defaultCallback();

	public RvDemoRegionStructureNode(RvDemoRegionStructure structure, IRvRegion region) {
		super(structure, region);
	}

	public static void setCallBack(BiFunction<RvStructureNode, RvTreeBrowser, List<IRvMenuItem>> callback) {
		s_contextCB = callback;
	}

	@Override
	protected BiFunction<RvStructureNode, RvTreeBrowser, List<IRvMenuItem>> getCallBack() {
		return s_contextCB;
	}

	/** Status of the region in the campaign of this index (a column's "status#index"), NONE when it does not take part. */
	@Reflect
	public RvDemoManager.DEMO_STATUS status(String sCamp) {
		RvDemoCampaign camp = RvDemoManager.getInstance().getCampaign(Integer.parseInt(sCamp));
		DemoContainer cont = camp == null ? null : camp.findContainer(m_region);
		return cont == null ? RvDemoManager.DEMO_STATUS.NONE : cont.getStatus();
	}
}
