package properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;

/**
 * The base of the property managers: a panel is made of the header toggles, the principal fields
 * (name...), the body fields of the provider's kind and the footer (creation and modification).
 * Subclasses choose the fields of each part.
 */
public abstract class PM_Base implements IRvPropertyManagerUpdateable
{
	/**
	 * An empty place in a row of fields.
	 */
	public static final IFieldDescriptor EMPTY_COMPONENT = new IFieldDescriptor() {
		@Override public int id() { return -1; }
		@Override public IProperty getProperty() { return IRvPropertyGetter.NULL_PROPERTY; }
		@Override public IRvPropertyProvider getProvider() { return null; }
		@Override public RvConstraints getConstraints() { return null; }
		@Override public JComponent render() { return new JLabel(); }
	};

	protected static final int s_sizeToggleIcon = 16;
	protected static final RvConstraints.Mig s_migToggle = new RvConstraints.Mig("ins 0", "[]", "[]");
	protected static final RvConstraints.Mig s_migHeader = new RvConstraints.Mig("ins 0, flowx, alignx left", "", "[]");

	// ------------------------------------------------------------------ header

	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider)
	{
		return getHeaderToggleFields(provider, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN,
			IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN, IProperty.EditableState.HIDDEN,
			IProperty.EditableState.ENABLED);
	}

	/**
	 * The toggles of the header, each shown unless its state is null or HIDDEN: name, show name,
	 * drawn, drawn in 3D, drawn on the map, colour, remove, and the localize button.
	 */
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider, IProperty.EditableState bName, IProperty.EditableState bShowName,
		IProperty.EditableState bDrawn, IProperty.EditableState bDrawn3D, IProperty.EditableState bDrawnMap, IProperty.EditableState bColor,
		IProperty.EditableState bRemove, IProperty.EditableState bLocalize)
	{
		final List<IFieldDescriptor> list = new ArrayList<>();
		if (shown(bName))
			list.add(new PM_TextFieldDescriptor(RvTranslation.EMPTY, RvDEBase.BaseProperty.NAME, provider, new util.components.TextFeatures(null, null, bName,
				javax.swing.JTextField.class), s_migToggle));
		addToggle(list, provider, bShowName, RvDENode.NodeProperty.SHOWNAME, "PM_RvDEItem.ttc.showName", "name_off", "name_on");
		addToggle(list, provider, bDrawn, RvDEElement.ElementProperty.DRAWN, "PM_RvDEItem.ttc.drawn", "oeil_gris_16", "oeil_orange_16");
		addToggle(list, provider, bDrawn3D, RvDEElement.ElementProperty.DRAWN_IN_3D, "PM_RvDEItem.ttc.drawn3D", "3d_off", "3d_on");
		addToggle(list, provider, bDrawnMap, RvDEElement.ElementProperty.DRAWN_IN_MAP, "PM_RvDEItem.ttc.drawnMap", "map_off", "map_on");
		if (shown(bColor))
			list.add(new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEElement.ElementProperty.COLOR, provider, s_migToggle));
		if (shown(bRemove))
			list.add(new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, RvDENode.NodeProperty.REMOVE, provider,
				new ButtonFeatures(RvTranslation.EMPTY, new RvTranslation("ContextualMenuManager.ttc.remove"), "delete", s_sizeToggleIcon, bRemove, false,
					JButton.class), s_migToggle));
		if (shown(bLocalize))
			list.add(getLocalizeDescriptor(provider, bLocalize));
		return list;
	}

	protected static boolean shown(IProperty.EditableState state)
	{ return state != null && state != IProperty.EditableState.HIDDEN; }

	private static void addToggle(List<IFieldDescriptor> list, IRvPropertyProvider provider, IProperty.EditableState state, IProperty prop, String sKey,
		String iconOff, String iconOn)
	{
		if (!shown(state))
			return;
		final RvTranslation tr = new RvTranslation(sKey);
		final ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, tr, null, ButtonFeatures.createIconStates(iconOff, iconOn), s_sizeToggleIcon, state,
			false, JToggleButton.class, null, null, null);
		list.add(new PM_ButtonFieldDescriptor(tr, prop, provider, ft, s_migToggle));
	}

	/**
	 * The button that shows the provider in the views.
	 */
	public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider provider, IProperty.EditableState bEditable)
	{
		final RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.localize");
		final ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, tr, "localize", s_sizeToggleIcon, bEditable, false, JButton.class);
		return new PM_ButtonFieldDescriptor(tr, RvDENode.NodeProperty.LOCALIZE, provider, ft, s_migToggle);
	}

	// ------------------------------------------------------------------ principal, body, footer

	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider)
	{
		return getPrincipleFields(provider, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED,
			IProperty.EditableState.ENABLED);
	}

	/**
	 * The name of the provider; subclasses add the group, comments and link.
	 */
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, IProperty.EditableState bGroup, IProperty.EditableState bComments,
		IProperty.EditableState bCommentsEye, IProperty.EditableState bLink)
	{
		final List<IFieldDescriptor> list = new ArrayList<>();
		list.add(new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelName"), RvDEBase.BaseProperty.NAME, provider,
			new util.components.TextFeatures(null, null, provider.isPropertyEditable(RvDEBase.BaseProperty.NAME, null), javax.swing.JTextField.class),
			RvUtilComponent.getMigLabel()));
		return list;
	}

	/**
	 * The fields of the provider's own kind; none here.
	 */
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{ return new ArrayList<>(); }

	/**
	 * A field for each property that the provider's own class declares.
	 */
	protected List<IFieldDescriptor> getOwnPropertyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> list = new ArrayList<>();
		final RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
		for (IProperty prop : getOwnProperties(provider))
			list.add(createDescriptor(prop, provider, mig));
		return list;
	}

	/**
	 * The classes whose properties the other parts of the panel show.
	 */
	private static final List<Class<?>> BASE_CLASSES = List.of(RvDEBase.class, RvDENode.class, RvDEElement.class, app.deitem.RvDEItem.class);

	/**
	 * The properties declared in the provider's class and the classes it extends, below the
	 * database bases, without buttons and hidden ones.
	 */
	protected List<IProperty> getOwnProperties(IRvPropertyProvider provider)
	{
		if (provider == null)
			return new ArrayList<>();
		final Class<?> own = provider.getClass();
		return provider.getAllPropertiesStream().filter(Objects::nonNull)
			.filter(p -> {
				final Class<?> decl = p.getClass().isEnum() || p.getClass().getEnclosingClass() == null ? p.getClass().getEnclosingClass()
					: p.getClass().getEnclosingClass().getEnclosingClass();
				return decl != null && decl.isAssignableFrom(own) && !BASE_CLASSES.contains(decl);
			})
			.filter(p -> p.getTypeField() != TypeField.BUTTON && p.getTypeField() != TypeField.NONE && p.getTypeField() != TypeField.EMPTY
				&& p.getTypeField() != TypeField.SCALAR_LIST) // (no editor: the values of a script or an export)
			.distinct().collect(Collectors.toList());
	}

	protected static IFieldDescriptor createDescriptor(IProperty prop, IRvPropertyProvider provider, RvConstraints mig)
	{
		final RvTranslation tr = prop.getTranslation();
		switch (prop.getTypeField())
		{
			case LENGTH: case SURFACE: case VOLUME: case ANGLE: case TIME: case INTEGER: case SCALE: case PERCENTAGE: case PIPE_DIAM:
				return new PM_MeasurementDescriptor(tr, prop, provider, mig);
			case VERTEX_LIST: // the table of the vertices, as a line's panel has it
				return new PM_TableFieldDescriptor(null, prop, provider, null, new RvConstraints.Mig());
			default:
				return new PM_FieldDescriptor(tr, prop, provider, mig);
		}
	}

	/**
	 * Who made the provider and when it was changed, for the elements of the database; null for
	 * others.
	 */
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider)
	{
		if (!(provider instanceof RvDEBase))
			return null;
		final RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
		return new PM_FieldSection(new RvTranslation("PM_RvDEItem.ttc.info"),
			new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.creator"), RvDEBase.BaseProperty.CREATOR, provider, mig),
			new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.dateCreated"), RvDEBase.BaseProperty.DATE_CREATED, provider, mig),
			new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.modifiedBy"), RvDEBase.BaseProperty.MOD_BY, provider, mig),
			new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.dateModified"), RvDEBase.BaseProperty.DATE_MOD, provider, mig));
	}

	// ------------------------------------------------------------------ panel

	/**
	 * Every field of the panel, in order; null entries are dropped.
	 */
	public List<IFieldDescriptor> getAllFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> all = new ArrayList<>();
		final List<IFieldDescriptor> toggles = getHeaderToggleFields(provider);
		if (toggles != null && !toggles.isEmpty())
			all.add(new PM_FieldSection(null, 0, s_migHeader, toggles.toArray(new IFieldDescriptor[0])));
		final List<IFieldDescriptor> principle = getPrincipleFields(provider);
		if (principle != null)
			all.addAll(principle);
		final List<IFieldDescriptor> body = getBodyFields(provider);
		if (body != null)
			all.addAll(body);
		all.add(getFooterFields(provider));
		all.removeIf(Objects::isNull);
		return all;
	}

	@Override
	public JComponent createAutoUpdatingPropertyPanel(IRvPropertyProvider provider)
	{
		final JComponent panel = PM_Helper.createPropertyPanel(getAllFields(provider).toArray(new IFieldDescriptor[0]));
		final JScrollPane scroll = new JScrollPane(panel);
		scroll.setBorder(null);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		return scroll;
	}

	@Override
	public String toScript(IRvPropertyProvider provider)
	{
		final List<String> vLines = new ArrayList<>();
		vLines.add("Provider : " + provider.getClass().getSimpleName());
		for (IFieldDescriptor desc : getAllFields(provider))
			desc.toScript(vLines, 1);
		return String.join("\n", vLines);
	}
}
