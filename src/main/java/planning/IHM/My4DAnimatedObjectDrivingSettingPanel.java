/*
 * Swing dialog that sets up how one scenario element drives an animated 4D object. It shows the
 * object's name, an editable initial position and pivot, six standard capacity rows (translation
 * and rotation on X, Y and Z, each with min, max and step) and an optional kinematic. The
 * constructor calls createPanels, then fills those widgets from the scenario element, converting
 * its stored data coordinates to native ones for display. The Configurer button does the reverse:
 * it converts the edited fields back to data coordinates, writes them and the capacities into the
 * element, and adds the element to the planning's remoted-object list. The builders, the
 * constructor and the button listeners share state through fields such as the two
 * PivotMatrixEdition editors, the capacity rows, m_specialCapacity and m_kinematicHashMap.
 */
package planning.IHM;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.RvMy4DModule;
import planning.helper.AnimationCapacityParameter;
import planning.helper.AnimationStandardCapacity;
import planning.helper.DrivingSpecialCapacity;
import planning.helper.PivotMatrixEdition;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

@SuppressWarnings("serial")
public class My4DAnimatedObjectDrivingSettingPanel extends My4DObjectVisualizationTimePanel
{	
	private JPanel contentPane;

	/**
	 * Item taken from the scenario element. Every builder and listener reads it, so it must be set
	 * before createPanels runs.
	 */
	IRvElement4D m_animatedObject = null;
	/**
	 * Properties captured once in the constructor, before either locate button can move the
	 * object. The original-position button reapplies them with an identity matrix.
	 */
	Object m_propertieSaved = null;
	private My4DynScenarioElement  m_remoteControlObject = null;
	
	/**
	 * Kinematics keyed by name, filled by kinematicSelection. A duplicate name keeps only the last
	 * kinematic added, so both combo entries resolve to that one.
	 */
	private HashMap<String, My4DynKinematic> m_kinematicHashMap = new HashMap<>();

	/**
	 * Initial position in native (real) coordinates. createTopOfMainPanel sets it from the item's
	 * current matrix, and the constructor may overwrite it from the element's stored initial
	 * position.
	 */
	private Mat4f m_initialPosition_real = null;
	
	private AnimationStandardCapacity m_translationX = null;
	private AnimationStandardCapacity m_translationY = null;
	private AnimationStandardCapacity m_translationZ = null;
	private AnimationStandardCapacity m_rotationX = null;
	private AnimationStandardCapacity m_rotationY = null;
	private AnimationStandardCapacity m_rotationZ = null;
		
	private DrivingSpecialCapacity m_specialCapacity;
	private PivotMatrixEdition m_initialPosMatrixEdition;
	private PivotMatrixEdition m_pivotMatrixEdition;
		
	/**
	 * List obtained from the planning in the constructor. Configurer appends the element to it
	 * when the item is not already remoted.
	 */
	private ArrayList<My4DynScenarioElement> m_remotedObjects;

	
	/**
	 * Exposes the live map itself, so callers see the entries added by kinematicSelection.
	 */
	public HashMap<String, My4DynKinematic> getKinematicHashMap()
	{
		return m_kinematicHashMap;
	}
	
	public My4DAnimatedObjectDrivingSettingPanel(RvMy4DModule module, My4DynScenarioElement remoteControlObject) 
	{
		super("Configuration Pilotage", module, null);
		m_remoteControlObject = remoteControlObject;
		// With no element, the constructor stops here: no borders are set, no panels are built and
		// every widget field stays null.
		if(m_remoteControlObject == null) return;	
		m_topOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres de l'objet", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		m_middleOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage Standard", TitledBorder.CENTER, TitledBorder.TOP, null, null));		
		m_bottomOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage Spéciales", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			
		m_animatedObject = m_remoteControlObject.getTransformableItem();
		if(m_animatedObject == null) return;  // ne doit pas arriver
		m_remotedObjects = m_my4DPlanning.getRemotedObjects();
		// Taken before createPanels so that it holds the object's properties before anything in
		// this dialog can change them.
		m_propertieSaved = m_animatedObject.getCurrentProperties();
		// The editors, the six capacity rows and m_specialCapacity used below are assigned only in
		// the create methods, so this call must come before the filling.
		createPanels();
		
		
		Mat4f initialPosition = m_remoteControlObject.getInitialPosition();
		m_remoteControlObject.getInitialPositionIntrinsec();
				
		// Récupérer la matrice en data pour pré-remplir l'affichage en real !
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		
		// When the element has no stored initial position, m_initialPosition_real keeps the value
		// derived from the item's matrix in createTopOfMainPanel, so the fields show that position
		// rather than 0.
		if(initialPosition != null) 
		{
			Rvlog.logger.error("Processing a suspicious matrix operation...");
			
			// The data-to-native conversion matrix is multiplied with the stored matrix. Only its
			// translation column (m03, m13, m23) is displayed below.
			Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project, true);
			m_initialPosition_real = new Mat4f(mtxDataToNatif);
			m_initialPosition_real.mul(initialPosition);
		}
		
