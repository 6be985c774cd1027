package properties;

import javax.swing.JComponent;

/**
 * A property manager: builds the property panel of a provider, which follows the provider's
 * changes, and writes the provider's fields as a script.
 */
public interface IRvPropertyManagerUpdateable
{
	JComponent createAutoUpdatingPropertyPanel(IRvPropertyProvider provider);

	String toScript(IRvPropertyProvider provider);
}
