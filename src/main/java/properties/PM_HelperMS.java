/*
 * Plugs a creator into PM_Helper that returns a color editor for COLOR fields and null otherwise,
 * leaving all other types to the built-in switch.
 */
package properties;

public class PM_HelperMS {
	public static void plugFunction() {
		PM_Helper.plugEditorCreator(PM_HelperMS::createEditor);
	}

	private static RvPropertyEditor<?> createEditor(AbstractFieldDescriptor desc) {
		RvPropertyEditor<?> editor;
		switch (desc.getType()) {
			case COLOR:
				editor = new RvColorPropertyEditor(desc);
				break;
			default:
				editor = null;
				break;
		}
		return editor;
	}

}
