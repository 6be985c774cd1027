/*
 * Builds a settings panel with up to three stacked sections: OpenCL device selection, buttons
 * opening projection pattern dialogs, and collision detection parameters. The constructor takes
 * the GPU, demolition and clash managers from their getInstance singletons, then builds the
 * sections in a fixed order. The device section fills m_devices, and the two later sections read
 * it to disable themselves when no device is listed. A device choice is applied and saved as soon
 * as it is picked, while the collision slider values reach the clash manager only when Apply is
 * pressed.
 */
package preferences;

import clash.RvClashManager;

import com.jogamp.opencl.CLDevice;

import demolition.RvDemoManager;

import gpu.computing.RvGPUManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.components.dialogs.RvSingleSliderPanel;
import util.orga.Feature;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * Panel allowing to configure OCL. 
 */
public class OCLSettingsDialog extends JPanel 
{
									/** The Constant serialVersionUID. Used for serialization issues */
	private static final long serialVersionUID = 1L;
	RvGPUManager 				m_hGPUMan;
	RvDemoManager 		m_hDemoMan;					// octree projection manager
	RvClashManager 			m_hClashGuy;
	private transient List<CLDevice>	m_devices;


	public OCLSettingsDialog() {
		setLayout(new MigLayout("aligny top", "[grow]", "[][][]"));			//__#	 ("align", grow), ("Columns", Lines)
		m_hDemoMan = RvDemoManager.getInstance();
		m_hGPUMan = RvGPUManager.getInstance();
		m_hClashGuy = RvClashManager.getInstance();
		
		// Order matters: createPanelDevices assigns m_devices, and the two later methods call
		// m_devices.isEmpty(), which would throw a NullPointerException if they ran first.
		createPanelDevices();
		createPanelProjection();
		createPanelColl();
	
	
	}
	/**
	 * list of device
	 */
	private void createPanelDevices() 
	{
		// Stays -1 when the manager's current device is not found in the list, so the combo box
		// then starts with no selection.
		int curInd = -1;
		// When the GPU manager is not ready the list is empty, leaving the combo box blank and,
		// through the isEmpty checks, all three sections disabled.
		m_devices = m_hGPUMan.isReady() ? m_hGPUMan.getAllDevices() : new ArrayList<>();
		Vector<String> strDevices = new Vector<>();	
		for (int i = 0; i < m_devices.size(); i++)
		{
			strDevices.add(m_devices.get(i).getName());
			// Compares by reference, so only the very same CLDevice object returned by getDevice
			// marks the current entry.
			if (m_devices.get(i) == m_hGPUMan.getDevice()) curInd = i;
		}
	
		JPanel panelOCL = new JPanel();
		panelOCL.setBorder(new TitledBorder(null, "OpenCL", TitledBorder.LEADING, TitledBorder.TOP, null, null));		//__#
		panelOCL.setLayout(new MigLayout("", "[grow]", "[][][]"));
		add(panelOCL, "cell 0 0,growx");															//__#

		// device selection
		JLabel labelDevice = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.selectedDevice") + ":");
		panelOCL.add(labelDevice, "cell 0 0,growx");
		JComboBox<String> listCLDevices = new JComboBox<>(strDevices);
		panelOCL.add(listCLDevices, "cell 1 0,growx");

		// Set before the listener is attached, so the initial selection neither calls selectDevice
		// nor rewrites the user configuration.
		listCLDevices.setSelectedIndex(curInd);
		listCLDevices.addActionListener(e -> {
				if (!m_hGPUMan.isReady()) return;
				int ind = listCLDevices.getSelectedIndex();
				// Rejects a cleared selection (-1) or a stale index; with two devices only 0 and 1
				// pass.
				if (ind < 0 || ind >= m_devices.size())return;
				
				MySurveyAppState appState = MySurveyAppState.getCurrent();

				// Only a successful switch is written to the user configuration; a failure shows a
				// warning and leaves the saved configuration as it was.
				if (m_hGPUMan.selectDevice(m_devices.get(ind)))
					appState.getCore().get_MySurvey_Configuration().writeUserConfig();
				else
					JOptionPane.showMessageDialog(appState.getApplicationFrame(), "OCL device selection failed", "Cannot select device", JOptionPane.WARNING_MESSAGE);
		});
		
		if (m_devices.isEmpty()) RvUtilComponent.setEnabledPropagate(panelOCL, false);
	
	}

