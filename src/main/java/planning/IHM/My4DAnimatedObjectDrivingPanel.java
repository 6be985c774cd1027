/*
 * Floating Swing window for moving one scenario element's transformable item by hand and, when the
 * element has a kinematic, scrubbing it through its time span. The constructor builds three
 * bordered sections. It adds one slider per enabled and constrained translation or rotation
 * capacity, plus an optional time slider. It then stores the item's reference and recentres every
 * slider. Each standard slider move turns the change since its last value into a one-axis step
 * held in shared fields. applyTransform converts that step into project data coordinates, applies
 * it to the item, and pushes it recursively to hooked child elements.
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
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.helper.AnimationCapacityParameter;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

@SuppressWarnings("serial")
public class My4DAnimatedObjectDrivingPanel extends JFrame
{

	private JPanel contentPane;
	
	private JPanel m_mainPanel;
	
	private JPanel m_scenarioElementPanel = null;
	private JPanel m_drivingStandardCapacityPanel;
	private JPanel m_drivingSpecialCapacityPanel;
	
	/**
	 * Item actually moved by the sliders; it comes from the scenario element and stays null if the
	 * constructor returns early.
	 */
	IRvElement4D m_animatedObject=null;
	RvMy4DPlanning	m_my4DPlanning=null;
	
	private My4DynScenarioElement	m_scenarioElt = null;
	
	
	/**
	 * Pending translation step in native units, read by applyTransform; each standard slider event
	 * overwrites it, so only the latest axis's step is ever applied.
	 */
	private Vector3d	m_translation_real= new Vector3d();
	/**
	 * Last value seen on each translation and rotation slider, so a new event can compute its
	 * change; standardDrivingTool seeds them with the slider's starting value.
	 */
	private double	m_translationX = 0;
	private double	m_translationY = 0;
	private double	m_translationZ = 0;
	
	/**
	 * Axis and angle in radians of the pending rotation step; each rotation slider event
	 * overwrites both before applyTransform runs.
	 */
	private Vector3d	m_rotAxis = RvUtilGeom.axisY();
	private double	m_angle = 0;
	private double	m_angleX = 0;
	private double	m_angleY = 0;
	private double	m_angleZ = 0;
	
	
	private JSlider	translationXTool;
	private JSlider	translationYTool;
	private JSlider	translationZTool;

	private JSlider	rotationXTool;
	private JSlider	rotationYTool;
	private JSlider	rotationZTool;
	
	/**
	 * Time slider, created only when the scenario element has a kinematic; resetPosition checks it
	 * for null.
	 */
	private JSlider	m_kinematicTool;
	
	/**
	 * Create the frame.
	 */
	public My4DAnimatedObjectDrivingPanel(RvMy4DModule module, My4DynScenarioElement remoteControlObject)
	{
		// With no element the frame is left unconfigured and empty.
		if(remoteControlObject==null)
			return;
						
		// set Frame properties
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 700, 300);
		setPreferredSize(new Dimension(700,700));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

		// Keeps the window above the 3D view while the user drives the object.
		setAlwaysOnTop(true);
		
		m_my4DPlanning = module.getMy4DPlanning();
		
		m_scenarioElt = remoteControlObject;
		m_animatedObject = m_scenarioElt.getTransformableItem();
		
		// Without a transformable item no panel content is built.
		if(m_animatedObject==null)
			return;
		
		if(m_scenarioElt==null)
			return;
		
		
		
		
		
		// create main Panel
		m_mainPanel = new JPanel();
		m_mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		contentPane.add(m_mainPanel, "cell 0 0,grow");
		
		// 1- scenario object parameters
		{
			m_scenarioElementPanel = new JPanel();
			m_scenarioElementPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			m_scenarioElementPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres de l'objet", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			m_mainPanel.add(m_scenarioElementPanel, "cell 0 0,grow");
			
			
			final JLabel objectNameLabel = new JLabel("Objet:");
			m_scenarioElementPanel.add(objectNameLabel, "cell 0 0,growx");
			
			final JLabel objectName= new JLabel(m_animatedObject.name());
			m_scenarioElementPanel.add(objectName, "cell 1 0,growx");
			
			final JButton objectVisualizationButton= new JButton("Localiser Position");
			objectVisualizationButton.addActionListener(e -> 
				{
					// An identity matrix leaves the item where it is while refreshing it from its
					// current properties before the view is moved to it.
					Mat4d mtx = new Mat4d();
					mtx.setIdentity() ;
					m_animatedObject.applyTransform(mtx, m_animatedObject.getCurrentProperties(), true, true, true, true);
					
					// Plain items also jump to their closest station; groups only get their
					// members framed, and only when a main 3D panel exists.
					if(m_animatedObject instanceof RvDEItem)
					{
						m_my4DPlanning.getAppState().locateToBasicClosestStation((RvDEElement) m_animatedObject);
						
						if(m_my4DPlanning.getAppState().getMainPanel3D()!=null)
							m_my4DPlanning.getAppState().locateItemOn3DView(  (RvDEItem) m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D(), null);
					}
					else if(m_animatedObject instanceof RvDEItemGroup)
					{
						if(m_my4DPlanning.getAppState().getMainPanel3D()!=null)
							m_my4DPlanning.getAppState().locateGroupItemsOn3DView( (RvDEItemGroup) m_animatedObject, m_my4DPlanning.getAppState().getMainPanel3D() );
					}
				} );
			
			m_scenarioElementPanel.add(objectVisualizationButton, "flowx,cell 2 0,growx");
			
			
			final JButton resetInitialPositionButton= new JButton("Réinitialiser la position initiale");
			resetInitialPositionButton.addActionListener(e -> 
			{
				resetPosition();
			} );
			
			m_scenarioElementPanel.add(resetInitialPositionButton, "flowx,cell 2 0,growx");
		}
		
		
		// 2- Driving Standard Parameters
		{
			m_drivingStandardCapacityPanel = new JPanel();
			m_drivingStandardCapacityPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			m_drivingStandardCapacityPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage standard", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			m_mainPanel.add(m_drivingStandardCapacityPanel, "cell 0 1,grow");
			

			AnimationCapacityParameter translationXCapacity = m_scenarioElt.getDrivingCapacities().translationX;
			AnimationCapacityParameter translationYCapacity = m_scenarioElt.getDrivingCapacities().translationY;
			AnimationCapacityParameter translationZCapacity = m_scenarioElt.getDrivingCapacities().translationZ;
			
			AnimationCapacityParameter rotationXCapacity = m_scenarioElt.getDrivingCapacities().rotationX; 
			AnimationCapacityParameter rotationYCapacity = m_scenarioElt.getDrivingCapacities().rotationY;
			AnimationCapacityParameter rotationZCapacity = m_scenarioElt.getDrivingCapacities().rotationZ;
			
			
			
			// Shared row counter: each slider actually created takes the next grid row, so
			// disabled capacities leave no gaps.
			RvMutable.Int nbStandardCapacitiesTools = new RvMutable.Int(0);
			
			translationXTool = standardDrivingTool(translationXCapacity, nbStandardCapacitiesTools);
			translationYTool = standardDrivingTool(translationYCapacity, nbStandardCapacitiesTools);
			translationZTool = standardDrivingTool(translationZCapacity, nbStandardCapacitiesTools);

			rotationXTool = standardDrivingTool(rotationXCapacity, nbStandardCapacitiesTools);
			rotationYTool = standardDrivingTool(rotationYCapacity, nbStandardCapacitiesTools);
			rotationZTool = standardDrivingTool(rotationZCapacity, nbStandardCapacitiesTools);
			
		}
		
		// 3- Special Driving parameters (If kinematic)
		{
			m_drivingSpecialCapacityPanel = new JPanel();
			m_drivingSpecialCapacityPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
			m_drivingSpecialCapacityPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Capacités de pilotage spéciales", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			m_mainPanel.add(m_drivingSpecialCapacityPanel, "cell 0 2,grow");
			
			if(m_scenarioElt.getKinematic()!=null)
			{
				// The kinematic starts from the element's initial reference before its slider is
				// created.
				Object laPhoto = m_scenarioElt.getInitialReference();
				m_scenarioElt.setCurrentReference(laPhoto);
				
				m_kinematicTool = specialDrivingTool();
			}
		}
		
		
		
	
		// stock the m_transformableIndex item current reference
		m_scenarioElt.keepTransformableReferenceAndSetDefaultPivot();
		
		// Runs after the reference is stored, so the reset below applies relative to that stored
		// state.
		if(m_scenarioElt.getKinematic()!=null)
			m_scenarioElt.compilekinematicSetting();
		
		// 4- Reset the standard capacity parameters
		resetPosition();
	}
	
		
	
	/**
	 * Puts the object back at its stored initial reference. Setting each slider to the middle of
	 * its range fires its listener when the value changes, applying any last incremental step. The
	 * final call then applies a zero step from the initial reference.
	 */
	private void resetPosition()
	{
		m_translation_real.set(0,0.0f,0.0f);
		m_angle = 0;

		
		// Integer midpoint of the slider range, e.g. min -90 and max 90 give 0, min 0 and max 25
		// give 12, the same value standardDrivingTool used as the start.
		if(translationXTool!=null)
			translationXTool.setValue( (translationXTool.getMaximum()+translationXTool.getMinimum())/2 );
		
		if(translationYTool!=null)
			translationYTool.setValue( (translationYTool.getMaximum()+translationYTool.getMinimum())/2 );
		
		if(translationZTool!=null)
			translationZTool.setValue( (translationZTool.getMaximum()+translationZTool.getMinimum())/2 );
		
				
		if(rotationXTool!=null)
			rotationXTool.setValue( (rotationXTool.getMaximum()+rotationXTool.getMinimum())/2 );
		
		if(rotationYTool!=null)
			rotationYTool.setValue( (rotationYTool.getMaximum()+rotationYTool.getMinimum())/2 );
		
		if(rotationZTool!=null)
			rotationZTool.setValue( (rotationZTool.getMaximum()+rotationZTool.getMinimum())/2 );
		
		
		// Moving the time slider back to 0 replays the kinematic at its start date if the value
		// changed.
		if(m_kinematicTool!=null)
			m_kinematicTool.setValue( 0 );
		
		// Slider listeners may have left a step here, so both fields are zeroed again before the
		// transform from the start position.
		m_translation_real.set(0,0.0f,0.0f);
		m_angle = 0;
		
		applyTransform(true,true);
	}
	
	

	
	
	/**
	 * Builds the time slider for a kinematic element. Its range is whole seconds from the
	 * element's start date to its end date, and each value is sent back as an absolute time in
	 * milliseconds.
	 */
	private JSlider specialDrivingTool()
	{
		JSlider slider=null;
		
		{
			final JLabel objectNameLabel = new JLabel("cinématique:");
			m_drivingSpecialCapacityPanel.add(objectNameLabel, "cell 0 0,grow");
			
			long start = m_scenarioElt.getStartDate().getTimeInMillis();
			long end = m_scenarioElt.getEndDate().getTimeInMillis();
			// Integer seconds, e.g. a span of 600 500 ms gives 600.
			long delta = (end-start)/1000;
			
			slider = new JSlider(JSlider.HORIZONTAL,
					0, (int)delta, (0));
			
			
			slider.addChangeListener(new ChangeListener() {
		        public void stateChanged(ChangeEvent e) {
		            
		        	JSlider source = (JSlider)e.getSource();
		            
		        	int fps = source.getValue();
		        	 
		        	// Slider value 120 with a start at time T asks the element to update and
		        	// record at T plus 120 000 ms.
		        	m_scenarioElt.updateAndRecord(0, start +fps*1000L, null, false);
		            
		                
		        }    
			});
			
			// One labelled tick per tenth of the span, e.g. every 60 s for a 600 s span.
			slider.setMajorTickSpacing((int)delta/10);
			
			slider.setPaintTicks(true);
			slider.setPaintLabels(true);
			m_drivingSpecialCapacityPanel.add(slider, "cell 1 0,grow");

		}
		return(slider);
	}

	/**
	 * Creates the slider for one standard capacity only when it is both enabled and constrained,
	 * returning null otherwise. Its label and slider go in the row given by the shared counter,
	 * which is then advanced.
	 */
	private JSlider standardDrivingTool(AnimationCapacityParameter capacity, RvMutable.Int nbStandardCapacitiesTools)
	{
		JSlider slider=null;
		
		if(capacity.bEnable && capacity.bConstraint)
		{
			final JLabel objectNameLabel = new JLabel(capacity.name);
			m_drivingStandardCapacityPanel.add(objectNameLabel, "cell 0 "+nbStandardCapacitiesTools.get()+",grow");
					
			// Starting value: integer midpoint of the capacity bounds, e.g. min 0 and max 360 give
			// 180.
			int middle = (int)(capacity.min+capacity.max)/2;
			slider = new JSlider(JSlider.HORIZONTAL,
					(int)capacity.min, (int)capacity.max, (middle));
			
			// Capacity names decide which last-value field the slider drives, so the first move is
			// measured from this starting value.
			if(capacity.name.equals("Translation X"))
				m_translationX = middle;	// on signe que X est égal a middle !!!
			else if(capacity.name.equals("Translation Y"))
				m_translationY = middle;
			else if(capacity.name.equals("Translation Z"))
				m_translationZ = middle;
			else if(capacity.name.equals("Rotation X"))
				m_angleX = middle;
			else if(capacity.name.equals("Rotation Y"))	// on signe que Y est égal a middle !!!
				m_angleY = middle;
			else if(capacity.name.equals("Rotation Z"))
				m_angleZ = middle;
			
			
			slider.addChangeListener(new ChangeListener() {

		        public void stateChanged(ChangeEvent e) {
		            
		        	JSlider source = (JSlider)e.getSource();
		                    
		            int fps = source.getValue();
		        	 
		        	// Replaced in every named branch below by the change since the previous value
		        	// for that axis.
		        	int delta =  middle +fps   ;
		        	
		        	if (capacity.name.equals("Translation X"))
					{
		        		// Translation X going from 50 to 53 gives a step of 3 along X with no
		        		// rotation.
		        		delta = (int)( fps  - m_translationX  );
		        		m_translationX = fps;
		        		m_translation_real.set(delta,0.0f,0.0f);
						m_angle = 0;
					}
					else if (capacity.name.equals("Translation Y"))
					{
						delta = (int)( fps  - m_translationY  );
						m_translationY = fps;
						m_translation_real.set(0,delta,0.0f);
						m_angle = 0;
					}
					else if (capacity.name.equals("Translation Z"))
					{
						delta = (int)( fps  - m_translationZ  );
						m_translationZ = fps;
						m_translation_real.set(0,0,delta);
						m_angle = 0;
						
					}
					else if (capacity.name.equals("Rotation X"))
					{
						// Rotation Y going from 0 to 15 sets a step of 15 degrees, about 0.2618
						// rad, around Y with no translation.
						m_rotAxis = RvUtilGeom.axisX();
						
						delta = (int)(fps  - m_angleX  );
						m_angleX = fps;
						m_angle = delta*(Math.PI/180.0);
						m_translation_real.set(0,0.0f,0.0f);
					}
					else if (capacity.name.equals("Rotation Y"))
					{
						m_rotAxis = RvUtilGeom.axisY() ;
						
						delta = (int)(fps  - m_angleY  );
						m_angleY = fps;
						m_angle = delta*(Math.PI/180.0);
						m_translation_real.set(0,0.0f,0.0f);
						
					}
					else if (capacity.name.equals("Rotation Z"))
					{
						m_rotAxis = RvUtilGeom.axisZ();
						
						delta = (int)(fps  - m_angleZ  );
						m_angleZ = fps;
						m_angle = delta*(Math.PI/180.0);
						m_translation_real.set(0,0.0f,0.0f);
					}
		        
		        	
		        	// Incremental: the step is applied to the item's current properties, not to
		        	// its start reference.
		        	applyTransform(true,false);
		        }
		        
		        
		        
			});
			
			// Capacity step is truncated to an int to give the spacing of labelled ticks.
			slider.setMajorTickSpacing((int)capacity.step);
			
			slider.setPaintTicks(true);
			slider.setPaintLabels(true);
			m_drivingStandardCapacityPanel.add(slider, "cell 1 "+nbStandardCapacitiesTools.get()+",grow");
			nbStandardCapacitiesTools.set(nbStandardCapacitiesTools.get()+1);
		}

		return(slider);
	}
	
	
	
	/**
	 * Builds one matrix from the pending translation, rotation and a unit scale, then applies it
	 * to the animated item and to its hooked children. With bFromTheStartPosition the matrix is
	 * applied to the stored initial reference; otherwise it is applied to the current properties,
	 * which accumulates steps.
	 */
	private void applyTransform(boolean bFireEvent, boolean bFromTheStartPosition)
	{
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		
		// Converts the native-unit step into the active project's data coordinates.
		Vector3d translation = project.getCopyNatifToData(m_translation_real, true);
		
		Vector3d scale_real = new Vector3d(1,1,1);
		Vector3d scaleFactor = project.getCopyNatifToData(scale_real, true);
		// A unit scale converted the same way may come back with negative components; taking
		// absolute values keeps the size factor without mirroring.
		scaleFactor.x = Math.abs(scaleFactor.x);
		scaleFactor.y = Math.abs(scaleFactor.y);
		scaleFactor.z = Math.abs(scaleFactor.z);
		
		// Identity pivot, so the rotation pivot passed below is the origin.
		Mat4f rotPivot = null;
		rotPivot = new Mat4f();
		rotPivot.setIdentity();
		
		Mat4d mtx = RvMatrixTransformation.getTransformationMatrix(translation.x, translation.y, translation.z, 
				m_angle, m_rotAxis.x, m_rotAxis.y, m_rotAxis.z,
				rotPivot.m03, rotPivot.m13 , rotPivot.m23 ,
				scaleFactor.x, scaleFactor.y, scaleFactor.z );
			
		// 1- appliquer la transformation localement (objet affiché)
		Object currentProperties = null;
		if(bFromTheStartPosition)
			currentProperties = m_scenarioElt.getInitialReference();	// on recharache cette valeur qui ne doit plus bouger...
		else
			currentProperties = m_animatedObject.getCurrentProperties();
		
		m_animatedObject.applyTransform(mtx, currentProperties, true, true, bFireEvent, true);

		
		// Absolute matrix of the base properties, passed down as the frame the step is expressed
		// in.
		Mat4d parentAbsoluteMtx = new Mat4d(RvMy4DHelper.getAbsoluteMtx(currentProperties, m_animatedObject));		
		applyMatrixToChildren(m_scenarioElt, mtx,  parentAbsoluteMtx, bFireEvent);
	}
	
	
	
	/**
	 * Recursively moves every element hooked to scenarioElt. Each child must have at least one
	 * hook entry, since the first one is read unconditionally. Children still marked for special
	 * behaviour are moved only when their bounding-box centre lies within 0.1 of the parent's box,
	 * after a yes/no prompt that can hook them for good.
	 */
	private void applyMatrixToChildren(My4DynScenarioElement scenarioElt, Mat4d mtxToApply,	 Mat4d parentAbsoluteMtx, boolean bFireEvent)
	{
		ArrayList<My4DynScenarioElement> childrenKinematicHook = scenarioElt.getChildrenKinematicHook();
		if(childrenKinematicHook==null || childrenKinematicHook.size()<=0)
			return;

		// 2- Gestion des enfants spécifiquement
		{							
			IRvElement4D parentItem = scenarioElt.getTransformableItem();									
			RvBoundingBox parentBoundingBox = parentItem.getBoundingBox();
			
			
			Mat4d resultMatrix = new Mat4d();
			
			for(My4DynScenarioElement childHooked: childrenKinematicHook)		// voir si il y a un mode auto pour retirer
			{						
				boolean specialBehaviourStatus = false;
				
				ArrayList<KinematicHookObjectTimed> hookTemporalList = childHooked.getHookTemporalList();
				
				// Entry 0 is the hook state at the start date.
				KinematicHookObjectTimed kinematicHookObjectTimed = hookTemporalList.get(0);	// that's is the initial postion (at startdate) when dropping the object
				specialBehaviourStatus = kinematicHookObjectTimed.getSpecialBehaviourStatus();
				IRvElement4D transformableItem = childHooked.getTransformableItem();

				if(specialBehaviourStatus)
				{				
					RvBoundingBox boundingBox = transformableItem.getBoundingBox();
					
					Point3d center = boundingBox.center();
					
					double distanceTo = parentBoundingBox.distanceTo_raw(center.x, center.y, center.z);
					
					double thresholdDistance = 0.1;
					
	                
					// Unhooked children farther than 0.1 from the parent's box are skipped and do
					// not move.
					if(distanceTo>thresholdDistance)
						continue;
					
					
					if(kinematicHookObjectTimed.getSpecialBehaviourStatus())	// on peut ensuite décider de le retirer
					{
						String msg="Voulez-vous accrocher l'objet?";
						// Modal prompt; while the answer is no the status stays set, so it can
						// appear again on the next slider event.
						int result = JOptionPane.showConfirmDialog(this,msg,"Accrochage d'un élément",JOptionPane.YES_NO_OPTION);
					
				
						if(result==JOptionPane.YES_OPTION)
							kinematicHookObjectTimed.setSpecialBehaviourStatus(false);
					}
				}
				
			
					
				// Matrix reused for each child, so it is reset first.
				resultMatrix.setIdentity();
				
				Object currentChildProperties = transformableItem.getCurrentProperties();				
				Mat4d childAbsoluteMtx = new Mat4d(RvMy4DHelper.getAbsoluteMtx(currentChildProperties, transformableItem));	
				
				// Parent absolute matrix, then the step, then the inverse parent matrix: the step
				// is re-expressed around the parent's frame.
				resultMatrix.mul(parentAbsoluteMtx);
				resultMatrix.mul(mtxToApply);
				
				Mat4d mtx_inv =  new Mat4d(parentAbsoluteMtx);
				mtx_inv.invert();
				
				if(mtx_inv!=null)
					resultMatrix.mul(mtx_inv);
				
				// Descendants get this matrix before the child's own absolute matrix is folded in
				// below.
				applyMatrixToChildren(childHooked, resultMatrix, parentAbsoluteMtx, bFireEvent);
				
				

				// Child absolute matrix multiplied in last, and the result applied to the child's
				// current properties with event firing as requested.
				resultMatrix.mul(childAbsoluteMtx);
				transformableItem.applyTransform(resultMatrix,currentChildProperties, false, true, bFireEvent, true);	// redessiner forcement				
			}
		}	
	}
}
