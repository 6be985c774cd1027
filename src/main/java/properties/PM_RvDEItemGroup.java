/*
 * Builds the property-panel fields for an item group on top of what PM_Element supplies. Principle
 * fields gain a section with an export button and a share button. For assemblies, body fields gain
 * a collapsible components table whose columns are name, diameter and length, then the custom
 * properties shown in tables, then columns added by sub-list custom rules. The group's locked,
 * default-group and shareable flags decide which toggles, comment fields, link fields and buttons
 * are enabled. The localize toggle is replaced by a lock toggle.
 */
package properties;

import IO.Dialog_Export;

import app.ITreeNode;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemGroup.GroupProperty;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import main.MySurveyAppState;

import object.obj3d.volumes.RvGenericTubeItem;

import properties.IProperty.EditableState;
import properties.RvConstraints.Mig;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.parsing.IElementCode;
import util.components.parsing.RuleAction;
import util.components.parsing.RvRuleManager;
import util.config.RvConfigCustomProperties.PropertyVisibility;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

public class PM_RvDEItemGroup extends PM_Element {

	static Rv_Resourceloader s_resourceloader = null;

	// maintain if the list is expanded [true] or collapsed [false]
	private static AtomicBoolean s_bList = new AtomicBoolean(true);

	/**
	 * Appends one button section to the fields that PM_Element builds. A provider that is not an
	 * item group gets the base list back unchanged, with no buttons.
	 */
	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider prov, EditableState bGroup, EditableState bComments, EditableState bCommentsEye,
			EditableState bLink) {
		List<IFieldDescriptor> vFields = super.getPrincipleFields(prov, bGroup, bComments, bCommentsEye, bLink);

		if (!(prov instanceof RvDEItemGroup group))
			return vFields;

		Mig migButton = null;
		Mig migButtonGroup = RvUtilComponent.getTwoSideBySideInterior();

		// Action for export button.
		Action actExport = new AbstractAction("") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The group is captured when the fields are built, so this button exports that
				// group even if the selection changes later.
				export(group);
			}
		};
		RvTranslation trExport = new RvTranslation("PM_RvDEItemGroup.ttc.labelExport");
		// Labelled by trExport with an empty tooltip, enabled, built as a JButton and wired to
		// actExport.
		ButtonFeatures ftExport = new ButtonFeatures(trExport, RvTranslation.EMPTY, (String) null, (String) null, 32, EditableState.ENABLED, true, JButton.class,
				(Cursor) null, (String) null, actExport);

		// Action for share button
		RvTranslation trShare = new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup");
		// The share button comes from the public static helper, so its enabled state and tooltip
		// follow the group's shareable flag.
		ButtonFeatures ftShare = getDefaultShareButtonFeatures(group);

		// Untitled section laid out by migButtonGroup: an empty placeholder, then the two buttons,
		// each bound to its own GroupProperty on the same provider.
		vFields.add(new PM_FieldSection(null, 0, migButtonGroup,
				EMPTY_COMPONENT,
				new PM_ButtonFieldDescriptor(trExport, GroupProperty.EXPORT, prov, ftExport, migButton),
				new PM_ButtonFieldDescriptor(trShare, GroupProperty.SHARE, prov, ftShare, migButton)));
		return vFields;
	}

	/**
	 * A non-group provider gets an empty list, not the base body fields. A group gets the base
	 * fields followed, for an assembly, by the components table.
	 */
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider prov) {
		List<IFieldDescriptor> vList = new ArrayList<>();

		if (!(prov instanceof RvDEItemGroup group))
			return vList;
		List<IFieldDescriptor> vBase = super.getBodyFields(prov);
		vList.addAll(vBase);

		addAssemblyFields(prov, vList, group);

		return vList;
	}

	/** Add fields for an assembly; doesn't add anything if the group is not an assembly */
	private void addAssemblyFields(IRvPropertyProvider provider, List<IFieldDescriptor> vList, RvDEItemGroup group) {
		// A group that is not an assembly leaves vList untouched.
		if (!group.isAssembly())
			return;

		Mig migTable = new Mig();
		// Columns are recomputed on every build, so custom properties or rules changed since the
		// last build appear the next time the panel is built.
		List<IProperty> vPropCols = getColumnProps(group);

		RvTranslation trList = new RvTranslation("PM_RvLineItem.ttc.labelcomponents");

		// The collapsable state is bound to the static s_bList flag, which starts true. Opening or
		// closing the table in one group's panel therefore carries over to every other group's
		// panel.
		vList.add(new PM_FieldSection(trList,
				new PM_TableFieldDescriptor(trList, RvDEItemGroup.GroupProperty.LIST_ASSEMBLY, provider, vPropCols, migTable)).collapsable(s_bList));

	}

	/** Return the list of properties for the columns of the sub-list; never returns null */
	private List<IProperty> getColumnProps(RvDEItemGroup group) {
		// Fixed leading columns in this order: name, diameter, length. The list is copied into an
		// ArrayList because Arrays.asList alone is fixed-size and the later adds would fail.
		List<IProperty> vProps = new ArrayList<>(
				Arrays.asList(RvDEBase.BaseProperty.NAME, RvGenericTubeItem.TubeProperty.DIAMETER, RvGenericTubeItem.TubeProperty.LENGTH));

		List<RvCustomProperty> vPropsCustom = RvCustomProperty.getList();
		// Custom columns follow the order of RvCustomProperty.getList(). Any visibility other than
		// HIDE adds the column.
		for (RvCustomProperty prop : vPropsCustom)
			if (prop.isInTable() != PropertyVisibility.HIDE)
				vProps.add(prop);

		// see if custom rules are defined to modify the columns of the sub-list
		getColPropsCustom(group, vProps);

		return vProps;
	}

	/** Optionally modify the column properties, depending on the custom rules */
	private boolean getColPropsCustom(RvDEItemGroup group, List<IProperty> vProps) {
		// A null group adds no column and reports false.
		if (group == null)
			return false;

		RvRuleManager man = RvRuleManager.getCurrent();

		// define what to apply: add a column for each sub-list column rule
		Consumer<ITreeNode<IRvPropertyProvider>> whatToApply = nodeRuleAction -> {
			RuleAction a = (RuleAction) nodeRuleAction;
			// The consumer runs for each rule node walked. Only sub-list column actions add
			// anything; every other action type is skipped.
			if (a.getType() != RuleAction.RuleActionType.SUBLIST_COLUMN)
				return;

			List<IElementCode> vParams = a.getParams();

			// An action with no parameters is logged as an error and skipped. Only the first
			// parameter's word is used, and any further parameters are ignored.
			if (RvUtil.isNullOrEmpty(vParams)) {
				Rvlog.logger.error("Missing property args for sub-list column custom rule: " + group.name());
				return;
			}

			String sProp = vParams.get(0).getWord();
			// The word is resolved against this group. A name that resolves to nothing adds no
			// column and logs nothing.
			IProperty prop = man.find(sProp, group);

			if (prop == null)
				return;

			// Rule columns are appended after the fixed and custom columns, so they always come
			// last. No check is made here against columns already in the list.
			vProps.add(prop);
			Rvlog.logger.debug("Action: Add column to the sub-list: " + prop.name());
		};

		if (man.verbosity() > 1)
			Rvlog.logger.debug("Applying custom sub-list rules for " + group.name());
		// Returns whatever walkNodes reports. Columns are added to vProps as a side effect of the
		// walk.
		return man.walkNodes(whatToApply, group);
	}

	/**
	 * Setup the fields so the icon is right for the share status of this group
	 */
	public static ButtonFeatures getDefaultShareButtonFeatures(RvDEItemGroup group) {
		// Empty tooltip for a shareable group; otherwise the Sharing feature's error message
		// explains why the button cannot be used.
		String sShareTooltip = (group.isShareable() ? "" : Feature.Sharing.errorMessage());
		RvTranslation trShareTooltip = new RvTranslation(null, sShareTooltip);

		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Shares through the application state current at click time, using the group
				// captured when the features were built.
				MySurveyAppState.getCurrent().shareGroup(group);
			}
		};

		// The same shareable flag drives both the tooltip and the enabled state, so a disabled
		// button always carries the explanation.
		EditableState editable = (group.isShareable() ? EditableState.ENABLED : EditableState.DISABLED);
		ButtonFeatures ftButton = new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup"), trShareTooltip, "share_gray", 15, editable, true,
				JButton.class);
		// The action is attached after construction; the export button instead passes its action
		// to the constructor.
		ftButton.action(action);

		return ftButton;
	}

	// export the element
	public static void export(RvDEElement elem) {
		// Without an element, an error is logged and no dialog opens.
		if (elem == null) {
			Rvlog.logger.error("no element is given for export!");
			return;
		}
		Rvlog.logger.info("Selected Export button for element '" + elem.getName() + "'");
		try {
			// The dialog is parented on the current application frame.
			Dialog_Export dlgExport = new Dialog_Export(MySurveyAppState.getCurrent().getApplicationFrame(), elem);
			dlgExport.setVisible(true);
		} catch (Exception e) {
			// Any failure while building or showing the dialog is logged, not rethrown, so the
			// button's click handler never propagates it.
			Rvlog.logger.error("Can't create and setup the export dialog !" + Rvlog.toString(e));
		}
	}

	/** Header toggle fields for a group */
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		// The eighth toggle stays READ_ONLY for a provider that is not a group. A group gets
		// ENABLED only when it is neither locked nor the default group, and DISABLED otherwise.
		EditableState bEdit = EditableState.READ_ONLY;
		if (provider instanceof RvDEItemGroup) {
			RvDEItemGroup group = null;
			group = (RvDEItemGroup) provider;
			bEdit = (!group.isLocked() && !group.isDefaultGroup() ? EditableState.ENABLED : EditableState.DISABLED);
		}
		// The first seven toggles are always enabled; only the last depends on the group's state.
		return getHeaderToggleFields(provider, EditableState.ENABLED, EditableState.ENABLED, EditableState.ENABLED, EditableState.ENABLED,
				EditableState.ENABLED, EditableState.ENABLED, EditableState.ENABLED, bEdit);
	}

	/** Replace the localize command with the lock command */
	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider provider, EditableState bEnabled) {
		// Callers asking for the localize toggle receive the lock toggle in its place.
		return getLockDescriptor(provider, bEnabled);
	}

	/** Compute and return the toggle field for 'lock' elements */
	public PM_FieldDescriptor getLockDescriptor(IRvPropertyProvider provider, EditableState bEnabled) {
		Action act = null;
		// Two icon states, unlocked first and locked second.
		List<String> vIcons = ButtonFeatures.createIconStates("unlocked.png", "locked.png");
		RvTranslation tr = RvTranslation.EMPTY;

		// The tooltip names the action a click would take: unlock for a locked group, lock
		// otherwise. A provider that is not a group keeps an empty tooltip.
		if (provider instanceof RvDEItemGroup) {
			tr = (((RvDEItemGroup) provider).isLocked() ?
					new RvTranslation("ContextualMenuManager.ttc.unlock") : new RvTranslation("ContextualMenuManager.ttc.lock"));
		}

		// No action is attached. The button has an empty label and tr as its tooltip, and it is
		// bound to GroupProperty.LOCK through the descriptor, using the shared s_sizeToggleIcon
		// size and s_migToggle layout.
		ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, tr, null, vIcons, s_sizeToggleIcon, bEnabled, false, JToggleButton.class, null, null, act);
		return new PM_ButtonFieldDescriptor(tr, GroupProperty.LOCK, provider, ft, s_migToggle);
	}

	/** Make the comments and the link read-only for the default group */
	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider prov) {
		// The default group gets read-only comments and link. For every group, the group field is
		// HIDDEN and the comments eye is ENABLED.
		EditableState bEdit = prov instanceof RvDEItemGroup && ((RvDEItemGroup) prov).isDefaultGroup() ? EditableState.READ_ONLY : EditableState.ENABLED;
		return getPrincipleFields(prov, EditableState.HIDDEN, bEdit, EditableState.ENABLED, bEdit);
	}

	/** Return no transformations for a group */
	@Override
	public IFieldDescriptor getTransformationFields(EditableState bCenter, EditableState bEuler, IRvPropertyProvider provider) {
		// Returns an empty component, so group panels show no transformation section.
		return EMPTY_COMPONENT;
	}

	/** Add the translation button to the normal body fields */
	@Override
	protected void getBodySubFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs) {
		// The base sub-fields come first, so the translate button is always appended last.
		super.getBodySubFields(provider, subs);

		Action actTrans = new AbstractAction("") {

			@Override
			public void actionPerformed(ActionEvent a) {
				// Translation starts through the current selection manager, not on the provider
				// captured here.
				RvSelectionManager.getCurrent().startTranslateGroup();
			}
		};
		// Built with EditableState.HIDDEN and bound to CENTER_TRANSLATE on the provider.
		ButtonFeatures ftExport = new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.translate"), RvTranslation.EMPTY, null, 32, EditableState.HIDDEN,
				true, JButton.class, null, null, actTrans);
		subs.add(new PM_ButtonFieldDescriptor(null, ElementProperty.CENTER_TRANSLATE, provider, ftExport, null));
	}

	@Override
	@NotNull
	public RvTranslation getBodyTitle() {
		return new RvTranslation("DF_TreeGroupView.ttc.0");
	}

}