		// The pivot is filled from its own stored value below, so it does not follow this filling.
		m_initialPosMatrixEdition.setPivotLinked(null);
		// Each field falls back to "0" only when no position could be derived at all.
		m_initialPosMatrixEdition.xTF.setText(m_initialPosition_real != null ? ""+ RvMy4DHelper.castInMillimiters(m_initialPosition_real.m03) : "0");
		m_initialPosMatrixEdition.yTF.setText(m_initialPosition_real != null ? ""+ RvMy4DHelper.castInMillimiters(m_initialPosition_real.m13) : "0"); 
		m_initialPosMatrixEdition.zTF.setText(m_initialPosition_real != null ? ""+ RvMy4DHelper.castInMillimiters(m_initialPosition_real.m23) : "0");		
		m_initialPosMatrixEdition.setPivotLinked(m_pivotMatrixEdition);
		
		Point3d relativePivotMotor = m_remoteControlObject.getRelativePivot();
		// The relative pivot is stored in data coordinates, like the initial position, and is
		// converted the same way before display.
		Point3d relativePivotReel = project.getCopyDataToNatif(relativePivotMotor, true);
		
		// Pivot shown in absolute coordinates: initial position plus relative pivot
		m_pivotMatrixEdition.xTF.setText("" + RvMy4DHelper.castInMillimiters((m_initialPosition_real != null ? m_initialPosition_real.m03 : 0) + relativePivotReel.x));
		m_pivotMatrixEdition.yTF.setText(""+ RvMy4DHelper.castInMillimiters((m_initialPosition_real != null ? m_initialPosition_real.m13 : 0) + relativePivotReel.y)); 
		m_pivotMatrixEdition.zTF.setText(""+ RvMy4DHelper.castInMillimiters((m_initialPosition_real != null ? m_initialPosition_real.m23 : 0) + relativePivotReel.z));
				
