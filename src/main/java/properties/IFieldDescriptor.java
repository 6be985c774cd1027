package properties;

import java.util.List;

import javax.swing.JComponent;

/**
 * One field of a property panel: which property of which provider, how it is laid out, and the
 * component that shows it.
 */
public interface IFieldDescriptor
{
	int id();

	IProperty getProperty();

	IRvPropertyProvider getProvider();

	RvConstraints getConstraints();

	JComponent render();

	/**
	 * Writes the description of this field, indented, as script lines.
	 */
	default boolean toScript(List<String> vLines, int iIndent)
	{ return false; }
}
