/*
 * Shows a multi-campaign level node's name and campaign count above the body fields from PM_Node.
 * It uses the same BaseProperty and MultiCampaignProperty keys as the multi-campaign panel and
 * supplies no footer, principle fields or header toggles.
 */
package properties;

import app.de.RvDEBase.BaseProperty;
import app.project.RvMultiCampaign.MultiCampaignProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import properties.RvConstraints.Mig;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvMultiCampaignLevelNode extends PM_Node {

	private static AtomicBoolean s_bHTML = new AtomicBoolean(false);

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {

		Mig mig = RvUtilComponent.getMigLabel();

		List<IFieldDescriptor> subs = new ArrayList<>();

		// Both fields share one label layout and are read from the provider through these property
		// keys.
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelName"), BaseProperty.NAME, provider, mig));

		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelNbCampaigns"), MultiCampaignProperty.NUM_CAMPAIGNS, provider, mig));

		subs.addAll(super.getBodyFields(provider));

		return subs;
	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		// Returns null rather than a footer descriptor.
		return null;
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider) {
		// A new empty ArrayList on each call, so the result can be added to without affecting
		// other panels.
		return new ArrayList<>();
	}

	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		return new ArrayList<>();
	}
}