	/**
	 * Cloud projection settings
	 */
	private void createPanelProjection()
	{
		final JPanel panelProj = new JPanel();
		panelProj.setBorder(new TitledBorder(null, RvTranslation.getString("OCLSettingsDialog.ttc.cloudProjectionAppearance"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(panelProj, "cell 0 1,growx");
		panelProj.setLayout(new MigLayout("", "[85px][42.00][10.00,left][grow]", "[][][]"));

		JLabel lblDemolition = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.demolition") + ":");
		panelProj.add(lblDemolition, "cell 0 0,alignx right");
		JButton btnDemoPattern = new JButton(RvTranslation.getString("Base.PREVIEW") + "...");
		panelProj.add(btnDemoPattern, "cell 1 0,grow");
		btnDemoPattern.addActionListener(e -> {
				// The window is looked up at click time, so the dialog gets whichever window hosts
				// this panel when the button is pressed.
				Window window = SwingUtilities.getWindowAncestor(this);
				DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.DEMO_PATCH, true);
		});
		JButton btnBatchDemo = new JButton(RvTranslation.getString("OCLSettingsDialog.ttc.batch") + "...");
		panelProj.add(btnBatchDemo, "cell 2 0,growx");
		btnBatchDemo.addActionListener(e -> {
			Window window = SwingUtilities.getWindowAncestor(this);
			DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN, true);
		});
		// One feature flag gates the preview, batch and virtual station buttons; the augment row
		// below is disabled whatever the flag says.
		boolean bAllowDemo = Feature.DEMOL_EDIT.isAvailable();
		btnDemoPattern.setEnabled(bAllowDemo);
		btnBatchDemo.setEnabled(bAllowDemo);

		JLabel lblVirtualStation = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.virtualStation") + ":");
		panelProj.add(lblVirtualStation, "cell 0 1,alignx right");
		JButton btnVirtualPattern = new JButton(RvTranslation.getString("Base.SETTINGS") + "...");
		btnVirtualPattern.setEnabled(bAllowDemo);
		panelProj.add(btnVirtualPattern, "cell 1 1,growx");
		btnVirtualPattern.addActionListener(e -> {
				Window window = SwingUtilities.getWindowAncestor(this);
				DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.VIRTUAL, false);
		});

		JLabel lblAugment = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.augment") + ":");
		panelProj.add(lblAugment, "cell 0 2,alignx right");
		JButton btnAugment = new JButton(RvTranslation.getString("Base.SETTINGS") + "...");
		panelProj.add(btnAugment, "cell 1 2");
		btnAugment.addActionListener(e -> {
				Window window = SwingUtilities.getWindowAncestor(this);
				DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.AUGMENT, false);
		});
		lblAugment.setEnabled(false);
		btnAugment.setEnabled(false);		 
		
		// With no device listed, the whole section is disabled on top of the feature checks above.
		if (m_devices.isEmpty()) 											RvUtilComponent.setEnabledPropagate(panelProj, false);
	}
	private void createPanelColl() 
	{
		// When collision is unavailable, no panel is added and row 2 of the main layout stays
		// empty.
		if (
			   !Feature.COLLISION.isAvailable()
			) 																	return;
		final JPanel panelColl = new JPanel();
		panelColl.setBorder(new TitledBorder(null, RvTranslation.getString("OCLSettingsDialog.ttc.collisionDetection"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(panelColl, "cell 0 2,growx");
		panelColl.setLayout(new MigLayout("", "[390.00,grow]", "[][]"));

		JCheckBox checkBox = new JCheckBox(RvTranslation.getString("OCLSettingsDialog.ttc.containedInMesh"));
		checkBox.setSelected(true);
		checkBox.setEnabled(false);  													// this is the mode for the moment
		panelColl.add(checkBox, "cell 0 0");

		JButton btnClearHistory = new JButton(RvTranslation.getString("Base.CLEAR") + " history");
		panelColl.add(btnClearHistory, "cell 0 2");
		
	
		// Range 0 to 150 with 30 as the start value; the label gives the unit as centimetres here
		// and millimetres for the granularity slider.
		RvSingleSliderPanel sldThreshold = new RvSingleSliderPanel(RvTranslation.getString("OCLSettingsDialog.ttc.distanceThreshold") + " (cm)", 0, 150, 30);

		// Shares cell 0 0 with the checkbox, so MigLayout places both in the same cell.
		panelColl.add(sldThreshold, "cell 0 0,growx");

		RvSingleSliderPanel sldGranularity = new RvSingleSliderPanel(RvTranslation.getString("OCLSettingsDialog.ttc.minGranularity") + " (mm)", 0, 150, 30);
		
		panelColl.add(sldGranularity, "cell 0 1,growx");
		
		
		JButton btnClearList = new JButton(RvTranslation.getString("OCLSettingsDialog.ttc.deactivateVols"));
		panelColl.add(btnClearList, "cell 0 2");

		JButton btnApply = new JButton(RvTranslation.getString("Base.APPLY"));
		panelColl.add(btnApply, "cell 0 2");
		// Starts disabled and is enabled only by a slider action, so Apply has nothing to push
		// until a value changes.
		btnApply.setEnabled(false);

		if (m_devices.isEmpty()) 																							RvUtilComponent.setEnabledPropagate(panelColl, false);
		// With no clash manager the panel is still shown, but none of its buttons or sliders gets
		// a listener.
		if (m_hClashGuy == null) 																	return;

		// add listeners
		btnApply.addActionListener(ae -> {
				int thresholdCM = sldThreshold.getValue();
				// Converts centimetres to metres before the call, so the default 30 cm becomes
				// 0.3.
				float threshold = new RvMeasurement<>(UnitOfLength.CENTIMETER, thresholdCM).convertTo(UnitOfLength.METRE).floatValue();
				m_hClashGuy.setThreshold(threshold, false);

				// Same conversion from millimetres, so the default 30 mm becomes 0.03.
				float fGranularityMin = new RvMeasurement<>(UnitOfLength.MILLIMETER, sldGranularity.getValue()).convertTo(UnitOfLength.METRE).floatValue();										// in [m]
				m_hClashGuy.setGranularity(fGranularityMin, null, true);
				// Disabled again after pushing the values, until the next slider change re-enables
				// it.
				btnApply.setEnabled(false);
		});
		btnClearList.addActionListener(e -> m_hClashGuy.clearList());
		btnClearHistory.addActionListener(e -> m_hClashGuy.clearCollHistory(true));
		// check inputs
		sldThreshold.addActionListener(e -> btnApply.setEnabled(true));
		sldGranularity.addActionListener(e -> btnApply.setEnabled(true));
		
	}	
}