		// The label shows the offset from the initial position. A non-negative offset gets an
		// explicit "+ ", so an offset of 0 reads "(centerX + 0)".
		m_pivotMatrixEdition.xRefereToCenterLabel.setText("(centerX " + (relativePivotReel.x>=0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(relativePivotReel.x) + ")");
		m_pivotMatrixEdition.yRefereToCenterLabel.setText("(centerY " + (relativePivotReel.y>=0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(relativePivotReel.y) + ")");
		m_pivotMatrixEdition.zRefereToCenterLabel.setText("(centerZ " + (relativePivotReel.z>=0 ? "+ " : "") + RvMy4DHelper.castInMillimiters(relativePivotReel.z) + ")");
				
		// The element's capacity parameters are read here and written again by Configurer.
		AnimationCapacityParameter translationX =	m_remoteControlObject.getDrivingCapacities().translationX;
		AnimationCapacityParameter translationY =	m_remoteControlObject.getDrivingCapacities().translationY;
		AnimationCapacityParameter translationZ =	m_remoteControlObject.getDrivingCapacities().translationZ;
					
		AnimationCapacityParameter rotationX =	m_remoteControlObject.getDrivingCapacities().rotationX;
		AnimationCapacityParameter rotationY =	m_remoteControlObject.getDrivingCapacities().rotationY;
		AnimationCapacityParameter rotationZ =	m_remoteControlObject.getDrivingCapacities().rotationZ;
		
		// The argument order is model parameter, then UI row: it copies stored values into the
		// widgets. Configurer calls setAnimationCapacityParameter with the order reversed.
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(translationX,m_translationX);
		
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(translationY,m_translationY);
		
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(translationZ, m_translationZ);
		
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(rotationX, m_rotationX);
			
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(rotationY, m_rotationY);
					
		RvMy4DHelper.setAnimationCapacityParameterOfIhm(rotationZ, m_rotationZ);
				
		// Restores an existing kinematic. The check box, combo and view button are otherwise
		// disabled by kinematicSelection and are enabled here to match the selected state.
		if(m_remoteControlObject.getKinematic() != null)
		{
			m_specialCapacity.kinematicCB.setSelected(true);
			m_specialCapacity.kinematic = m_remoteControlObject.getKinematic();
			m_specialCapacity.kinematicNameComboBox.setSelectedItem(m_remoteControlObject.getKinematic().getName());
			m_specialCapacity.kinematicCB.setEnabled(true);
			m_specialCapacity.kinematicNameComboBox.setEnabled(true);
			m_specialCapacity.visualizationButton.setEnabled(true);
		
		}
	}
	
	
	/**
	 * Builds row 0 with the name and the original-position button, then the initial-position and
	 * pivot editors with their own locate button. The editors are linked only after both exist.
	 */
	@Override
	protected void createTopOfMainPanel()
	{
		
		JLabel objectNameLabel = new JLabel("Objet:");
		m_topOfMainPanel.add(objectNameLabel, "cell 0 0,growx");
		
		JLabel objectName = new JLabel(m_animatedObject.name());
		m_topOfMainPanel.add(objectName, "cell 1 0,growx");
		
		JButton objectVisualizationButton = new JButton("Localiser Position Originale");
		objectVisualizationButton.addActionListener(e -> 
		{	
			// An identity matrix with the saved properties puts the object back where it was when
			// the dialog opened.
			Mat4d mtx = new Mat4d();
			mtx.setIdentity();
			
			m_animatedObject.applyTransform(mtx, m_propertieSaved , true, true, true, true); 
			
			// RvDEItem is tested first. A single item also gets the closest station located, while
			// a group only gets the 3D view, and only when a main 3D panel exists.
			if(m_animatedObject instanceof RvDEItem)
			{
				m_my4DPlanning.getAppState().locateToBasicClosestStation((RvDEElement) m_animatedObject);
				if( m_my4DPlanning.getAppState().getMainPanel3D() != null)
				{
					m_my4DPlanning.getAppState().locateItemOn3DView((RvDEItem)m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D(), null);
				}
					 
			}
			else if(m_animatedObject instanceof RvDEItemGroup)
			{
				if( m_my4DPlanning.getAppState().getMainPanel3D() != null)
				{
					m_my4DPlanning.getAppState().locateGroupItemsOn3DView((RvDEItemGroup)m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D());
				}
			}
		});
		
		m_topOfMainPanel.add(objectVisualizationButton, "flowx,cell 2 0,growx");
		
		Mat4f transformMatrix = m_animatedObject.getTransformationMatrix();
				
		// Récupérer la matrice en data pour pré-remplir l'affichage en real !
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		
		// Shared row counter, passed to both editor calls. It starts at 1 because row 0 holds the
		// object name.
		AtomicInteger pos = new AtomicInteger(1);
				
		// The same data-to-native conversion as in the constructor. Here the source is the item's
		// current transformation matrix.
		if(transformMatrix != null) 
		{
			Rvlog.logger.error("Processing a suspicious matrix operation...");
			
			Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project, true);
			m_initialPosition_real = new Mat4f(mtxDataToNatif);
			m_initialPosition_real.mul(transformMatrix);
		}
		
		// The editor is pre-filled from m_initialPosition_real, which may still be null when the
		// item has no matrix.
		m_initialPosMatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_topOfMainPanel, "Position Initiale:", "", m_initialPosition_real, pos, false);
		m_initialPosMatrixEdition.addListener();
		m_initialPosMatrixEdition.hasToBeVisible(true);
		m_initialPosMatrixEdition.hasToBeEnable(true);
		
		
		JButton initialPosVisualizationButton = new JButton("Localiser");
		initialPosVisualizationButton.addActionListener(e -> 
		{
			// The fields are read as native values. A non-numeric entry makes parseFloat throw,
			// and the listener stops before moving anything.
			float initialPosX_real=Float.parseFloat(m_initialPosMatrixEdition.xTF.getText());
			float initialPosY_real=Float.parseFloat(m_initialPosMatrixEdition.yTF.getText());
			float initialPosZ_real=Float.parseFloat(m_initialPosMatrixEdition.zTF.getText());
			
			// Converts the entered position back to data coordinates, the space the object is
			// transformed in.
			Point3d initialPosMotor = project.getNatifToData(initialPosX_real, initialPosY_real, initialPosZ_real, true);
			
			Mat4f initialPos = new Mat4f();
			initialPos.setIdentity();
			initialPos.m03 = (float)initialPosMotor.x;
			initialPos.m13 = (float)initialPosMotor.y;
			initialPos.m23 = (float)initialPosMotor.z;
			
			m_animatedObject.getDefaultPivot(new Point3d());
			
			// The object is put at the entered position, keeping its current rotation and scale.
			Object currentProperties = m_animatedObject.getCurrentProperties();
			Mat4f absoluteMtx = RvMy4DHelper.getAbsoluteMtx(currentProperties, m_animatedObject);
			Mat3f m1 = new Mat3f();
			absoluteMtx.getRotationScale(m1);
			initialPos.setRotation(m1);
			// The move happens at once in the scene and is not undone by ANNULER.
			m_animatedObject.applyTransform(new Mat4d(initialPos), currentProperties, false, true, true, true);
			

			RvConfigurationManager params = new RvConfigurationManager();
			
			if(m_animatedObject instanceof RvDEItem)
			{
				m_my4DPlanning.getAppState().locateToBasicClosestStation((RvDEElement) m_animatedObject);
				if( m_my4DPlanning.getAppState().getMainPanel3D() != null)
				{
					m_my4DPlanning.getAppState().locateItemOn3DView((RvDEItem)m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D(), null);
				}
					 
			}
			else if(m_animatedObject instanceof RvDEItemGroup)
			{
				params.setConfigurationItem("GROUP", m_animatedObject);
				
				if( m_my4DPlanning.getAppState().getMainPanel3D() != null)
				{
					m_my4DPlanning.getAppState().locateGroupItemsOn3DView((RvDEItemGroup)m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D());
				}
				 
			}
		});
		m_topOfMainPanel.add(initialPosVisualizationButton, "flowx,cell 4 1,growx");
		
		
		// Recomputed from the same matrix before the pivot editor is built, so the pivot editor
		// receives the same starting value as the initial-position editor.
		if(transformMatrix != null) 
		{
			Rvlog.logger.error("Processing a suspicious matrix operation...");
			
			Mat4d mtxDataToNatif = IRvProject.getMatDataToNatif(project, true);
			m_initialPosition_real = new Mat4f(mtxDataToNatif);
			m_initialPosition_real.mul(transformMatrix);
		}
		
