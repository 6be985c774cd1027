/*
 * Swing panel that edits one scenario element: its name, the animated object, the kinematic, a
 * start offset with a time unit, an initial position shown against the scenario's initial
 * position, a local pivot and, when present, its predecessors. The constructor pulls planning and
 * app state from the GUI model, builds a standard sub-panel and a hidden advanced one, then loads
 * the element's values into them. Combo boxes show names and resolve them through hash maps that
 * keep m_animatedObject and m_kinematic in step with the selection. applySetting writes the
 * widgets back into an element and refreshes its scenario, while planning, scenario and item
 * events keep lists and coordinates current.
 */
package planning.IHM.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.deitem.RvPivot;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import planning.IHM.My4DGUIModel;
import planning.IHM.My4DScenarioEltPredecessorAndSuccessorPanel;
import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureEvent;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureListener;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.components.RvUtilComponent;
import util.units.UnitOfTime;

/**
 * @brief Panneau édition  d'un scénario élément
 * @class My4DScenarioElementEditionPanel
 * 
 * **/
public class My4DScenarioElementEditionPanel extends JPanel implements RvMy4DPlanningListener, RvMy4DynScenarioStructureListener, RvDEItemListener{
	
	/**
	 * Source of module, planning and app state; with a null frame the constructor returns before
	 * building any widgets.
	 */
	protected My4DGUIModel m_frame = null ;
	protected RvMy4DModule m_module ;
	protected RvMy4DPlanning m_my4DPlanning = null ;
	protected RvAppState m_appState = null ;
	protected My4DynScenario m_scenario ;
	protected My4DynScenarioElement m_scenarioElt ;
        
	/**
	 * Dialog for editing predecessors, built only when the element already has predecessors.
	 * predecessorComponents applies the same test, so the button that opens this dialog exists
	 * only when the dialog is non-null.
	 */
	private My4DScenarioEltPredecessorAndSuccessorPanel m_my4DScenarioEltPredecessorAndSuccessorPanel = null ;
	
	//Tableau de hachage
	private HashMap<String, IRvElement4D> m_animatedObjectHashMap = new HashMap<>();
	/**
	 * Local pivots of the current animated object keyed by name, rebuilt whenever that object or
	 * its specific data changes; when two pivots share a name, the last one listed wins.
	 */
	private HashMap<String, RvPivot> m_localPivotHashMap = new HashMap<>() ;
	/**
	 * These are each item's properties as captured when the item first appeared in the object list,
	 * keyed by id. They are the restore target for the original-position button,
	 * resetAnimatedObjectPosition and the element's initial reference.
	 */
	private HashMap<Long, Object> m_keepItemProperties = new HashMap<>() ;
	/**
	 * Planning kinematics keyed by name; the kinematic combo listener looks m_kinematic up here
	 * from the selected string.
	 */
	private HashMap<String, My4DynKinematic> m_kinematicHashMap = new HashMap<>() ;
	
	//Panels
	private JTextField m_initialXPosTF;
	private JTextField m_initialYPosTF;
	private JTextField m_initialZPosTF;
	
	//Autres
	private ArrayList<IRvElement4D> m_transformableItems = null ;
	/**
	 * Object the element animates; it follows the object combo through its listener and is written
	 * into the element by applySetting.
	 */
	private IRvElement4D m_animatedObject ;
	private My4DynKinematic m_kinematic = null ;
	private JComboBox m_animatedObjectComboBox ;
	private JComboBox m_kinematicComboBox ;
	/**
	 * Package-visible pivot combo; its model is replaced rather than edited when the object or its
	 * pivots change, so the selection falls back to the first pivot.
	 */
	JComboBox m_localPivotNameComboBox = null ;
	/**
	 * Time unit in which the start offset field is read and shown.
	 */
	private JComboBox m_timeComboBox ;
	private JTextField m_nameField ;
	private JTextField timeTF;
	/**
	 * Scenario's initial position in native coordinates; applySetting subtracts it from the
	 * entered position, and scenarioModifiedTemporary replaces it while the scenario is being
	 * moved.
	 */
	private Point3d m_scenarioInitialPosition_real = new Point3d() ;
	private JLabel m_initPosReferZToScenarioInitPos ;
	private JLabel m_initPosReferYToScenarioInitPos ;
	private JLabel m_initPosReferXToScenarioInitPos ;
	/**
	 * Absolute initial position in native coordinates, as shown in the three position fields; the
	 * field listeners, object selection and itemModified overwrite it.
	 */
	private Point3d m_initialPosition_real = new Point3d() ;
	/**
	 * Offset of the element from the scenario's initial position; scenarioModifiedTemporary adds
	 * it to the new scenario position so that the fields follow the scenario.
	 */
	private Point3d m_relativePosition_real = new Point3d();
	/**
	 * Stays null when the element has no predecessors, which makes applySetting skip predecessor
	 * syncing.
	 */
	private JCheckBox m_predecessorCB;
	private JPanel m_standardSetting;
	/**
	 * Built at construction but added to this panel only while the advanced checkbox is ticked.
	 */
	private JPanel m_advancedSetting;
	private JCheckBox m_advancedSettingCB;

