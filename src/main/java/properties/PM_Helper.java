/*
 * Builds the editing widgets for property fields. createSimpleEditor picks an editor from a
 * descriptor's type, but first asks the creator stored by plugEditorCreator. That stored creator
 * is static state, so it only affects editors built after it is set. createPropertyPanel stacks
 * each descriptor's rendered component in one bordered panel. Other helpers read "tag:value" field
 * definitions into configuration managers, check by reflection that a class overrides named
 * interface methods, and model a list with a clamped selection.
 */
package properties;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import util.components.TextFeatures;
import util.components.properties.RvPropertyComponent;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class PM_Helper {
	//@formatter:off
		private static Function<PM_FieldDescriptor,RvPropertyEditor<?>> s_pluggedEditorCreator=null;
		
	  /**
	   * Layout, column and row constraint strings used by createPropertyPanel for every property
	   * panel.
	   */
	  public static final RvConstraints.Mig MIG_PM = new RvConstraints.Mig(
	    "fillx, wrap 1, ins 0, gapy 8",
	    "[grow,fill]",
	    "top"
	  ); 
	//@formatter:on

	public static void plugEditorCreator(Function<PM_FieldDescriptor, RvPropertyEditor<?>> editorCreator) {
		// Replaces any earlier creator, and passing null turns the hook off.
		s_pluggedEditorCreator = editorCreator;

	}

	/**
	 * The parent is only checked for null; the returned item always comes from the global
	 * selection.
	 */
	private static RvDEItem getSafeSelectedItem(RvPropertyComponent parent) {
		if (parent == null)
			return null;
		else
			return RvSelectionManager.getSelectedItem();
	}

	/**
	 * Returns false when any public interface method with one of the given names is still
	 * declared, for that signature, by the same class as the interface's version (not overridden).
	 * It also returns false when the lookup throws. Names that match nothing are ignored, so an
	 * empty name list gives true.
	 */
	public static <T> boolean ensureSubClassOverrides(Class<T> interfazz, Class<? extends T> classProvider, String... methodsToCheck) {
		try {
			// getMethods includes inherited public methods, so each overload of a checked name is
			// tested separately.
			Method[] methods = interfazz.getMethods();
			for (Method m : methods) {
				String name = m.getName();
				Class<?>[] params = m.getParameterTypes();

				for (String nameToCheck : methodsToCheck) {
					if (name.equals(nameToCheck)) {
						Method childM = classProvider.getMethod(name, params);
						// For example, an interface Foo with default method bar() and an Impl that
						// does not redeclare it resolves bar to Foo, so the result is false.
						if (childM.getDeclaringClass() == m.getDeclaringClass()) {
							return false;
						}
					}
				}
			}
			return true;

		} catch (NoSuchMethodException | SecurityException e) {
			return false;
		}
	}

	static RvPropertyEditor<?> createSimpleEditor(PM_FieldDescriptor desc) {
		RvPropertyEditor<?> editor;
		final TypeField type = desc.getType();

		if (s_pluggedEditorCreator != null) {
			editor = s_pluggedEditorCreator.apply(desc);
			if (editor != null) {
				return editor;
			}
		}

		PM_MeasurementDescriptor descMeasure;
		switch (type) {
			case SURFACE:
			case VOLUME:
			case TIME:
			case INTEGER:
			case SCALE:
			case PERCENTAGE:
			case PIPE_DIAM:
			case ANGLE:
			case LENGTH:
				// Measurement editors need a PM_MeasurementDescriptor, so a plain descriptor is
				// copied into one with the same header, property, provider and constraints.
				if (desc instanceof PM_MeasurementDescriptor) {
					descMeasure = (PM_MeasurementDescriptor) desc;
				} else {
					descMeasure = new PM_MeasurementDescriptor(desc.m_headerString, desc.getProperty(), desc.getProvider(), desc.m_constraints);
				}

				editor = new RvMeasurementPropertyEditor(descMeasure);
				break;
			case POSITION3:
			case POSITION3_INVARIANT:
			case DISPLACEMENT3:
			case DISPLACEMENT3_INVARIANT:
			case DISPLACEMENT3_LITERAL:
			case DISPLACEMENT2_LITERAL:
			case TUPLE2_LITERAL:
			case ANGLE3_INVARIANT:
			case ANGLE3:
				editor = new RvPointPropertyEditor(desc);
				break;

			case DIRECTION3:
			case DIRECTION3_INVARIANT:
				// Both direction types share a vector editor built on ToolAxes for the W axis.
				editor = new RvVectorPropertyEditor(desc, new ToolAxes(RvCartesianSystem.AxisIndex.W), null);
				break;
			case VERTEX_LIST:
				// VERTEX_LIST and PROVIDER_LIST fields must use a PM_TableFieldDescriptor, or this
				// cast throws ClassCastException.
				editor = new RvVertexTablePropertyEditor((PM_TableFieldDescriptor) desc);
				break;
			case PROVIDER_LIST:
				editor = new RvAssemblyTablePropertyEditor((PM_TableFieldDescriptor) desc);
				break;
			case PIVOT:
				editor = new RvPivotPropertyEditor(desc);
				break;

			case GENERIC_LIST:
				editor = new RvMultipleEditor<>(desc);
				break;

			case MATRIX3:
			case MATRIX4:
				editor = new RvAxesPropertyEditor(desc);
				break;

			case STRING:
			case STRING_MULTILINE:
			case STRING_LOG:
			case HYPERPATH:
			case PATH:
				editor = new RvLabelAndStringPropertyEditor(desc);
				break;
			case BOOLEAN:
				editor = new RvBooleanPropertyEditor(desc);
				break;
			case EMPTY:
				editor = new RvEmptyPropertyEditor(desc);
				break;
			default:
				// Unhandled types, including any the plugged creator declined, are logged and
				// yield null, which callers must handle.
				Rvlog.logger.error("Missing Generic editor for " + desc.getProperty() + " " + type + " for " + desc.getProvider().getClass()
						.getSimpleName());
				editor = null;
				break;
		}
		return editor;

	}

	/**
	 * An ArrayList that also remembers a selected index, where -1 means nothing is selected.
	 */
	public static class PropertyList<T> extends ArrayList<T> {
		private int m_iSelectedIndex = -1;

		public int getSelectedIndex() {
			return m_iSelectedIndex;
		}

		public void setSelectedIndex(int iSel) {
			// Clamps into range: with size 3, 7 becomes 2 and -5 becomes -1. On an empty list
			// every value ends as -1, because size() - 1 is -1.
			if (iSel < 0)
				iSel = -1;
			else if (iSel >= size())
				iSel = size() - 1;
			m_iSelectedIndex = iSel;
		}

		public PropertyList() {
		}

		public PropertyList(List<T> list, int index) {
			// The given index is stored unclamped, unlike setSelectedIndex.
			super(list);
			m_iSelectedIndex = index;
		}

		@Override
		public String toString() {
			// For example, selection 1 on [a, b] prints "1: [a, b]".
			return m_iSelectedIndex + ": " + super.toString();
		}

	}

	/**
	 * Immutable description of one list edit: its kind, an optional value and a position.
	 */
	public static class ListAction {
		public enum TYPE {
			SELECT_INDEX,
			DELETE_ENTRY,
			ADD_ENTRY,
			FULL_LIST,
			INSERT_ENTRY,

		};

		final TYPE m_type;
		final Object m_value;
		final int m_iIndex;;

		public ListAction(TYPE type, Object value, int index) {
			m_type = type;
			m_value = value;
			m_iIndex = index;
		}

		public ListAction(TYPE type, Object value) {
			// -1 marks that no position applies.
			this(type, value, -1);
		}

		public TYPE type() {
			return m_type;
		}

		public Object value() {
			return m_value;
		}

		public int getIndex() {
			return m_iIndex;
		}

	}

	/**
	 * Clears both managers and the order list first, so the result reflects only theFields. For
	 * example, "field:len, suffix:_L, header:Length, editable:TRUE" registers len with suffix _L,
	 * editable true and header Length.
	 */
	public static void populateFieldManagers(String[] theFields, RvConfigurationManager fieldKeyManager, RvConfigurationManager fieldNameManager, List<String> fieldOrderList) {
		fieldKeyManager.removeAllConfigurationItems();
		fieldNameManager.removeAllConfigurationItems();
		fieldOrderList.clear();

		for (int i = 0; i < theFields.length; i++) {
			String field = null, compSuffix = null, name = null;
			boolean bIsEditable = false;
			// Tabs are dropped and the string is split on commas before the colons, so values
			// cannot contain commas.
			String[] tmpSplit = theFields[i].replace("\t", "").trim().split(",");

			for (int j = 0; j < tmpSplit.length; j++) {
				String[] tmpSplit2 = tmpSplit[j].trim().split(":");

				if (tmpSplit2.length >= 2) {
					String tag = tmpSplit2[0].trim();
					// Colons after the first are kept as part of the value, so "header:a:b" gives
					// the value "a:b".
					StringBuilder val = new StringBuilder(tmpSplit2[1]);
					if (tmpSplit2.length > 2) {
						for (int k = 2; k < tmpSplit2.length; k++) {
							val.append(":" + tmpSplit2[k]);
						}
					}
					String res = val.toString().trim();

					// Unknown tags are ignored, and a repeated tag keeps its last value.
					switch (tag) {
						case "field":
							field = res;
							break;
						case "suffix":
							compSuffix = res;
							break;
						case "header":
							name = res;
							break;
						case "editable":
							bIsEditable = "true".equalsIgnoreCase(res);
							break;
					}
				}
			}
			// Entries missing field, suffix or header are skipped silently. A repeated field name
			// is appended to the order list again.
			if ((field != null) && (compSuffix != null) && (name != null)) {
				fieldKeyManager.setConfigurationItem(field, compSuffix, bIsEditable);
				fieldNameManager.setConfigurationItem(field, name);
				fieldOrderList.add(field);
			}
		}
	}

	public static JLabel createDefaultLabel(String sCaption) {
		JLabel label = new JLabel(sCaption);
		Font font = label.getFont();

		final int iBoldDashButton = JLabel.LEFT;
		label.setHorizontalAlignment(iBoldDashButton);
		// Plain Tahoma, one point smaller than the label's default font.
		label.setFont(new Font("Tahoma", Font.PLAIN, font.getSize() - 1));
		return label;
	}

	public static TextFeatures getDefaultMeasureFeatures() {
		TextFeatures ftText = new TextFeatures(null, null, null, RvMeasureSpinner.class, 4, null);
		return ftText;
	}

	/**
	 * Falls back to a label naming the property when the descriptor renders nothing, so a panel
	 * never gets a null child.
	 */
	public static JComponent render(IFieldDescriptor desc) {
		JComponent rd = desc.render();
		if (rd != null) {
			return rd;
		}
		String str = "missing renderer : " + desc.getProperty();
		Rvlog.logger.debug(str);
		return new JLabel(str);
	}

	public static JComponent createPropertyPanel(IFieldDescriptor[] fields) {
		JPanel panel = new JPanel();

		final int margin = 5;
		EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);
		EtchedBorder etchedBorder = new EtchedBorder();
		// The etched line sits outside a 5-pixel blank margin.
		CompoundBorder outer = new CompoundBorder(etchedBorder, emptyBorder);

		panel.setLayout(MIG_PM.construct());
		panel.setBorder(outer);

		panel.setOpaque(true);
		panel.setVisible(true);

		for (IFieldDescriptor desc : fields) {
			// Null slots in the array are skipped.
			if (desc != null) {
				panel.add(render(desc));
			}
		}
		return panel;
	}
}