		m_pivotMatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_topOfMainPanel, "Pivot:", "center", m_initialPosition_real, pos, true);		
		m_pivotMatrixEdition.addListener();
		m_pivotMatrixEdition.hasToBeVisible(true);
		m_pivotMatrixEdition.hasToBeEnable(true);
			
		// Links the two editors for normal editing. The constructor unlinks them briefly while it
		// writes the initial-position fields.
		m_initialPosMatrixEdition.setPivotLinked(m_pivotMatrixEdition);
		
	}
	
	/**
	 * Header labels sit on row 0 in columns 3 to 5. The six capacity rows use rows 1 to 6 with "0"
	 * defaults, which the constructor then replaces with the stored values.
	 */
	@Override
	protected void createMiddleOfMainPanel() 
	{
		
		JLabel min = new JLabel("Min:");
		m_middleOfMainPanel.add(min, "cell 3 0,growx");
		
		JLabel max = new JLabel("Max:");
		m_middleOfMainPanel.add(max, "cell 4 0,growx");
		
		JLabel step = new JLabel("Pas:");
		m_middleOfMainPanel.add(step, "cell 5 0,growx");
		
		m_translationX = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation X", 1, "0", "0", "0", false, true);
		m_translationY = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation Y", 2, "0", "0", "0", false, true);
		m_translationZ = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Translation Z", 3, "0", "0", "0", false, true); 
		m_rotationX = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation X", 4, "0", "0", "0", false, true);
		m_rotationY = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation Y", 5, "0", "0", "0", false, true);		
		m_rotationZ = RvMy4DHelper.drivingCapacities(m_middleOfMainPanel, "Rotation Z", 6, "0", "0", "0", false, true);
	}
	
	@Override
	protected void createBottomOfMainPanel() 
	{
		// The returned holder owns the check box, combo and view button that the constructor and
		// Configurer read.
		m_specialCapacity = kinematicSelection();

	}
	
	/**
	 * Configurer writes everything back into the element and hides the dialog. ANNULER asks for
	 * confirmation and hides it without writing anything.
	 */
	@Override
	protected void footerButton()
	{
		JButton okButton = new JButton("Configurer");
		okButton.addActionListener(e-> 
		{
			// Name and item are written before any parsing. If a field then fails to parse, only
			// these two changes stay and the dialog remains open.
			m_remoteControlObject.setName(m_animatedObject.name());
			m_remoteControlObject.setTransformableItem(m_animatedObject);
			
			float initialPosX_real=Float.parseFloat(m_initialPosMatrixEdition.xTF.getText());
			float initialPosY_real=Float.parseFloat(m_initialPosMatrixEdition.yTF.getText());
			float initialPosZ_real=Float.parseFloat(m_initialPosMatrixEdition.zTF.getText());
			float pivotPosX_real=Float.parseFloat(m_pivotMatrixEdition.xTF.getText());
			float pivotPosY_real=Float.parseFloat(m_pivotMatrixEdition.yTF.getText());
			float pivotPosZ_real=Float.parseFloat(m_pivotMatrixEdition.zTF.getText());
			 		
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			IRvProject project = siteStructure.getProject();
			
			Rvlog.logger.error("Bizarre (XYZ suite refacto mode site) : setInitialPositionIntrinsec prend une matrice en real et non motor ?");
			
			// Both are stored in data coordinates, which the constructor converts back for display.
			Point3d initialPosMotor = project.getNatifToData(initialPosX_real, initialPosY_real, initialPosZ_real, true);
			
			Mat4f initialPos = new Mat4f();
			initialPos.setIdentity();
			initialPos.m03 = (float)initialPosMotor.x;
			initialPos.m13 = (float)initialPosMotor.y;
			initialPos.m23 = (float)initialPosMotor.z;
			
			// Only the translation is stored. The matrix is an identity apart from m03, m13 and
			// m23.
			m_remoteControlObject.setInitialPositionIntrinsec(initialPos);
			// The pivot is stored relative to the initial position, the inverse of what the
			// constructor displays; e.g. initial X 1000 and pivot X 1250 give a relative X of 250 before
			// conversion.
			Point3d relativePivot_real = new Point3d(pivotPosX_real-initialPosX_real,pivotPosY_real-initialPosY_real,pivotPosZ_real-initialPosZ_real);
			m_remoteControlObject.setDefaultRelativePivot(project.getCopyNatifToData(relativePivot_real, true));
			
			
			// When the box is unchecked, setKinematic is not called, so a kinematic already on the
			// element stays.
			if(m_specialCapacity.kinematicCB.isSelected())
			{
				m_remoteControlObject.setKinematic(m_specialCapacity.kinematic);
			}
			
			AnimationCapacityParameter translationX =	m_remoteControlObject.getDrivingCapacities().translationX;
			AnimationCapacityParameter translationY =	m_remoteControlObject.getDrivingCapacities().translationY;
			AnimationCapacityParameter translationZ =	m_remoteControlObject.getDrivingCapacities().translationZ;
						
			AnimationCapacityParameter rotationX =	m_remoteControlObject.getDrivingCapacities().rotationX;
			AnimationCapacityParameter rotationY =	m_remoteControlObject.getDrivingCapacities().rotationY;
			AnimationCapacityParameter rotationZ =	m_remoteControlObject.getDrivingCapacities().rotationZ;
			
			// The UI row comes first: this copies widget values into the element's capacity
			// parameters.
			RvMy4DHelper.setAnimationCapacityParameter(m_translationX,translationX);
			
			RvMy4DHelper.setAnimationCapacityParameter(m_translationY,translationY);
			
			RvMy4DHelper.setAnimationCapacityParameter(m_translationZ, translationZ);
			
			RvMy4DHelper.setAnimationCapacityParameter(m_rotationX, rotationX);
				
			RvMy4DHelper.setAnimationCapacityParameter(m_rotationY, rotationY);
						
			RvMy4DHelper.setAnimationCapacityParameter(m_rotationZ, rotationZ);
			// A null lookup means the item is not yet in the remoted list. This keeps a
			// reconfigured element from being added twice.
			if(m_my4DPlanning.containsInRemotedObjectList(m_animatedObject) == null)
			{			
				m_remotedObjects.add(m_remoteControlObject);				
			}	
			
			this.setVisible(false);
		});
		
		// Both buttons are placed in cell 1 0 and flow side by side within it.
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");
				
		JButton cancelButton = new JButton("ANNULER");
		cancelButton.addActionListener(e-> 
		{
			String msg="Etes-vous sur de vouloir annuler sans finir la configuration de pilotage?";
			int result = JOptionPane.showConfirmDialog(this, msg, "Annulation Pilotage objet", JOptionPane.YES_NO_OPTION);
			// Any answer other than Yes, including closing the prompt, keeps the dialog open.
			if(result == JOptionPane.YES_OPTION)
			{
				this.setVisible(false);
			}
					
		});
		footerPanel.add(cancelButton, "cell 1 0,growx,aligny top");
		
	}
	
	/**
	 * Builds the kinematic row and fills m_kinematicHashMap from the planning's kinematics. With
	 * no planning or an empty list, the combo is empty, its selection is null and every lookup
	 * yields a null kinematic.
	 */
	private DrivingSpecialCapacity kinematicSelection()
	{
		DrivingSpecialCapacity specialCapacity = new DrivingSpecialCapacity();
		
		ArrayList<My4DynKinematic> kinematics = null;
		if(m_my4DPlanning !=null)
		{
			kinematics = m_my4DPlanning.getKinematics();
		}
		String[] kinematicName = null;
		
		if(kinematics != null)
		{
			kinematicName = new String[kinematics.size()];
			for(int i=0;i<kinematics.size();i++)
			{
				My4DynKinematic kinematic = kinematics.get(i);
				kinematicName[i]=kinematic.getName();
				m_kinematicHashMap.put(kinematic.getName(), kinematic);
			}
		}
			
		if(kinematicName!=null && kinematicName.length>0)
		{
			specialCapacity.kinematicNameComboBox =  new JComboBox<String>(kinematicName);		
		}
		else
		{
			specialCapacity.kinematicNameComboBox =  new JComboBox<String>();
		}
		// The combo and view button start disabled. Only the check box, or the constructor
		// restoring a kinematic, enables them.
		specialCapacity.kinematicNameComboBox.setEnabled(false);
		// Each selection change resolves the name through the map, so kinematic always matches the
		// shown name, or is null if nothing is selected.
		specialCapacity.kinematicNameComboBox.addActionListener(e->
		{
			String kinematicSelected = (String) specialCapacity.kinematicNameComboBox.getSelectedItem();
			My4DynKinematic kinematic1 = m_kinematicHashMap.get(kinematicSelected);
			specialCapacity.kinematic = kinematic1;
		});
		
		specialCapacity.visualizationButton = new JButton("Visualiser Cinématique");
		specialCapacity.visualizationButton.setEnabled(false);
		specialCapacity.kinematicCB = new JCheckBox("cinématique", false);
		// Unchecking also re-reads the selection. kinematic is not cleared, but Configurer ignores
		// it while the box is unchecked.
		specialCapacity.kinematicCB.addActionListener(e-> 
		{
			JCheckBox cb = (JCheckBox) e.getSource();
			specialCapacity.kinematicNameComboBox.setEnabled(cb.isSelected());
			specialCapacity.visualizationButton.setEnabled(cb.isSelected());
			String kinematicSelected = (String) specialCapacity.kinematicNameComboBox.getSelectedItem();
			My4DynKinematic kinematic1 = m_kinematicHashMap.get(kinematicSelected);
			specialCapacity.kinematic = kinematic1;
		});
		m_bottomOfMainPanel.add(specialCapacity.kinematicCB, "cell 0 0,growx");		
		
		m_bottomOfMainPanel.add(specialCapacity.kinematicNameComboBox, "flowx,cell 1 0,growx");
		
		specialCapacity.visualizationButton.addActionListener(e -> 
		{
			// With no selection or an unknown name, the lookup is null and no viewer is opened.
			String kinematicSelected = (String) specialCapacity.kinematicNameComboBox.getSelectedItem();
			My4DynKinematic kinematic1 = m_kinematicHashMap.get(kinematicSelected);
			if(kinematic1 == null) return;			
			My4DKinematicVisualizationPanel panel = new My4DKinematicVisualizationPanel(m_my4DPlanning, kinematic1);
			panel.setVisible(true);
		});
		
		m_bottomOfMainPanel.add(specialCapacity.visualizationButton, "flowx,cell 2 0,growx");
		
		return specialCapacity;
	}



	
}
