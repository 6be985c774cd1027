/*
 * Builds a kinematic, a list of movements of one transformable object, by recording the object's
 * position in the scene step by step. The constructor takes the kinematic to edit or creates a new
 * numbered one. It collects the planning's transformable items into a name map and saves each
 * item's current properties. Choosing an object records its position as a baseline. Each "add
 * movement" click reads the current position, stores the translation and one-axis angle difference
 * from the baseline as a new element, adds a table row and moves the baseline forward. OK hands
 * the kinematic to the planning, and both OK and Cancel pass the saved properties back to every
 * item before hiding the frame.
 */
package planning.IHM.kinematic;

import algo.IRvElement4D;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.site.RvTransformations;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.popup.RvPopupMenu;
import util.geom.RvMatrixTransformation;
import util.orga.RvConfigurationManager;
import util.units.UnitOfTime;

import view.gen.IEventConsumer;

/**
 * The frame is registered with the app state as an IEventConsumer only while it has focus (see the
 * window focus listener); its own MouseListener methods are empty.
 */
public class My4DKinematicSmartEditionPanel extends JFrame implements IEventConsumer, MouseListener
{

	private JPanel contentPane;
	private JTextField durationTextField;
	/**
	 * Shows m_model, one row per movement of the kinematic.
	 */
	private JTable  kinematicListTable;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				
			}
		});
	}

	/**
	 * Supplies the transformable items and the kinematics list and receives the finished
	 * kinematic; the kinematics getters dereference it without a null check.
	 */
	private RvMy4DPlanning m_my4DPlanning = null;
	/**
	 * Columns: id, three translations, angle in degrees, axis, duration text and comment.
	 */
	private DefaultTableModel m_model;
	private My4DynScenario m_scenario;
	/**
	 * Null when no planning is given; resetAnimatedObjectPosition iterates over this list.
	 */
	private ArrayList<IRvElement4D> m_transformableItems;
	public RvMy4DPlanning getMy4DPlanning() 
	{ 
		return m_my4DPlanning;
	}
	
	public void setMy4DPlanning(RvMy4DPlanning my4DPlanning) 
	{
		m_my4DPlanning = my4DPlanning;
	}
	
	/**
	 * Baseline translation and angles (radians, as returned by RvMatrixTransformation.getAngles)
	 * that the next movement is measured from; set when an object is chosen and after each added
	 * movement.
	 */
	private Vectors.Vector3f transLast = new Vectors.Vector3f();
	private double [] anglesLast = new double[3];
	/**
	 * The combo box holds only names, so every lookup of the chosen object goes through this map
	 * from name() to item.
	 */
	private HashMap<String, IRvElement4D> m_transformableItemHashMap = new HashMap < String, IRvElement4D>();
	public HashMap<String, IRvElement4D> getTransformableItemHashMap() 
	{ 
		return m_transformableItemHashMap;
	}
	 /**
	  * Item name to the value getCurrentProperties returned at construction, read back by
	  * resetAnimatedObjectPosition.
	  */
	 private HashMap<String, Object> m_keepItemProperties = new HashMap<String, Object>();  
	 
	 private HashMap<String, My4DynKinematic> m_kinematicHashMap = new HashMap<String, My4DynKinematic>();  
		public HashMap<String, My4DynKinematic> getKinematicHashMap() 
		{ 
			return m_kinematicHashMap;
		}
		
		public ArrayList<My4DynKinematic> getkinematicList() 
		{ 
				return m_my4DPlanning.getKinematics();	
		}
	
	/**
	 * Either the kinematic passed in or a new one built by the constructor; movements are added to
	 * it directly as they are created.
	 */
	My4DynKinematic m_kinematic = null;
	/**
	 * Returns the same list as getkinematicList; the constructor treats a null list as zero
	 * kinematics.
	 */
	public ArrayList<My4DynKinematic> getKinematics() 
	{ 
			return m_my4DPlanning.getKinematics();	
	}
	
	private JTextField commentTextField;
	
	
	/**
	 * Create the frame.
	 */
	@SuppressWarnings("serial")
	public My4DKinematicSmartEditionPanel(RvMy4DPlanning my4DPlanning, My4DynKinematic kinematic) 
	{
		String title = "Créer une cinématique";
		setTitle(title);
		
		m_my4DPlanning = my4DPlanning;
		m_kinematic = kinematic;
		
		String kinematicName = "";
		// A new kinematic is numbered after the existing ones: with 2 kinematics in the planning
		// it is named "cinematique 3" with number 3, and with a null list its number is 1.
		if(m_kinematic == null)
		{
			kinematicName = "cinematique " + (((getKinematics()!=null) ? getKinematics().size() :0) + 1);
			m_kinematic = new My4DynKinematic(my4DPlanning, ((getKinematics()!=null) ? getKinematics().size() :0) + 1, kinematicName);
		}
		

		setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		// Adds this frame to the app state's consumers when the window gains focus and removes it
		// when focus is lost.
		addWindowFocusListener(new WindowFocusListener() {
			  public void windowLostFocus(WindowEvent e) {
				  my4DPlanning.getAppState().removeConsumer(My4DKinematicSmartEditionPanel.this);
			  }
			  public void windowGainedFocus(WindowEvent e) {
			 
					 my4DPlanning.getAppState().pushConsumer(My4DKinematicSmartEditionPanel.this);
			  }
			});
		
		JPanel panel = new JPanel();
		contentPane.add(panel, "cell 0 0,grow");
		panel.setLayout(new MigLayout("", "[][grow]", "[]"));
		
		// Without a planning the list stays null and the object combo box is built empty.
		m_transformableItems = null;
		if(m_my4DPlanning != null)
			 m_transformableItems = m_my4DPlanning.getTransformableItemList();
			
		
		
		JLabel kinematicNameLabel = new JLabel("Nom de la cinématique:");
		panel.add(kinematicNameLabel, "cell 0 0,growx");
		
		JTextField kinematicNameTF = new JTextField();
		kinematicNameTF.setText(m_kinematic.getName());
		kinematicNameTF.setColumns(10);
		panel.add(kinematicNameTF, "cell 1 0,growx");
		
		  String[] transformableItemName=null;
		  if(m_transformableItems != null)
		  {
			  
			  transformableItemName = new String[m_transformableItems.size()];
			  for(int i=0; i<m_transformableItems.size(); i++)
			  {
				  // construction de la liste des elements transformables.
				  IRvElement4D transformableItem = m_transformableItems.get(i);
				  transformableItemName[i] = transformableItem.name();
				  // If two items share a name, the later one replaces the earlier in both maps, so
				  // both combo entries resolve to the same item.
				  m_transformableItemHashMap.put(transformableItem.name(), transformableItem);
				  
				  // keep the original properties in order to restore them when the panel is closed.
				  m_keepItemProperties.put(transformableItem.name(),transformableItem.getCurrentProperties());


			  }
		  }
	  
		  final JComboBox volumeNameComboBox;
		  if(transformableItemName != null && transformableItemName.length > 0)
		  {
			  volumeNameComboBox = new JComboBox(transformableItemName);
		  }
		  else
		  {
			  volumeNameComboBox = new JComboBox();
		  }
		  
		  // Selecting an object takes its current position as the baseline (transLast, anglesLast)
		  // that the next added movement is measured from. The item shown first is selected
		  // again once the listener is added, so its position is read as well.
		  volumeNameComboBox.addActionListener( event -> {
				  
				  String volumeSelected =(String) volumeNameComboBox.getSelectedItem();
				  IRvElement4D transformableItem = m_transformableItemHashMap.get(volumeSelected);
				  
				  Matrices.Mat4f mtx=null;
				  if(transformableItem instanceof RvDEItemGroup)
				  {
					  // For a group the helper fills transLast in place and returns the angles;
					  // for a single item the translation is the last column (m03, m13, m23) of
					  // its local-to-world matrix.
					  anglesLast =getRvDEItemGroupTransformationMatrixInfo (transformableItem,  transLast );
				  }
				  else
				  {
					  mtx = transformableItem.getLocalToWorldTransformationMatrix();
					  transLast.set(mtx.m03, mtx.m13, mtx.m23);
					  anglesLast = RvMatrixTransformation.getAngles(new Matrices.Mat4d(mtx));
				  }
	        
			});
		  

		  // With no items nothing is selected and the listener never runs, so anglesLast keeps its
		  // initial zeros.
		  if(volumeNameComboBox.getItemCount() > 0)
			  volumeNameComboBox.setSelectedIndex(0);
		JLabel volumeLabel = new JLabel("Objet:");
		panel.add(volumeLabel, "cell 0 1,growx");
		panel.add(volumeNameComboBox, "flowx,cell 1 1,growx");
		
		
			
		JButton objectVisualizationButton = new JButton("Localiser");
		// An RvDEItem is located at its closest station and framed in the main 3D view if there is
		// one; a group has its items framed in that view. Any other item type does nothing.
		objectVisualizationButton.addActionListener(  e -> 
		{
			String volumeSelected =(String)volumeNameComboBox.getSelectedItem();
			IRvElement4D transformableItem = m_transformableItemHashMap.get(volumeSelected);
			
			RvConfigurationManager params=new RvConfigurationManager();

			if( transformableItem instanceof RvDEItem)
			{
					// localiser l'item.
					
					m_my4DPlanning.getAppState().locateToBasicClosestStation((RvDEElement) transformableItem);

					  if(m_my4DPlanning.getAppState().getMainPanel3D() != null)
					  {
						  m_my4DPlanning.getAppState().locateItemOn3DView((RvDEItem)transformableItem, m_my4DPlanning.getAppState().getMainPanel3D(),null);
					  }
			}
			else if(transformableItem instanceof RvDEItemGroup)
			{
				  params.setConfigurationItem("GROUP", transformableItem);
				  if(m_my4DPlanning.getAppState().getMainPanel3D() != null)
		    	  {
					  m_my4DPlanning.getAppState().locateGroupItemsOn3DView((RvDEItemGroup) transformableItem,
							  m_my4DPlanning.getAppState().getMainPanel3D());
		    	  }
			}
				  
		        
		});
		panel.add(objectVisualizationButton, "flowx,cell 2 1,growx");
		
		JButton getObjectPositionInfoButton = new JButton("Info Position");
		// Opens a separate window with the chosen object's current position.
		getObjectPositionInfoButton.addActionListener(  e-> 
								getObjectPositionInfo(volumeNameComboBox) );
		
		panel.add(getObjectPositionInfoButton, "flowx,cell 2 1,growx");
		
		
		JLabel axeXYZLabel = new JLabel("Axe XYZ:");
		panel.add(axeXYZLabel, "cell 0 2,growx");
		
		String []axeXYZName = new String[] {"X", "Y", "Z"};
		// Decides which single angle component is recorded with the next movement; the other two
		// are not stored.
		final JComboBox axeXYZComboBox = new JComboBox(axeXYZName);
		panel.add(	axeXYZComboBox	, "cell 1 2,growx");
		
		JLabel durationTextLbl = new JLabel("Durée:");
		panel.add(durationTextLbl, "cell 0 3,growx");
		
		
		
		durationTextField = new JTextField();
		panel.add(durationTextField, "cell 1 3,growx");
		durationTextField.setColumns(10);
		// Starts at "0", so a movement added without editing the duration gets zero duration.
		durationTextField.setText("0");

		// The entered number is read in the unit chosen here and converted to the default unit by
		// UnitOfTime.ConvertToDefault.
		final JComboBox timeComboBox = new JComboBox(UnitOfTime.values());
		panel.add(timeComboBox, "flowx,cell 2 3,growx");
		
		JLabel commentTextLbl = new JLabel("Commentaire:");
		panel.add(commentTextLbl, "cell 0 4");
		commentTextField = new JTextField();
		panel.add(commentTextField, "cell 1 4");
		commentTextField.setColumns(10);
				

		

		JButton btnNewButton = new JButton("Ajouter un déplacement");
		btnNewButton.addActionListener(  e -> {
			// add a movement to the kinematic.
			  
			 int id = m_model.getRowCount();
			 
			 String volumeSelected =(String)volumeNameComboBox.getSelectedItem();
			 IRvElement4D transformableItem = m_transformableItemHashMap.get(volumeSelected);
			 Matrices.Mat4f mtx=null;
			double[] angles = new double[3];
	        Vectors.Vector3f trans = new Vectors.Vector3f();
	 
			// The current position is read the same way as the baseline, so the differences below
			// compare matching values.
			if(transformableItem instanceof RvDEItemGroup)
			{
				 angles =getRvDEItemGroupTransformationMatrixInfo (transformableItem,  trans );
			}
			else
			{		
				   mtx = transformableItem.getLocalToWorldTransformationMatrix();
		       	   trans.set(mtx.m03, mtx.m13, mtx.m23);
		       	   angles = RvMatrixTransformation.getAngles(new Matrices.Mat4d(mtx));
			}
       	   	// Text that is not a number makes parseDouble throw before anything is added; the long
       	   	// cast below drops any fraction left after conversion.
       	   	double durationEntered =  Double.parseDouble(durationTextField.getText());
       	   	
				UnitOfTime timeUnit = (UnitOfTime) timeComboBox.getSelectedItem();
				long duration = (long)UnitOfTime.ConvertToDefault(durationEntered, timeUnit);
				
				String comment = commentTextField.getText();
				
				String axeXYZ = (String) axeXYZComboBox.getSelectedItem();
				float angleValue = 0;
				float angleValueDiff = 0;
				
				// X reads angles[0], Z angles[1] and Y angles[2]; only that component's change
				// since the baseline is stored. Example: baseline 0.2 rad and current 0.5 rad give
				// 0.3 rad.
				if(axeXYZ.equalsIgnoreCase("X"))
				{
					angleValue = (float) angles[0];
					angleValueDiff = (float) (angleValue - anglesLast[0]);
					
				}
				else if(axeXYZ.equalsIgnoreCase("Z"))
				{
					angleValue = (float) angles[1];
					angleValueDiff = (float) (angleValue - anglesLast[1]);
				}
				else if(axeXYZ.equalsIgnoreCase("Y"))
				{
					angleValue= (float) angles[2];
					angleValueDiff = (float) (angleValue - anglesLast[2]);
				}
				
				Vectors.Vector3f diffVect = new Vectors.Vector3f();
				// Translation is likewise a difference: moving from (10,0,0) to (15,2,0) stores
				// (5,2,0).
				diffVect.set(trans.x- transLast.x, trans.y- transLast.y, trans.z- transLast.z);
				 
	       	 My4DynKinematicElement  kinematicElt =new My4DynKinematicElement (
	       			 			id,
	       			 			m_kinematic,
	       			 			diffVect.x, diffVect.y, diffVect.z,
	       	 					angleValueDiff, axeXYZ,  
	       						duration, comment);
	       	// Added to m_kinematic at once, so the kinematic holds the movement before OK or
	       	// Cancel is pressed.
	       	m_kinematic.addKinematicElement( kinematicElt);
	       	
	       	
	       	// The table shows the element's getRelativeLastPosition rather than diffVect itself.
	       	double xMotor =kinematicElt.getRelativeLastPosition().x;
			double yMotor =kinematicElt.getRelativeLastPosition().y;  
			double zMotor =kinematicElt.getRelativeLastPosition().z;  
			
				// The angle column is in degrees: 0.3 rad shows as about 17.19.
				Object[] data = {id, xMotor, yMotor, zMotor,
						angleValueDiff*180/Math.PI, 
						axeXYZ,
                		RvMy4DHelper.getDurationSmartString(duration), 
						comment };
            	
            	m_model.addRow(data);
            	
            	// backup position.
            	transLast.set(trans);
            	anglesLast = angles;
		        
		});
		panel.add(btnNewButton, "cell 0 5,growx");
		

		
		
		JScrollPane scrollPane = new JScrollPane();
		contentPane.add(scrollPane, "cell 0 1,grow");
	
		
		Object[] columnNames = {"N°" , "X_Translation", "Y_Translation", "Z_Translation",  "Valeur Angle", "Angle XYZ", "Durée", "Commentaire"};

	      // No cell is editable, since both branches return false.
	      m_model = new DefaultTableModel(null, columnNames) 
	      {
	            public boolean isCellEditable(int rowIndex, int columnIndex) 
	            {
	                if(  columnIndex !=0) 
	                {
	                		return false;
	                }
	                else
	                {
	                	return false;
	                }
	            }
	        };
		
		
			// Rows for an existing kinematic are filled from its stored elements with their own
			// ids. The stored angle is shown in degrees, as for added rows.
			if(m_kinematic.getKinematicElementList().size()>0)
			{
				for (My4DynKinematicElement elt : m_kinematic.getKinematicElementList())
				{
					My4DynKinematicElement  kinematicElt = elt;
					double xMotor =kinematicElt.getRelativeLastPosition().x;
					double yMotor =kinematicElt.getRelativeLastPosition().y;  
					double zMotor =kinematicElt.getRelativeLastPosition().z; 
					double angleValue = kinematicElt.getAngleValue()*180/Math.PI;
					String angleXYZ = kinematicElt.getRotationAxisType();
					long duration = kinematicElt.getDuration();
					String comment =kinematicElt.getComment();
					
					Object[] data = {kinematicElt.getId(),
									xMotor, yMotor, zMotor, 
									angleValue, 
									angleXYZ,
									RvMy4DHelper.getDurationSmartString(duration),
									comment 
					                
					                };
		            m_model.addRow(data);
            
				}
			}
			
			kinematicListTable = new JTable( m_model)
			{
				private static final long serialVersionUID = 1L;
				  // JTable picks renderers from these classes: Integer for the id, Double for the
				  // three translations and the angle, String for the rest.
				  public Class getColumnClass(int column) {
			            switch (column) {
			            case 0:
			                return Integer.class;
			            case 1:
			                return Double.class;
			            case 2:
			                return Double.class;
			            case 3:
			                return Double.class;
			            case 4:
			                return Double.class;
			            case 5:
			                return String.class;
			            case 6:
			                return String.class;
			            case 7:
			                return String.class;
			            default:
			                return String.class;
			            }
			        }
			};
			scrollPane.setViewportView(kinematicListTable);
			kinematicListTable.addMouseListener( new MouseListener() {
		        @Override
		        public void mouseReleased(MouseEvent e) {
		        }
		        @Override
		        public void mousePressed( MouseEvent e) {
		            
					Points.Point2f mousePosition = new Points.Point2f( e.getX(), e.getY());
					int i = 0;
					i++;
					 
					// A right-click acts on the currently selected cell, not on the cell under the
					// pointer. The column picks which popup or panel is opened: the translations hold
					// numbers, so column 1 opens the menu of the object chosen above and column 2 the
					// view of this kinematic.
					switch ( e.getButton() )
					{
					case ( MouseEvent.BUTTON3 ):
					{
						// With no cell selected both values are -1, so none of the branches below
						// applies.
						int row =  kinematicListTable.getSelectedRow();
						int column =  kinematicListTable.getSelectedColumn();
						 
						// This panel is given no scenario (m_scenario stays null), so the number opens no popup.
						if (column == 0 && m_scenario != null) {
							// The cell value must be an Integer for this cast; the id is turned
							// into a string for the scenario lookup.
							int id = (int ) kinematicListTable.getValueAt(row, column);
							
							My4DynScenarioElement scenarioElement = m_scenario.getScenarioElementById(id+"");
							// Inside this listener, this is the anonymous MouseListener, not the
							// frame, and that is what RvPopupMenu receives.
							RvPopupMenu popupMenu =new RvPopupMenu(scenarioElement, this);
							popupMenu.show(e.getComponent(), (int)mousePosition.x, (int)mousePosition.y);

						}
						else if(column ==1)
						{
							String transformableItemSelected = (String) volumeNameComboBox.getSelectedItem();
							IRvElement4D transformableItem = m_transformableItemHashMap.get(transformableItemSelected);
							
							RvPopupMenu popupMenu =new RvPopupMenu(transformableItem, this);
				        	popupMenu.show(e.getComponent(), (int)mousePosition.x, (int)mousePosition.y);
							
						}
						else if(column == 2)
						{
							My4DynKinematic kinematic = m_kinematic;
							
							// Opens a new visualization window on each click, showing m_kinematic
							// with any movements added but not yet confirmed.
							My4DKinematicVisualizationPanel panel = new My4DKinematicVisualizationPanel(m_my4DPlanning,  kinematic);
							
							panel.setVisible(true);
							
						}
					}
					}
		        }
		        @Override
		        public void mouseExited(MouseEvent e) {
		        }

		        @Override
		        public void mouseEntered(MouseEvent e) {
		        }

		        @Override
		        public void mouseClicked(MouseEvent e) {
		        }

				
		      });
			
			JPanel panel_1 = new JPanel();
			contentPane.add(panel_1, "cell 0 2,alignx right,growy");
			
			JButton okBtn = new JButton("OK");
			okBtn.addActionListener( e-> 
		    {
		    		// The name typed in the field is only applied to the kinematic on OK.
		    		m_kinematic.setName( kinematicNameTF.getText());
		    		m_kinematic.getKinematicDuration();
		    		
		    		// kinematic is the constructor parameter: a kinematic created here is added to
		    		// the planning only when its list is not null, while one passed in is updated.
		    		if(kinematic == null)
	        	  	{
		    			if(getKinematics() != null)
		    				my4DPlanning.addKinematic(m_kinematic);	
	        	  	}
		        	else
		        	{
		        		//replace the old configuration with the new one.
		        		 m_my4DPlanning.updateKinematic(m_kinematic);				
		        	}

		    	 // Items get their saved properties back before hiding, so the moves made while
		    	 // recording do not stay in the scene.
		    	 resetAnimatedObjectPosition();
	        	  	setVisible(false);
		    });
			panel_1.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
			panel_1.add(okBtn, "cell 0 0,growx,aligny top");
			
			JButton cancelBtn = new JButton("ANNULER");
			cancelBtn.addActionListener( e-> 
		    {
		         	    	// Does the same restore and hide as OK, without adding or updating the
		         	    	// kinematic in the planning.
		         	    	resetAnimatedObjectPosition();
		         	    	setVisible(false);
		    });
			panel_1.add(cancelBtn, "cell 1 0,alignx left,aligny top");
		
	}
		/**
		 * The translation comes from the group's own transformation matrix and is written into
		 * trans in place. The angles come from the local-to-world matrix of the group's first
		 * found related item.
		 */
		private double[] getRvDEItemGroupTransformationMatrixInfo(IRvElement4D transformableItem, Vectors.Vector3f trans) 
		{

			 double[] angles = null;

			RvDEItemGroup rvDEItemGroup = (RvDEItemGroup)transformableItem;
			RvDEItem rvDEItem = rvDEItemGroup.getFirstFoundRelatedItem();

			   Matrices.Mat4f transformMatrixChild = rvDEItem.getLocalToWorldTransformationMatrix();

			   Matrices.Mat4f mtx = transformableItem.getTransformationMatrix();
	       	   trans.set(mtx.m03, mtx.m13, mtx.m23);

			   angles = RvMatrixTransformation.getAngles(new Matrices.Mat4d(transformMatrixChild));
			return angles;
		}
	
	
	/**
	 * Shows the chosen object's position in a new window: the translation goes through
	 * RvTransformations.motorToRealVector and castInMillimiters, the angles are turned into
	 * degrees. A single item is read with getTransformationMatrix here, while the add-movement
	 * handler uses the local-to-world matrix.
	 */
	private void getObjectPositionInfo(JComboBox volumeNameComboBox) 
	{
		
		 String volumeSelected = (String) volumeNameComboBox.getSelectedItem();
		IRvElement4D transformableItem = m_transformableItemHashMap.get(volumeSelected);
		
        Points.Point3d pivot = new Points.Point3d();
        transformableItem.getDefaultPivot(pivot);

	
        Matrices.Mat4f mtx = null;
       double[] angles = new double[3];
        Vectors.Vector3f trans = new Vectors.Vector3f();
        
        
        if(transformableItem instanceof RvDEItemGroup)
        {
        	angles=getRvDEItemGroupTransformationMatrixInfo (transformableItem, trans);
		}
        else
        {
        	mtx = transformableItem.getTransformationMatrix();
        	trans.set(mtx.m03, mtx.m13, mtx.m23);
        	
           	   angles = RvMatrixTransformation.getAngles(new Matrices.Mat4d(mtx));
        }
       	 Vectors.Vector3d vTranslationReel = RvTransformations.motorToRealVector(trans.x,trans.y,trans.z);
       	 
       	 JFrame frame = new JFrame("Info Position");
       	 // A new window is built on each click and disposed when closed.
       	 frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
       	frame.getContentPane().setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
       	
       	JPanel objectPositionInfoPanel = new JPanel();
       	objectPositionInfoPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
       	objectPositionInfoPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Info Position", TitledBorder.CENTER, TitledBorder.TOP, null, null));
       	frame.getContentPane().add(objectPositionInfoPanel, "cell 0 0,growx");
       	
       	JLabel xTranslationLabel = new JLabel("Translation (X,Y,Z):");
       	objectPositionInfoPanel.add(xTranslationLabel, "cell 0 0,growx");
       	
       	JTextField xTranslationTF = new JTextField();
       	xTranslationTF.setText(RvMy4DHelper.castInMillimiters(vTranslationReel.x)+"");
       	xTranslationTF.setColumns(10);
       	objectPositionInfoPanel.add(xTranslationTF, "cell 1 0,growx");
       	
       	JTextField yTranslationTF = new JTextField();
       	yTranslationTF.setText(RvMy4DHelper.castInMillimiters(vTranslationReel.y)+"");
       	yTranslationTF.setColumns(10);
       	objectPositionInfoPanel.add(yTranslationTF, "cell 2 0,growx");
       	
       	JTextField zTranslationTF = new JTextField();
       	zTranslationTF.setText(RvMy4DHelper.castInMillimiters(vTranslationReel.z)+"");
       	zTranslationTF.setColumns(10);
       	objectPositionInfoPanel.add(zTranslationTF, "cell 3 0,growx");
       	
       	JLabel xAngleLabel = new JLabel("Angle (X,Y,Z):");
       	objectPositionInfoPanel.add(xAngleLabel, "cell 0 1,growx");
       	
       	JTextField xAngleTF = new JTextField();
       	// angles[0] of π/2 becomes 90 before it is passed to the same helper as the translations.
       	xAngleTF.setText(RvMy4DHelper.castInMillimiters(angles[0]*180/(Math.PI))+"");
       	xAngleTF.setColumns(10);
       	objectPositionInfoPanel.add(xAngleTF, "cell 1 1,growx");
       	
       	JTextField yAngleTF = new JTextField();
       	yAngleTF.setText(RvMy4DHelper.castInMillimiters(angles[1]*180/(Math.PI))+"");
       	yAngleTF.setColumns(10);
       	objectPositionInfoPanel.add(yAngleTF, "cell 2 1,growx");
       	
       	JTextField zAngleTF = new JTextField();
       	zAngleTF.setText(RvMy4DHelper.castInMillimiters(angles[2]*180/(Math.PI))+"");
       	zAngleTF.setColumns(10);
       	objectPositionInfoPanel.add(zAngleTF, "cell 3 1,growx");
       	
       	frame.pack();
       	frame.setVisible(true);
       	 
       	 
	}
	
	/**
	 * For each item, passes an identity matrix and the properties saved in the constructor to
	 * applyTransform.
	 */
	private void resetAnimatedObjectPosition() 
	{
		// Restoring original positions
			for (int i = 0; i < m_transformableItems.size(); i++)
			{
				IRvElement4D transformableItem = m_transformableItems.get(i);
				
				  String[] transformableItemName = null;

				// Restore original part positions variables.
				Object	properties = m_keepItemProperties.get(transformableItem.name());
				Matrices.Mat4d mtx = new Matrices.Mat4d();
				mtx.setIdentity();
				transformableItem.applyTransform(mtx, properties, true, true, true, true);
			}
		
	}
	

	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) 
	{
		switch (e.getKeyCode())
		{

		case KeyEvent.VK_CONTROL:
		{

			return true;
		}

		default:
		{
			return true;
		}
		}
	}

	/**
	 * Table clicks are handled by the anonymous listener added in the constructor, not by these
	 * methods.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}
}
