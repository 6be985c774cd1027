package util.components.properties;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import properties.IRvPropertyManagerUpdateable;
import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 *
 * @Description: This class contains informations and methods to fill a property panel at selection
 *
 */
@SuppressWarnings("serial")
public abstract class RvPropertyComponent extends JPanel implements ActionListener
{

    protected static final String DEFAULT = "Default";
	
	/**
	 * Selected provider : composant | group | project
	 */
	protected IRvPropertyProvider m_provider;
	
	/**
	 * This is set on every provider replacement and on refresh. Nothing here clears it.
	 */
	protected boolean m_providerJustChanged = false;

	/**
	 * While this is true, the updateFields(...) handlers skip refreshing, so the panel's own edit
	 * does not come back into its fields.
	 */
	private boolean m_isActionInitiator = false;

	protected RvAppState m_appState = null;
	
	public RvAppState getAppState() {
		return m_appState;
	}
	
	public synchronized void setActionInitiator(boolean val)
	{
		m_isActionInitiator = val;
	}

	public boolean isActionInitiator()
	{
		return m_isActionInitiator;
	}

	/**
	 * Null clears the provider and still marks a change. A non-null provider whose parent is an
	 * assembly group is replaced by that group. If the result is already current, nothing changes
	 * and the flag stays as it was.
	 */
	public void setProvider(@Nullable IRvPropertyProvider provNew) {
		if (provNew!=null) {			
			final IRvPropertyProvider provOld = m_provider;
			// provNew is reassigned so that the assignment below stores the substituted provider,
			// not the one passed in.
			final IRvPropertyProvider provSet = provNew = getProviderAssembly (provNew);
			if (provOld!=null && provOld==provSet) { // same provider, no need for a change
				return;
			}
		}
		m_provider = provNew;
		m_providerJustChanged = true;

	}


	/**
	 * The LIST_ASSEMBLY dispatch happens on every call, even when setProvider then returns early
	 * because the group is already current.
	 */
	private IRvPropertyProvider getProviderAssembly(IRvPropertyProvider prov) {
		final RvDENode parent = (prov instanceof RvDENode) ? ((RvDENode)prov).getParent() : null;
		if (parent instanceof RvDEItemGroup) {
			if (((RvDEItemGroup)parent).isAssembly()) {
				final RvDEItemGroup group = ((RvDEItemGroup)parent);
				group.dispatchPropertyChange(RvDEItemGroup.GroupProperty.LIST_ASSEMBLY, null);
				prov = parent; // siblings included
			}
		}
		return prov;
	}
	
	public boolean setProviderIf(IRvPropertyProvider providerToCompare, IRvPropertyProvider providerToSet) {
		// This is an identity comparison. It returns true even when setProvider finds nothing to
		// change.
		if (m_provider == providerToCompare) {
			setProvider(providerToSet);
			return true;
		}
		return false;

	}
	
	
	protected void plugPropertyManager(Class<? extends IRvPropertyProvider> forThisClass, IRvPropertyManagerUpdateable thisUpdateable ) {
		// The map is static and shared by every panel. Plugging the same class again replaces the
		// earlier updateable.
		s_matchings.put(forThisClass, thisUpdateable);
	}
	
	protected static Map<Class<? extends IRvPropertyProvider>, IRvPropertyManagerUpdateable> s_matchings =  new HashMap<>();

	/**
	 * Creates a property panel
	 */
	public RvPropertyComponent(RvAppState appState)
	{
		super();
		m_appState=appState;
	}

	/**
	 * Creates a blank property panel (no specific item selected)
	 */
	public static JPanel createPropertyPanelBlank()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setOpaque(true);
		panel.setPreferredSize(new Dimension(300, 100));
		// create section panel
		JPanel panelSection = new JPanel(new GridBagLayout());
		panelSection.setOpaque(true);

		panel.add(panelSection);// add this panel in container

		// border
		panelSection.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		JLabel label = new JLabel(RvTranslation.getString("PM_Properties.ttc.emptyPanel"), SwingConstants.CENTER);

		// change color
		label.setForeground(Color.red);
		GridBagConstraints gc = RvUtilComponent.createGbc(0, 0);
		panelSection.add(label, gc);

		return panel;

	}

	/**
	 * Fill active property panel fields (updfate fields values) when provider has changed
	 */
	public abstract void updateFields();

	/**
	 * Does nothing by default
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	/**
	 * Updates fields according to the selected provider
	 *
	 * @param provider
	 *            selected provider
	 */
	public void updateFields(IRvPropertyProvider provider)
	{
		// update fields only if no action is fired
		if (!isActionInitiator() && provider == m_provider)
		{
			// Only the provider currently shown triggers a refresh, compared by identity.
			updateFields();
		}
	}

	/**
	 * Updates fields according to the selected provider
	 *
	 * @param e
	 *            item event
	 */
	public void updateFieldsItem(RvDEItemEvent e)
	{
		// update fields only if no action is fired
		if (!isActionInitiator() && e!=null && ! e.isLightOperation() && e.item() == m_provider)
		{
			// Light operations and events about other items leave the fields untouched.
			updateFields();
		}
	}

	/**
	 * Updates fields according to the selected provider
	 *
	 * @param e
	 *            group structure event
	 */
	public void updateFieldsItemGroup(RvGroupStructureEvent e)
	{
		// update fields only if no action is fired
		if (!isActionInitiator() && e!=null && e.getGroupStructureNode()!=null && e.getGroupStructureNode().getItemGroup() == m_provider)
		{
			// This matches when the node's item group is the provider, as it is after assembly
			// substitution.
			updateFields();
		}
	}

	public void refresh() {
		// The flag is forced so that updateFields treats this as a newly set provider.
		m_providerJustChanged = true;
		updateFields();
	}
	
}
