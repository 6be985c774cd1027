/*
 * Supplies the property-panel fields shared by DE items: header toggles, principal fields headed
 * by a group combo box, a localize button, and optional body sections. The pivots, segmentation,
 * auto-fit and deviation sections are added only when the item reports support for them, and the
 * collapse state of those sections lives in static flags. OPEN_PIVOTS and SEGMENTATION are
 * read-write button properties: reading builds the button's look from the item, and writing runs
 * the action and ignores the written value. The item's lock state decides whether several controls
 * are editable, read-only or disabled.
 */
package properties;

import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.logging.Rvlog;
import util.orga.Feature;

public abstract class PM_RvDEItem extends PM_Element
{
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider)
	{
		// Only the last toggle depends on the item: a locked item gets DISABLED and an unlocked
		// one ENABLED. The provider must be an RvDEBase for the cast to succeed.
		return getHeaderToggleFields(provider, IProperty.EditableState.HIDDEN, null, IProperty.EditableState.ENABLED,
		IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED,
		IProperty.EditableState.HIDDEN, (((RvDEBase) provider).isLocked()) ?
		IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED);
	}

	/**
	 * These flags are static, so every panel built from this class shares one collapse flag per
	 * section.
	 */
	private static AtomicBoolean s_bPivot = new AtomicBoolean(false);
	private static AtomicBoolean s_bAutoFit = new AtomicBoolean(false);
	private static AtomicBoolean s_bDeviation = new AtomicBoolean(false);

	@Override
	protected void getBodySubFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs)
	{
		// Providers that are not an RvDEItem add nothing to the body.
		RvDEItem item = (provider instanceof RvDEItem) ? (RvDEItem) provider : null;

		if(item == null)
			return;

		// Sections are appended in a fixed order: pivots, segmentation, auto-fit, deviations. The
		// pivots section needs both the ObjectConstruction feature and the item's own support.
		if((Feature.ObjectConstruction.isAvailable()) && item.canEditPivots())
		{
			// The edit button's features come from OPEN_PIVOTS.getValue at this point, so its
			// read-only state reflects the lock at build time.
			IFieldDescriptor[] descriptors = {
				new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.showPivots"),
					RvDEItem.ItemProperty.PIVOTS_DRAWN, item),
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, OPEN_PIVOTS, item,
					OPEN_PIVOTS.getValue(item), null)};

			subs.add(new PM_FieldSection(new RvTranslation("PM_RvDEItem.ttc.pivots"), 0, descriptors)
					.collapsable(s_bPivot));
		}

		if(RvSegmentationItem.accepts(item))
		{
			PM_ButtonFieldDescriptor field = new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, SEGMENTATION, item,
				SEGMENTATION.getValue(item), null);
			subs.add(field);
		}

		// A null parameter object skips the whole auto-fit section.
		RvMeanSquareFitParameters autoFitParams = item.getMeanSquareFitParameters();

		if(autoFitParams != null)
		{
			RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();

			PM_FieldSection secAutoFit = new PM_FieldSection(new RvTranslation("PM_RvDEItem.ttc.autoFit"),

				new IFieldDescriptor[]{
					new PM_MeasurementDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitRMS"),
						RvDEItem.ItemProperty.AUTOFIT_RMS, item, migLabel),
					new PM_MeasurementDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitRatio"),
						RvDEItem.ItemProperty.AUTOFIT_RATIO, item, migLabel),
					new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitNumPoints"),
						RvDEItem.ItemProperty.FIT_NUM_PTS, item, migLabel),
					new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitNumPointsOut"),
						RvDEItem.ItemProperty.FIT_NUM_PTS_OUT, item, migLabel) }).collapsable(s_bAutoFit);

			subs.add(secAutoFit);
		}
		
		// Follows the same pattern as auto-fit, gated by hasDeviationAnalysis and using its own
		// collapse flag.
		if(item.hasDeviationAnalysis())
		{
			RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();

			PM_FieldSection secDeviationAnalysis = new PM_FieldSection(new RvTranslation("Deviations"),

				new IFieldDescriptor[]{
					new PM_MeasurementDescriptor(new RvTranslation("% under tolerance"),
						RvDEItem.ItemProperty.DEVIATION_UNDER_TOLERANCE, item, migLabel),
					new PM_MeasurementDescriptor(new RvTranslation("% deviants"),
						RvDEItem.ItemProperty.DEVIATION_DEVIANTS, item, migLabel),
					new PM_MeasurementDescriptor(new RvTranslation("% no cloud"),
						RvDEItem.ItemProperty.DEVIATION_OUTER_LIMIT, item, migLabel) }).collapsable(s_bDeviation);

			subs.add(secDeviationAnalysis);
		}

	}

	/**
	 * Reading yields a size-32 button that is READ_ONLY on a locked item. Writing opens the pivot
	 * manager on the application frame and always reports success. The third function disables the
	 * property while the item is locked.
	 */
	public static final PropertyRW<RvDEItem, ButtonFeatures> OPEN_PIVOTS =
	IRvPropertyProvider.createSimpleReadWrite(TypeField.BUTTON, "OPEN_PIVOTS",

	(item) -> new ButtonFeatures(new RvTranslation("PM_RvDEItem.ttc.editPivots"),
		(RvTranslation) null, (String) null, Integer.valueOf(32),
		(item.isLocked()) ?	IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED, true, JButton.class),
	(item, value) ->
	{
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		JFrame frame = appState.getApplicationFrame();
		appState.launchPivotManager(item, frame);
		return true;
	}, item -> ((item.isLocked()) ?
		IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED));
	
	
	/**
	 * Writing builds a segmentation item from this DE item and reports the outcome through a
	 * progress notification. The button is always enabled.
	 */
	public static final PropertyRW<RvDEItem, ButtonFeatures> SEGMENTATION =
	IRvPropertyProvider.createSimpleReadWrite(TypeField.BUTTON, "SEGMENTATION",

	(item) -> new ButtonFeatures(
		new RvTranslation("PM_RvDEItem.ttc.pointcloudDisplace"),
		(RvTranslation) null, (String) null, Integer.valueOf(32),
		IProperty.EditableState.ENABLED, true, JButton.class),
	(item, value) ->
	{
		RvNotificationsManager notifManager = RvAppState.getCurrent().getNotificationManager();
		
		IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(
			RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
		notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
		RvSegmentationItem itemNew = RvClippingItem.createFromAndAddToDE(item, RvSegmentationItem.class);

		// On failure the name argument is an empty string; on success it is the new item's name.
		notif.setText(RvTranslation.getString((itemNew == null) ?
			"RvSegmentationItem.ttc.failed" : "RvSegmentationItem.ttc.success",
			(itemNew == null) ? "" : itemNew.name()));
		// Set to 100 only after createFromAndAddToDE has returned, since creation runs
		// synchronously inside the writer.
		notif.setPercent(Float.valueOf(100f));

		// Selects the new item, then fires STRUCTURE_MODIFIED on the source item.
		RvSelectionManager.getCurrent().selectElement(itemNew);
		item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
		return true;
	}, item -> IProperty.EditableState.ENABLED);
	
	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider)
	{
		// All four principal controls are enabled.
		return getPrincipleFields(provider, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED);
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, IProperty.EditableState bGroup,
		IProperty.EditableState bComments, IProperty.EditableState bCommentsEye, IProperty.EditableState bLink)
	{
		List<IFieldDescriptor> list = new ArrayList<IFieldDescriptor>();

		// A null entry is added when the group is hidden or the provider is not an RvDEItem. This
		// keeps index 0 as the group slot, so the inherited fields always start at index 1.
		if((bGroup != IProperty.EditableState.HIDDEN) && (provider instanceof RvDEItem))
		{
			list.add(PM_RvDEItem.getGroupFieldDescriptor((RvDEItem) provider));
		}
		else
			list.add(null);

		list.addAll(super.getPrincipleFields(provider, bGroup, bComments, bCommentsEye, bLink));
		return list;
	}

	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider prov, IProperty.EditableState bEditable)
	{
		// Relies on the inherited localize descriptor being a button descriptor.
		PM_ButtonFieldDescriptor desc = (PM_ButtonFieldDescriptor) super.getLocalizeDescriptor(prov, bEditable);

		// Providers that are not DE items log an error and get the inherited descriptor unchanged.
		if(!(prov instanceof RvDEItem))
		{
			Rvlog.logger.error("Cannot create localize action for " + prov.getClass().getSimpleName());
			return desc;
		}

		Action actLocalize = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				((RvDEItem) prov).localize(null);
			}
		};

		// Replaces the inherited button's action, so a click calls localize with a null argument.
		desc.m_ftButton.action(actLocalize);
		
		return desc;
	}

	/**
	 * Builds the group combo box. When the item's current group is locked, that group is the only
	 * choice; otherwise the choices are the related project's groups that pass allowsOperation(4),
	 * sorted by name.
	 */
	public static PM_ComboFieldDescriptor<RvDEItemGroup> getGroupFieldDescriptor(RvDEItem item)
	{
		List<String> vIconsLock = ButtonFeatures.createIconStates(
			"icons/contextmenu/padlock-open-white.png",
			"icons/contextmenu/padlock-black.png");
		RvConstraints.Mig migGroup = RvUtilComponent.getMigLabel();

		// A read-only toggle showing an open or closed padlock, passed to the descriptor together
		// with the LOCKED property.
		ButtonFeatures ftGroupIcon = new ButtonFeatures(
			RvTranslation.EMPTY, RvTranslation.EMPTY, "", vIconsLock,
			s_sizeToggleIcon, IProperty.EditableState.READ_ONLY, false, JToggleButton.class, null, null, TextFeatures.ACTION_NONE);

		List<RvDEItemGroup> list = new ArrayList<RvDEItemGroup>();
		if((item != null) && (item.getGroup() != null) && item.getGroup().isLocked())
			list.add(item.getGroup());
		else
		{
			IRvProject relatedProject = RvProjectManager.getRelatedProject(item);

			List<RvDEItemGroup> itemGroups = new ArrayList<RvDEItemGroup>();
			if((relatedProject != null) && (relatedProject.getGroupStructure() != null))
			{
				relatedProject.getGroupStructure().forAllGroups(group ->
				{
					if(group.allowsOperation(4))
						itemGroups.add(group);
				});
				// Null names compare as empty strings, so unnamed groups sort first.
				itemGroups.sort((a,b) -> 
					((a.name() != null) ? a.name() : "").compareTo(((b.name() != null) ? b.name() : "")));
				list.addAll(itemGroups);
			}	
		}
		// The array is captured by the supplier below, so the choices are fixed when the
		// descriptor is built.
		RvDEItemGroup[] groups = list.toArray(new RvDEItemGroup[list.size()]);

		Function<RvDEItemGroup, String> convertor = (g ->
		{
			// long paths are shortened to max characters around an ellipsis
			final int max = 32;
			String s = g.path();
			// Example: a 40-character path keeps its first 3 characters, then "[...]", then its
			// last 24 characters, for exactly 32 characters. Paths of 32 characters or fewer are
			// returned as they are.
			if(s.length()>max)
				return s.substring(0, 3) + "[...]" + s.substring(s.length() - (max - 8));
			else
				return s;
		});

		// GROUP is the edited value, LOCKED drives the padlock toggle, and convertor supplies each
		// entry's displayed text.
		PM_ComboFieldDescriptor<RvDEItemGroup> descGroup = new PM_ComboFieldDescriptor<RvDEItemGroup>(
			new RvTranslation("PM_RvDEItem.ttc.LabelGroup"), RvDEItem.ItemProperty.GROUP, RvDEBase.BaseProperty.LOCKED,
			item, () -> groups, ftGroupIcon, convertor, migGroup);
		return descGroup;
	}

}
