/*
 * Gives clipping items a row of three side-by-side buttons, placed after the inherited DE item
 * fields. Each button forwards to the default clipping manager: one isolates the item, one
 * excludes it, and one clips it with state NONE. The manager and the item are captured when the
 * fields are built, so later clicks act on those same instances.
 */
package properties;

import demolition.RvClippingManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import octree.RvOctreeContext;

import tag.object.RvClippingItem;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;

public class PM_RvClippingItem extends PM_RvDEItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		List<IFieldDescriptor> subs = new ArrayList<>();
		// The manager is looked up once here, and the three actions keep this instance rather than
		// fetching it when clicked.
		final RvClippingManager manClippig = RvOctreeContext.getDefaultClippingMan();
		// No button descriptor gets constraints of its own; the enclosing section carries the
		// side-by-side layout.
		final RvConstraints.Mig migButton = null;
		final RvConstraints.Mig migButtonGroup = RvUtilComponent.getSideBySide();
		// Throws ClassCastException here if the provider is not an RvClippingItem.
		final RvClippingItem item = (RvClippingItem) provider;
		
		Action actIso = new AbstractAction("")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				manClippig.isolate(item);
			}
		};

		final ButtonFeatures ftIso = new ButtonFeatures(new RvTranslation("ClippingDialog.isolate"),
			(RvTranslation) null, (String) null, (String) null, Integer.valueOf(32),
			IProperty.EditableState.ENABLED, true, JButton.class, (Cursor) null, (String) null,
			actIso);

		Action actExclude = new AbstractAction("")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				manClippig.exclude(item);
			}
		};

		final ButtonFeatures ftExclude = new ButtonFeatures(new RvTranslation("ClippingDialog.exclude"),
			(RvTranslation) null, (String) null, (String) null, Integer.valueOf(32),
			IProperty.EditableState.ENABLED, true, JButton.class, (Cursor) null, (String) null,
			actExclude);

		Action actNone = new AbstractAction("")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Clears the clipping by passing state NONE, instead of calling a dedicated method
				// as isolate and exclude do.
				manClippig.clip(RvClippingManager.ClippingState.NONE, item);
			}
		};

		final ButtonFeatures ftNone = new ButtonFeatures(new RvTranslation("ClippingDialog.none"),
			(RvTranslation) null, (String) null, (String) null, Integer.valueOf(32),
			IProperty.EditableState.ENABLED, true, JButton.class, (Cursor) null, (String) null,
			actNone);

		List<IFieldDescriptor> vList = new ArrayList<>();

		// A single untitled section holds all three buttons, and the none button is bound to the
		// IGNORE property key.
		vList.add(new PM_FieldSection(null, 0, migButtonGroup, EMPTY_COMPONENT,
		
			new PM_ButtonFieldDescriptor(RvTranslation.EMPTY,
				RvClippingItem.ClippingProperty.ISOLATE, provider, ftIso, migButton),

			new PM_ButtonFieldDescriptor(RvTranslation.EMPTY,
				RvClippingItem.ClippingProperty.EXCLUDE, provider, ftExclude, migButton),

			new PM_ButtonFieldDescriptor(RvTranslation.EMPTY,
				RvClippingItem.ClippingProperty.IGNORE, provider, ftNone, migButton)));

		// The inherited fields come first, with the clipping buttons at the bottom.
		subs.addAll(super.getBodyFields(provider));
		subs.addAll(vList);

		return subs;
	}

}