	/**
	 * Returns before building widgets when the frame, module or planning is null. Needs an active
	 * site structure, whose project converts engine data coordinates to native ones.
	 */
	public My4DScenarioElementEditionPanel(My4DGUIModel frame, My4DynScenarioElement scenarioElt) {
		m_frame = frame;
		if (m_frame == null)
			return;
		m_module = frame.getModule();
		m_my4DPlanning = frame.getMy4DPlanning();
		m_appState = frame.getAppState();
		m_scenarioElt = scenarioElt;
		// The element's parent must be a My4DynScenario, or this cast throws.
		m_scenario = (My4DynScenario)scenarioElt.getParent();
		if (m_scenarioElt == null ||
			m_module == null ||
			m_my4DPlanning == null)
			return;
		setBounds(100, 100, 450, 300);
		// construction du panel de l'objet
		setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.WHITE, null), "Paramètres Scénario Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		//Panel Predecessor
		if(!m_scenarioElt.getPredecessor().isEmpty()) {
			m_my4DScenarioEltPredecessorAndSuccessorPanel = new My4DScenarioEltPredecessorAndSuccessorPanel("Gestion Prédecesseurs", m_my4DPlanning, m_scenarioElt) ;
		}
		// Takes the translation column (m03, m13, m23) of the scenario's matrix and converts it to
		// native coordinates; without a matrix the scenario origin stays at zero.
		Mat4f scenarioInitialPositionMtx = m_scenario.getInitialPosition() ;
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure() ;
		IRvProject project = siteStructure.getProject() ;
		if(scenarioInitialPositionMtx != null) {
            m_scenarioInitialPosition_real = project.getDataToNatif(scenarioInitialPositionMtx.m03, scenarioInitialPositionMtx.m13, scenarioInitialPositionMtx.m23, true) ;
        }
		// The widgets must exist before fillWithExistingData writes into them.
		createPanel();
		fillWithExistingData();
	}
	
	/**
	 * Copies the element's current values into the widgets. Selecting a listed object fires the
	 * object combo listener, which overwrites the name field, the absolute position and the pivot
	 * list, so the later steps restore the element's own values afterwards.
	 */
	private void fillWithExistingData() {
		if(m_scenarioElt != null) {
			// Animated Object
			if(m_scenarioElt.getTransformableItem() != null) {
				m_animatedObjectComboBox.setSelectedItem(m_scenarioElt.getTransformableItem().name()) ;
				// Put back after the combo listener replaced it with the object's name.
				m_nameField.setText(m_scenarioElt.getName());
			} 
			IRvElement4D transformableItem = m_scenarioElt.getTransformableItem();
			if(transformableItem != null) {
				// Set directly, since the combo selection only changes m_animatedObject when the
				// name is listed.
				m_animatedObject = m_scenarioElt.getTransformableItem();
			}
			// Kinematic
			if(m_scenarioElt.getKinematic() != null) {
				m_kinematicComboBox.setSelectedItem(m_scenarioElt.getKinematic().getName()) ;
			}
			My4DynKinematic kinematic = m_scenarioElt.getKinematic() ;
			if(kinematic != null) {
				m_kinematic = kinematic ;
			}
			// Top chrono
			long duration = m_scenarioElt.getStartDeltaTime() ;
			// Picks a display unit for the stored offset and divides by that unit's size in
			// default units. For example, an offset of 90 with a unit worth 60 shows 1.5.
			UnitOfTime timeUnit = RvMy4DHelper.getDurationUnit(duration) ;
			double time = (double) duration / UnitOfTime.ConvertToDefault(1,timeUnit) ;
			timeTF.setText(time + "") ;
			m_timeComboBox.setSelectedItem(timeUnit);
			// Initial position
			Mat4f initialPosition = m_scenarioElt.getInitialPosition() ;
			Mat4f initialPositionIntrinsec = m_scenarioElt.getInitialPositionIntrinsec() ;
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure() ;
			IRvProject project = siteStructure.getProject() ;
			// The absolute position is the translation of the element's initial matrix in native
			// coordinates. With no matrix the fields show 0, while m_initialPosition_real keeps
			// whatever the object selection stored.
			if(initialPosition != null) {
	            m_initialPosition_real = project.getDataToNatif(initialPosition.getM03(), initialPosition.getM13(), initialPosition.getM23(), true) ;
	        }
			Point3d m_initialPositionIntrinsec = new Point3d();
			if(initialPositionIntrinsec != null) {
				m_initialPositionIntrinsec = project.getDataToNatif(initialPositionIntrinsec.getM03(), initialPositionIntrinsec.getM13(), initialPositionIntrinsec.getM23(), true) ;
	        }
			// The intrinsic matrix holds the offset from the scenario's initial position, so its
			// translation becomes the relative position shown in the labels; a missing matrix
			// gives a zero offset.
			m_relativePosition_real = m_initialPositionIntrinsec;
			m_initialXPosTF.setText(initialPosition != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.x)+"" : "0");
			m_initialYPosTF.setText(initialPosition != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.y)+"" : "0");
			m_initialZPosTF.setText(initialPosition != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.z)+"" : "0");
			// A plus sign is inserted only for zero or positive offsets, since negative values
			// already carry their own minus sign.
			m_initPosReferXToScenarioInitPos.setText("(scenarioInitialPosition_X "+ ( m_relativePosition_real.x >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(m_relativePosition_real.x)+ ")");
			m_initPosReferYToScenarioInitPos.setText("(scenarioInitialPosition_Y "+ ( m_relativePosition_real.y >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(m_relativePosition_real.y) + ")");
			m_initPosReferZToScenarioInitPos.setText("(scenarioInitialPosition_Z "+ ( m_relativePosition_real.z >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(m_relativePosition_real.z) + ")");
			//pivot
			if(m_scenarioElt.getRvPivot() != null) {
				m_localPivotNameComboBox.setSelectedItem(m_scenarioElt.getRvPivot().getName());
			}
		}
	}

	/**
	 * Builds the standard sub-panel in row 0 and the advanced checkbox in row 1; the advanced
	 * sub-panel is filled but not added until the box is ticked. The standard section must be
	 * built first because it sets m_animatedObject, which the pivot combo and the position fields
	 * read.
	 */
	protected void createPanel() {

		m_standardSetting = new JPanel();
		m_standardSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		add(m_standardSetting, "flowx,cell 0 0,growx");

		m_advancedSettingCB = new JCheckBox("Paramètres Avancées");
		add(m_advancedSettingCB, "flowx,cell 0 1,growx");

		m_advancedSettingCB.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				JCheckBox source = (JCheckBox)e.getSource(); 
				boolean selected = source.isSelected(); 
				// Unticking removes the advanced panel from row 2 and ticking adds it back; the
				// panel keeps its widgets and their values either way.
				if(!selected) {
					remove(m_advancedSetting);
				}
				else {
					add(m_advancedSetting, "flowx,cell 0 2,growx");
				}
				// Revalidates this panel and two ancestor levels so the enclosing containers
				// resize; the panel must sit at least two containers deep when the box is toggled.
				validate();
				repaint(50);
				getParent().validate();
				getParent().repaint(50);
				getParent().getParent().validate();
				getParent().getParent().repaint(50);
				
			}
		});

		// Anonymous subclass so that enabling or disabling the advanced panel also reaches its
		// direct children.
		m_advancedSetting = new JPanel() {

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                for (Component component : getComponents()) {
                    component.setEnabled(enabled);
                }
            }
        };
        
		m_advancedSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		standandSetting();
		// Every advanced control is created enabled.
		advanceedSetting(true);
		
		validate();
		repaint(50);
	}

	/**
	 * The name field starts from the element's name; selecting another object later replaces it
	 * with that object's name.
	 */
	private void nameComponents() {
		JLabel lblNewLabel_1 = new JLabel("Nom:");
		m_standardSetting.add(lblNewLabel_1, "cell 0 0,growx");

		m_nameField = new JTextField();
		m_nameField.setText(m_scenarioElt != null ? m_scenarioElt.getName() : "");
		m_nameField.setColumns(10);
		m_standardSetting.add(m_nameField, "cell 1 0,growx");
	}

	private void standandSetting() {
		nameComponents();
		animatedObjectSection();
		kinematicComponents();
	}

	private void advanceedSetting(boolean bIsEnable) {
		topChronoComponents(bIsEnable);
		predecessorComponents(bIsEnable);
		initialPositionComponents(bIsEnable);
		pivotComponents(bIsEnable);
	}

 
    /**
     * Pivot row: a combo of the current object's local pivots and a button that opens the pivot
     * manager.
     */
    private void pivotComponents(boolean bIsEnable) {
    	JLabel lblNewLabel_4 = new JLabel("Pivot:");
    	lblNewLabel_4.setEnabled(bIsEnable);
    	m_advancedSetting.add(lblNewLabel_4, "cell 0 3,growx");
    	
    	createPivotComboBox(bIsEnable);
    	
    	JButton btnNewButton_4 = new JButton("Ajout d'un pivot");
    	btnNewButton_4.setEnabled(true);

		btnNewButton_4.addActionListener(e -> {
			// Resolves the object from the combo's selected name rather than from
			// m_animatedObject; the combo listener normally keeps both in step.
			String volumeSelected = (String) m_animatedObjectComboBox.getSelectedItem() ;
			IRvElement4D transformableItem = m_animatedObjectHashMap.get(volumeSelected) ;
			RvDEItem rvDEItem = null ;
			rvDEItem = RvMy4DHelper.getRvDEItem(transformableItem) ;
			
			m_my4DPlanning.getAppState().launchPivotManager(rvDEItem, m_frame);
		});

		// Overrides the earlier setEnabled(true), so bIsEnable decides.
		btnNewButton_4.setEnabled(bIsEnable);
		m_advancedSetting.add(btnNewButton_4, "cell 2 3,growx");
	}
	
	/**
	 * Start offset row: the value field starts at 0 and the unit combo lists every UnitOfTime
	 * value; fillWithExistingData replaces both.
	 */
	private void topChronoComponents(boolean bIsEnable) {
		JLabel lblNewLabel_2 = new JLabel("Top Chrono:");
		lblNewLabel_2.setEnabled(bIsEnable);
		m_advancedSetting.add(lblNewLabel_2, "cell 0 0,growx");
		timeTF = new JTextField();
		timeTF.setEnabled(bIsEnable);
		m_advancedSetting.add(timeTF, "cell 1 0,growx");
		timeTF.setColumns(10);
		timeTF.setText("0") ;
		
		m_timeComboBox = new JComboBox<UnitOfTime>(UnitOfTime.values());
		m_timeComboBox.setEnabled(bIsEnable);
		m_advancedSetting.add(m_timeComboBox, "flowx,cell 2 0,growx");
	}
	
	private void kinematicComponents () {
		JLabel lblNewLabel_5 = new JLabel("cinématique:");
		m_standardSetting.add(lblNewLabel_5, "cell 0 2,growx");
		
		createKinematicComboBox();
		
		JButton btnNewButton_5 = new JButton("Visualiser Cinématique");
		btnNewButton_5.addActionListener(e -> {
			 // Shows whichever kinematic the combo resolves to at the moment of the click.
			 My4DKinematicVisualizationPanel panel = new My4DKinematicVisualizationPanel(m_my4DPlanning, m_kinematic);
			 panel.setVisible(true);
		});
		m_standardSetting.add(btnNewButton_5, "flowx,cell 2 2,growx");
	}
	
	/**
	 * Predecessor controls exist only when the element already has predecessors; otherwise
	 * m_predecessorCB stays null and applySetting leaves the links alone.
	 */
	private void predecessorComponents(boolean bIsEnable) {
		if(m_scenarioElt.getPredecessor().size() == 0) {
			return;
		}
		
		m_predecessorCB = new JCheckBox("Predecessor:");
		JButton btnNewButton_3 = new JButton("Gestion Predecesseurs");
		btnNewButton_3.setEnabled(false);


		// Always true past the early return, so the management button starts enabled and the box
		// ticked.
		if(!m_scenarioElt.getPredecessor().isEmpty()) {
			btnNewButton_3.setEnabled(true);
			m_predecessorCB.setSelected(true);
		}

		// Unticking disables the management button and also stops applySetting from syncing
		// predecessors.
		m_predecessorCB.addActionListener(e -> {
			JCheckBox cb = (JCheckBox)e.getSource(); 
			boolean selected = cb.isSelected(); 
			btnNewButton_3.setEnabled(selected);
		});
		m_predecessorCB.setEnabled(bIsEnable);
		m_advancedSetting.add(m_predecessorCB, "flowx,cell 3 0,growx");

		//Predecessor
		btnNewButton_3.addActionListener(e -> {
			// The dialog is non-null here because it is built under the same non-empty test as
			// this button.
			m_my4DScenarioEltPredecessorAndSuccessorPanel.setVisible(true);
			m_my4DScenarioEltPredecessorAndSuccessorPanel.pack();
		});

		m_advancedSetting.add(btnNewButton_3, "flowx,cell 4 3,growx");
	}
	
	/**
	 * Initial position row: three coordinate fields, their relative labels and a button that
	 * previews the object at the entered position.
	 */
	private void initialPositionComponents(boolean bIsEnable) {
		JLabel lblNewLabel_3 = new JLabel("Position Initiale:");
		lblNewLabel_3.setEnabled(bIsEnable);
		m_advancedSetting.add(lblNewLabel_3, "cell 0 1,growx");
		initialPositionCoordinates(bIsEnable);
		
		JButton btnNewButton_6 = new JButton("Localiser");
		btnNewButton_6.addActionListener(e -> {

			
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure() ;
			IRvProject project = siteStructure.getProject() ;

			// Converts the absolute position from the fields back to engine data coordinates and
			// uses it as the translation of an identity matrix.
			Point3d initialPosMotor = project.getNatifToData(m_initialPosition_real.x,m_initialPosition_real.y,m_initialPosition_real.z, true);
			Mat4f initialPos = new Mat4f() ;
			initialPos.setIdentity() ;
			initialPos.m03 = (float) initialPosMotor.x ;
			initialPos.m13 = (float) initialPosMotor.y ;
			initialPos.m23 = (float) initialPosMotor.z ;

			// Rotation and scale come from the object's current absolute matrix, so the preview
			// moves the object without turning it.
			Object currentProperties = m_animatedObject.getCurrentProperties() ;
			Mat4f absoluteMtx = RvMy4DHelper.getAbsoluteMtx(currentProperties, m_animatedObject) ;
			Mat3f m1 = new Mat3f();
			absoluteMtx.getRotationScale(m1) ;
			initialPos.setRotation(m1) ;
			m_animatedObject.applyTransform(new Mat4d(initialPos) , currentProperties, false, true, true, true) ;     
			// For an item, the camera also moves to the nearest station before the item is framed
			// in the main 3D view. A group is only framed. In both cases framing happens only when
			// a main 3D view exists.
			if(m_animatedObject instanceof RvDEItem){
				m_my4DPlanning.getAppState().locateToBasicClosestStation((RvDEElement)m_animatedObject) ;
				if (null != m_appState.getMainPanel3D())
					m_appState.locateItemOn3DView((RvDEItem) m_animatedObject, m_appState.getMainPanel3D(), null);	
			}
			else if(m_animatedObject instanceof RvDEItemGroup){
				if (null != m_appState.getMainPanel3D())
					m_appState.locateGroupItemsOn3DView((RvDEItemGroup) m_animatedObject, m_appState.getMainPanel3D());
			}
		});
		btnNewButton_6.setEnabled(bIsEnable);
		m_advancedSetting.add(btnNewButton_6, "flowx,cell 4 1,growx");
		
	}
	
	
	/**
	 * Object row: the combo of transformable items and a button that puts the selected object back
	 * where it was first seen.
	 */
	private void animatedObjectSection() {
		JLabel lblNewLabel = new JLabel("Objet:");
		m_standardSetting.add(lblNewLabel, "cell 0 1,growx");
		
		createAnimatedObjectComboBox();


		JButton btnNewButton_1 = new JButton("Localiser Position Originale");
		btnNewButton_1.addActionListener(e -> {
			
			// Reapplies the properties captured when the object first appeared in the list, with
			// an identity transform, then frames it the same way as the Localiser button.
			Object properties = m_keepItemProperties.get(m_animatedObject.id()) ;
			Mat4d mtx = new Mat4d() ;
			mtx.setIdentity() ;
			m_animatedObject.applyTransform(mtx, properties, true, true, true, true);
			if(m_animatedObject instanceof RvDEItem){
				m_my4DPlanning.getAppState().locateToBasicClosestStation((RvDEElement)m_animatedObject) ;
				if (null != m_my4DPlanning.getAppState().getMainPanel3D())
					m_my4DPlanning.getAppState().locateItemOn3DView((RvDEItem) m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D(), null);	
			}
			else if(m_animatedObject instanceof RvDEItemGroup){
				if (null != m_my4DPlanning.getAppState().getMainPanel3D())
					m_my4DPlanning.getAppState().locateGroupItemsOn3DView((RvDEItemGroup) m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D());
			}
		});
		m_standardSetting.add(btnNewButton_1, "flowx,cell 2 1,growx");
	}
	
	/**
	 * Applies the widgets to the element this panel was built for.
	 */
	public void applySetting(){
    	applySetting(m_scenarioElt);
	}
	
	/**
	 * Reads every widget before calling any setter, so a field that does not parse as a number
	 * throws NumberFormatException and leaves the element untouched.
	 */
	public void applySetting(My4DynScenarioElement scenarioElt){
		
			double topChronoEntered = Double.parseDouble(timeTF.getText()) ;
			UnitOfTime timeUnit = (UnitOfTime)m_timeComboBox.getSelectedItem() ;
			// Converts to default time units and truncates toward zero; for example, 1.5 of a unit
			// worth 60 gives 90.
			long topChrono = (long) UnitOfTime.ConvertToDefault(topChronoEntered, timeUnit) ;
			
			float initialPosX_real = Float.parseFloat(m_initialXPosTF.getText()) ;
			float initialPosY_real = Float.parseFloat(m_initialYPosTF.getText()) ;
			float initialPosZ_real = Float.parseFloat(m_initialZPosTF.getText()) ;
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure() ;
			IRvProject project = siteStructure.getProject() ;
			
			
			// Stores only the offset from the scenario's initial position. For example, an entered
			// X of 1500 with a scenario X of 1000 is saved as the data-space equivalent of 500.
			Point3d initialPosMotor = project.getNatifToData(initialPosX_real -  m_scenarioInitialPosition_real.x 
					,initialPosY_real -  m_scenarioInitialPosition_real.y 
					,initialPosZ_real -  m_scenarioInitialPosition_real.z 
					, true);
			Mat4f initialPos = new Mat4f() ;
			initialPos.setIdentity() ;
			initialPos.m03 = (float) initialPosMotor.x ;
			initialPos.m13 = (float) initialPosMotor.y ;
			initialPos.m23 = (float) initialPosMotor.z ;
			// Local pivot 
			String localPivotName = (String)m_localPivotNameComboBox.getSelectedItem() ;
			RvPivot rvPivot = m_localPivotHashMap.get(localPivotName) ;
			// Apply des params
			scenarioElt.setName(m_nameField.getText());
			scenarioElt.setTransformableItem(m_animatedObject);
			scenarioElt.setKinematic(m_kinematic);
			scenarioElt.setStartDeltaTime(topChrono);
			scenarioElt.setInitialPositionIntrinsec(initialPos) ;

			// init pivot
			Point3f pivot = new Point3f() ;
			if(rvPivot != null) {
				pivot = new Point3f(rvPivot.getPosition()) ;
			}
			Point3d relativePivot = new Point3d(pivot.x, pivot.y, pivot.z) ;
			scenarioElt.setDefaultRelativePivot(relativePivot);
			scenarioElt.setRvPivot(rvPivot);
			// These are the properties captured when the object first appeared in the list, not the
			// object's current state.
			Object ref = m_keepItemProperties.get(m_animatedObject.id());
			scenarioElt.setInitialReference(ref) ;
			scenarioElt.setTransformableRefPivot(m_animatedObject.getDefaultPivot(m_scenarioElt.getDefaultRelativePivot()));

			//predecessor
			if(m_predecessorCB != null && m_predecessorCB.isSelected()) {

				ArrayList<My4DynScenarioElement> predecessorList = m_my4DScenarioEltPredecessorAndSuccessorPanel.getPredecessorList() ;
				for(My4DynElement elt : scenarioElt.getPredecessor()) {
					if(!predecessorList.contains(elt)) {
						elt.removeSuccessor(scenarioElt);
						scenarioElt.removePredecessor(elt);
					}
				}
				for(My4DynScenarioElement elt : predecessorList) {
					if(!scenarioElt.getPredecessor().contains(elt)) {
						scenarioElt.addPredecessor(elt);
						elt.addSuccessor(scenarioElt);
					}
				}
				
				scenarioElt.updateScenarioElement();
			}

			//update 
			if(scenarioElt != null) {
				// Asks the planning to refresh the element's scenario once all values are set.
				m_my4DPlanning.updateScenario((My4DynScenario) scenarioElt.getParent());
			}
	}
	
	/**
	 * Fills the pivot combo for the object selected at build time; an object that does not resolve
	 * to an item gives an empty combo.
	 */
	private void createPivotComboBox(boolean bIsEnable) {
		// Point Local 
		RvDEItem rvDEItem = null ;
		rvDEItem = RvMy4DHelper.getRvDEItem(m_animatedObject) ;
	
		List<RvPivot> localPivots = rvDEItem != null ? rvDEItem.getPivots() : null ;
		String[] localPivotNames = null; 
		if(localPivots!=null)
		{
			localPivotNames = new String[localPivots.size()];
			for (int i=0; i<  localPivots.size(); i++)
			{
				RvPivot pivot = localPivots.get(i);
				localPivotNames[i] = pivot.getName() ;
				m_localPivotHashMap.put(pivot.getName(), pivot) ;
			}
		}
		if(localPivotNames != null && localPivotNames.length > 0) {
			m_localPivotNameComboBox = new JComboBox<String>(localPivotNames);
		} else {
			m_localPivotNameComboBox = new JComboBox<String>();
		}
		m_localPivotNameComboBox.setEnabled(bIsEnable);
		m_advancedSetting.add(m_localPivotNameComboBox, "cell 1 3,growx");
		
	}
	
	/**
	 * Builds the X, Y and Z fields with their relative labels. Each field listener parses the text
	 * into m_initialPosition_real, recomputes the offset from the scenario and rewrites the label,
	 * so the labels track what is typed.
	 */
	private void initialPositionCoordinates(boolean bIsEnable) {
		m_initialXPosTF = new JTextField();
		m_initialXPosTF.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initialXPosTF, "cell 1 1,growx");
		m_initialXPosTF.setColumns(10);
		// Blank until an object is selected; fillWithExistingData sets the final text.
		m_initialXPosTF.setText(m_animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.x)+"" : "");

		//X changeListener
		ChangeListener xChangeListener = e -> {
			//update initial position
			m_initialPosition_real.x = Float.parseFloat(m_initialXPosTF.getText()) ;
			//update relative
			m_relativePosition_real.x = m_initialPosition_real.x - m_scenarioInitialPosition_real.x;
			// For example, typing 1500 with a scenario X of 1000 sets the offset to 500, which is
			// shown after a plus sign.
			m_initPosReferXToScenarioInitPos.setText("(scenarioInitialPosition_X "+ ( m_relativePosition_real.x >= 0 ? "+ " : "") +RvMy4DHelper.castInMillimiters(m_relativePosition_real.x)+ ")");
			
		};

		//add changeListener
		RvUtilComponent.addChangeListener(m_initialXPosTF, xChangeListener);

		m_initPosReferXToScenarioInitPos = new JLabel("(scenarioInitialPosition_X  "+ ( m_relativePosition_real.x >= 0 ? "+ " : "") +RvMy4DHelper.castInMillimiters(m_relativePosition_real.x)+ ")");
		m_initPosReferXToScenarioInitPos.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initPosReferXToScenarioInitPos, "cell 1 2,growx");

		m_initialYPosTF = new JTextField();
		m_initialYPosTF.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initialYPosTF, "cell 2 1,growx");
		m_initialYPosTF.setColumns(10);
		m_initialYPosTF.setText(m_animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.y)+"" : "") ;
		
		// Y changeListener
		ChangeListener yChangeListener = e -> {
			// update initial position
			m_initialPosition_real.y = Float.parseFloat(m_initialYPosTF.getText()) ;
			// update relative
			m_relativePosition_real.y = m_initialPosition_real.y - m_scenarioInitialPosition_real.y;
			//update relative position
			m_initPosReferYToScenarioInitPos.setText("(scenarioInitialPosition_Y "+ ( m_relativePosition_real.y >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(m_relativePosition_real.y) + ")");
		};
		
		//add changeListener
		RvUtilComponent.addChangeListener(m_initialYPosTF, yChangeListener);

		m_initPosReferYToScenarioInitPos = new JLabel("(scenarioInitialPosition_Y  "+ ( m_relativePosition_real.y >= 0 ? "+ " : "") +RvMy4DHelper.castInMillimiters(m_relativePosition_real.y)+ ")");
		m_initPosReferYToScenarioInitPos.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initPosReferYToScenarioInitPos, "cell 2 2,growx");

		m_initialZPosTF = new JTextField();
		m_initialZPosTF.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initialZPosTF, "cell 3 1,growx");
		m_initialZPosTF.setColumns(10);
		m_initialZPosTF.setText(m_animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.z)+"" : "") ;

		//Z changeListener
		ChangeListener zChangeListener = e -> {
			//update initial position
			m_initialPosition_real.z = Float.parseFloat(m_initialZPosTF.getText()) ;
			//update relative position
			m_relativePosition_real.z = m_initialPosition_real.z - m_scenarioInitialPosition_real.z;
			m_initPosReferZToScenarioInitPos.setText("(scenarioInitialPosition_Z "+ ( m_relativePosition_real.z >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(m_relativePosition_real.z) + ")");
		};

		//add changeLister
		RvUtilComponent.addChangeListener(m_initialZPosTF, zChangeListener);

		m_initPosReferZToScenarioInitPos = new JLabel("(scenarioInitialPosition_Z  "+ ( m_relativePosition_real.z >= 0 ? "+ " : "") +RvMy4DHelper.castInMillimiters(m_relativePosition_real.z)+ ")");
		m_initPosReferZToScenarioInitPos.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initPosReferZToScenarioInitPos, "cell 3 2,growx");
	}
	
	/**
	 * Lists the planning's kinematics by name and takes the first one as the starting m_kinematic;
	 * with no kinematics the combo is empty and m_kinematic is null.
	 */
	private void createKinematicComboBox() {
		ArrayList<My4DynKinematic> kinematics = null ;
		kinematics = m_my4DPlanning.getKinematics() ;
		String[] kinematicName = null;
		if(kinematics!=null)
		{
			kinematicName = new String[kinematics.size()];
			for (int i=0; i<  kinematics.size(); i++)
			{
				My4DynKinematic kinematic = kinematics.get(i);
				kinematicName[i] = kinematic.getName();
				m_kinematicHashMap.put(kinematic.getName(), kinematic) ;
			}
		}
		if(kinematicName != null && kinematicName.length > 0) {
			m_kinematicComboBox = new JComboBox<String>(kinematicName);
		} else {
			m_kinematicComboBox = new JComboBox<String>();
		}
		String kinematicSelected = (String) m_kinematicComboBox.getSelectedItem();
		m_kinematic = m_kinematicHashMap.get(kinematicSelected); 
		// Keeps m_kinematic on the kinematic named by the selection; a name missing from the map
		// yields null.
		m_kinematicComboBox.addActionListener(e -> {
			String kinematicSelected1 = (String) m_kinematicComboBox.getSelectedItem();
			m_kinematic = m_kinematicHashMap.get(kinematicSelected1); 
		});
		m_standardSetting.add(m_kinematicComboBox, "flowx,cell 1 2,growx");
	}
	
	
	/**
	 * Lists the planning's transformable items and snapshots each item's current properties by id;
	 * later restores go back to these snapshots. The first item becomes the starting
	 * m_animatedObject, set directly because the listener is attached only afterwards.
	 */
	private void createAnimatedObjectComboBox() {
		m_transformableItems = m_my4DPlanning.getTransformableItemList() ;
		String[] transformableItemName = null;
		if(m_transformableItems!=null)
		{
			transformableItemName = new String[m_transformableItems.size()];
			for (int i=0; i<  m_transformableItems.size(); i++)
			{
				IRvElement4D transformableItem = m_transformableItems.get(i);
				transformableItemName[i] = transformableItem.name();
				// Items that share a name map to the last one listed.
				m_animatedObjectHashMap.put(transformableItem.name(), transformableItem);
				m_keepItemProperties.put(transformableItem.id(), transformableItem.getCurrentProperties());
			}
		}
		if(transformableItemName != null && transformableItemName.length > 0) {
			m_animatedObjectComboBox = new JComboBox<String>(transformableItemName);
		} else {
			m_animatedObjectComboBox = new JComboBox<String>();
		}
		m_standardSetting.add(m_animatedObjectComboBox, "flowx,cell 1 1,growx");
		
		String volumeSelected = (String) m_animatedObjectComboBox.getSelectedItem();
		m_animatedObject = m_animatedObjectHashMap.get(volumeSelected); 
		// On every selection, the name field, the absolute position fields and the pivot list
		// follow the new object. The listener touches widgets built in the advanced section, so it
		// must not fire before createPanel finishes.
		m_animatedObjectComboBox.addActionListener(e -> {
			String volumeSelected1 = (String) m_animatedObjectComboBox.getSelectedItem();
			m_animatedObject = m_animatedObjectHashMap.get(volumeSelected1); 
			
			//update initial position
			m_nameField.setText(m_animatedObject!=null ? m_animatedObject.name() : "");
	
			// Uses the object's local-to-world translation; when there is none, the previous
			// position stays in m_initialPosition_real.
			Mat4f transformMatrix = m_animatedObject != null ? m_animatedObject.getLocalToWorldTransformationMatrix() : null;
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure() ;
			IRvProject project = siteStructure.getProject() ;
			if(transformMatrix != null) {
	            m_initialPosition_real = project.getDataToNatif(transformMatrix.getM03(), transformMatrix.getM13(), transformMatrix.getM23(), true) ;
	        }
			m_initialXPosTF.setText(m_animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.x)+"" : "");
			m_initialYPosTF.setText(m_animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.y)+"" : "");
			m_initialZPosTF.setText(m_animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialPosition_real.z)+"" : "");
			
			// Point Local 
			RvDEItem rvDEItem = null ;
			rvDEItem = RvMy4DHelper.getRvDEItem(m_animatedObject) ;
		
			List<RvPivot> localPivots = rvDEItem != null ? rvDEItem.getPivots() : null ;
			String[] localPivotNames = new String[0]; 
			m_localPivotHashMap.clear();
			if(localPivots!=null)
			{
				localPivotNames = new String[localPivots.size()];
				for (int i=0; i<  localPivots.size(); i++)
				{
					RvPivot pivot = localPivots.get(i);
					localPivotNames[i] = pivot.getName() ;
					m_localPivotHashMap.put(pivot.getName(), pivot) ;
				}
			}
			// Replacing the model selects the new object's first pivot, or nothing when it has
			// none.
			m_localPivotNameComboBox.setModel(new DefaultComboBoxModel<String>(localPivotNames));
		});
	}

	/**
	 * Returns the French HTML help text for this panel's fields; title is a non-null constant, so
	 * the heading is always included.
	 */
	public String getPopupDescription() {
		String title = "Aide" ;
		String content = "<HTML>" ;
		content += "  <BODY>" ;
		if (title != null) {
			content += "<H2><font color=\"black\">" + title + "</H2></font>" ;
		}
		content += "<p>\"Objet\":</p>" ;
		content += "<p>- Sélectionner l'objet à animer.</p>" ;
		content += "<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>" ;
		content += "<p></p>" ;
		content += "<p>\"Cinématique\":</p>" ;
		content += "<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>" ;
		content += "<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>" ;
		content += "<p></p>" ;
		content += "<p>\"Top Chrono\":</p>" ;
		content += "<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>" ;
		content += "<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>" ;
		content += "<p></p>" ;
		content += "<p>\"Position initiale\":</p>" ;
		content += "<p>- Permet de définir la position de départ de l'objet animé</p>" ;
		content += "<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>" ;
		content += "<p></p>" ;
		content += "<p>\"Pivot\":</p>" ;
		content += "<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>" ;
		content += "<p></p>" ;
		content += "  </BODY>" ;
		content += "</HTML>" ;
		return content ;
	}

	/**
	 * Puts every listed transformable item back to the properties snapshotted when it first
	 * appeared; the item list must already have been loaded.
	 */
	public void resetAnimatedObjectPosition() {
		//reset position.
		for(int i = 0; i < m_transformableItems.size(); i++) {
			IRvElement4D transformableItem = m_transformableItems.get(i);
			Object properties = m_keepItemProperties.get(transformableItem.id());
			Mat4d mtx = new Mat4d() ;
			mtx.setIdentity() ;
			transformableItem.applyTransform(mtx, properties, true, true, true, true);
		}
	}
	
	/**
	 * Rebuilds the object list after objects are created or deleted. Snapshots are carried over by
	 * id, so known items keep their first-seen state and only new items are captured now; ids no
	 * longer listed lose theirs.
	 */
	private void updateAnimatedObjectComboBox() {
		m_transformableItems = m_my4DPlanning.getTransformableItemList() ;
		String[] transformableItemName = null;
		m_animatedObjectHashMap.clear() ;
		HashMap<Long, Object> keptProperties = new HashMap<>(m_keepItemProperties) ;
		m_keepItemProperties.clear() ;
		if(m_transformableItems != null){
			transformableItemName = new String[m_transformableItems.size()];
			for (int i = 0; i <  m_transformableItems.size(); i++)
			{
				IRvElement4D transformableItem = m_transformableItems.get(i);
				transformableItemName[i] = transformableItem.name();
				m_animatedObjectHashMap.put(transformableItem.name(), transformableItem);
				m_keepItemProperties.put(transformableItem.id(), keptProperties.containsKey(transformableItem.id()) ? keptProperties.get(transformableItem.id()) : transformableItem.getCurrentProperties());
			}
		}
		// Selection is kept by name across the rebuild. If the name is no longer listed, the
		// new model's first entry is reselected.
		String nameEntered = m_nameField.getText();
		String volumeSelected = (String) m_animatedObjectComboBox.getSelectedItem();;
		m_animatedObjectComboBox.setModel(new DefaultComboBoxModel<String>(transformableItemName));
		m_animatedObjectComboBox.setSelectedItem(m_animatedObjectHashMap.containsKey(volumeSelected) ? volumeSelected : m_animatedObjectComboBox.getSelectedItem());
		// Reselection fires the object listener, which overwrites the name field with the object's
		// name, so the user's text is restored here.
		m_nameField.setText(nameEntered);
	}
	
	
	private void updateKinematicComboBox() {
		ArrayList<My4DynKinematic> kinematics = null ;
		kinematics = m_my4DPlanning.getKinematics() ;
		String[] kinematicName = null;
		m_kinematicHashMap.clear();
		if(kinematics!=null)
		{
			kinematicName = new String[kinematics.size()];
			for (int i=0; i<  kinematics.size(); i++)
			{
				My4DynKinematic kinematic = kinematics.get(i);
				kinematicName[i] = kinematic.getName();
				m_kinematicHashMap.put(kinematic.getName(), kinematic) ;
			}
		}
		// Selection is kept by name, and reselecting a listed name fires the listener that
		// refreshes m_kinematic. Otherwise the new model's first entry is reselected.
		String kinematicSelected = (String) m_kinematicComboBox.getSelectedItem();
		m_kinematicComboBox.setModel(new DefaultComboBoxModel<String>(kinematicName));
		m_kinematicComboBox.setSelectedItem(m_kinematicHashMap.containsKey(kinematicSelected) ? kinematicSelected : m_kinematicComboBox.getSelectedItem());
	}
	
	/**
	 * Planning events with empty bodies in this class are ignored by this panel.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
		
		
	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
		
	}

	/**
	 * Creating or deleting a kinematic rebuilds the kinematic combo, keeping the selection when
	 * its name survives.
	 */
	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
		updateKinematicComboBox();
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		updateKinematicComboBox();
	}

	/**
	 * Creating or deleting an animated object rebuilds the object combo and the snapshot map.
	 */
	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
		updateAnimatedObjectComboBox();
	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
		updateAnimatedObjectComboBox();
	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		
	}

	/**
	 * When the modified item is the current animated object, compared by identity, its translation
	 * is shown as the new absolute position; only the fields change, not the element.
	 */
	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
        RvDEItem item = (RvDEItem) e.getEventData("ITEM");
	    if(m_animatedObject == item) {
	    	// Reads the transformation matrix, whereas object selection reads the local-to-world
	    	// matrix.
	    	Mat4f transformMatrix = m_animatedObject.getTransformationMatrix();
	    	RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure() ;
			IRvProject project = siteStructure.getProject() ;
	        m_initialPosition_real = project.getDataToNatif(transformMatrix.getM03(), transformMatrix.getM13(), transformMatrix.getM23(), true) ;
	        m_initialXPosTF.setText(RvMy4DHelper.castInMillimiters(m_initialPosition_real.x)+"");
			m_initialYPosTF.setText(RvMy4DHelper.castInMillimiters(m_initialPosition_real.y)+"");
			m_initialZPosTF.setText(RvMy4DHelper.castInMillimiters(m_initialPosition_real.z)+"");
	    }
	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void scenarioCreated(RvMy4DynScenarioStructureEvent e) {
		
	}

	@Override
	public void scenarioModified(RvMy4DynScenarioStructureEvent e) {
		
	}

	@Override
	public void scenarioDeleted(RvMy4DynScenarioStructureEvent e) {
		
	}

	@Override
	public void structureModified(RvMy4DynScenarioStructureEvent e) {
		
	}

	@Override
	public void structureModifiedLight(RvMy4DynScenarioStructureEvent e) {
		
	}

	/**
	 * While the scenario is being moved, the event carries its new initial position in native
	 * coordinates. The fields show that position plus the stored offset: with a new scenario X of
	 * 1200 and an offset of 500, the X field gets 1700 passed through castInMillimiters.
	 */
	@Override
	public void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e) {
		//temporary modification update
        Point3d scenarioInitialPosition = (Point3d)e.getEventData("SCENARIO_INITIAL_POSITION");
        m_scenarioInitialPosition_real = scenarioInitialPosition;
		m_initialXPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.x + m_relativePosition_real.x)+"");
		m_initialYPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.y + m_relativePosition_real.y)+"");
		m_initialZPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.z + m_relativePosition_real.z)+"");
	}

	/**
	 * On SPECIFIC_DATA_MODIFIED, the pivot list is rebuilt from the current animated object: an
	 * item's own pivots, or the pivots of a group's first related item. The event's item only
	 * decides whether a list is taken. Other event types are ignored.
	 */
	@Override
	public void onEventItem(RvDEItemEvent e) {
		
		switch(e.type()) {
	        case SPECIFIC_DATA_MODIFIED : {
	        	
	        	
	        	RvDEItem item = e.item() ;
	        	
	        	List<RvPivot> localPivots = null ;
	        	if (m_animatedObject instanceof RvDEItem) {
	        		RvDEItem rvDEItem = (RvDEItem)m_animatedObject;
	        		localPivots = item != null ? rvDEItem.getPivots() : null ;
	        	}
	        	else if (m_animatedObject instanceof RvDEItemGroup) {
	        		RvDEItemGroup rvDEItemGroup = (RvDEItemGroup)m_animatedObject;
	        		RvDEItem rvDEItem = rvDEItemGroup.getFirstFoundRelatedItem();
	        		localPivots = item != null ? rvDEItem.getPivots() : null ;
	        	}
	        	String[] localPivotNames = new String[0]; 
	    		m_localPivotHashMap.clear();
	    		if(localPivots!=null)
	    		{
	    			localPivotNames = new String[localPivots.size()];
	    			for (int i=0; i<  localPivots.size(); i++)
	    			{
	    				RvPivot pivot = localPivots.get(i);
	    				localPivotNames[i] = pivot.getName() ;
	    				m_localPivotHashMap.put(pivot.getName(), pivot) ;
	    			}
	    		}
	    		// A new model selects the first pivot, so an earlier pivot choice is not kept.
	    		m_localPivotNameComboBox.setModel(new DefaultComboBoxModel<String>(localPivotNames));  
	        	break ;
	        }
	        default :
	            break ;
        }		
	}

	public My4DynScenarioElement getScenarioElt() {
		return m_scenarioElt;
	}

	/**
	 * Returns the field itself, so callers see later rebuilds, and any change they make affects
	 * lookups here.
	 */
	public HashMap<String, IRvElement4D> getAnimatedObjectHashMap() {
		return m_animatedObjectHashMap;
	}

	public HashMap<String, My4DynKinematic> getKinematicHashMap() {
		return m_kinematicHashMap;
	}

    /**
     * Schedules an empty task on the event dispatch thread, so running this class opens no window.
     */
    public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
}
