/*
 * Edits a 3x3 axis matrix as three column vectors, each shown in its own vector editor beside a
 * combo box that sets that axis's precedence. Provider values pass through providerToGUI into the
 * vector editors column by column. An edit to one axis comes back through setValue and setAxis,
 * which rebuilds the rotation under the current precedences, informs the provider and refreshes
 * the other columns. The editor is also the property provider that its own vector editors read
 * from and write to. Precedences live in one static manager, so every instance of this editor
 * shares them.
 */
package properties;

import app.deitem.RvDEItem.ItemProperty;
import app.site.RvTransformations;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import object.misc.RvTrihedronItem;
import object.misc.RvTrihedronItem.TrihedronProperty;

import org.jogamp.vecmath.Tuple3d;

import properties.RvConstraints.Mig;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCartesianSystem.AxisIndex;
import util.geom.RvCartesianSystem.AxisPrecedence;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage.CHANNEL;
import util.logging.Rvlog;

/** Property editor specialised to the features of an axis system.
 */
@SuppressWarnings("serial")
public class RvAxesPropertyEditor extends RvPropertyEditor<Mat3f> implements IRvPropertyProvider {

	/**
	 * Only MATRIX3 descriptors pass the constructor's type check; any other type throws.
	 */
	private final static List<TypeField> acceptedTypes = RvUtil.listOf(
			TypeField.MATRIX3
			);

	/** Main UI component */
	JPanel m_panelMain;
	/** Combo boxes for the precedence of each axis. */
	JComboBox<RvCartesianSystem.AxisPrecedence> [] m_vPrecedents;

	/** Container for the vector editor for each dimension. */
	RvVectorPropertyEditor [] m_vVectors;

	/** Manipulator for defining the axes */
	private ToolAxes m_axisManipulator = null;


	public JPanel getMainPanel() {
		return m_panelMain;
	}

	@Override
	public String contextDependentType() {
		return "Axes Editor";
	}

	/** Shared data for the precedence of the axes that this editor manipulates. */
	private static RvCartesianSystem.PrecedenceManager s_vAxesPrecedence = new RvCartesianSystem.PrecedenceManager();

	/** Construct an axes property editor.
	 */
	protected RvAxesPropertyEditor( AbstractFieldDescriptor desc ) {
		super(desc);
		// The descriptor type is checked before any tool or component exists, so a rejected
		// descriptor leaves no manipulator behind.
		if (!acceptedTypes.contains(desc.getType()))
			throw new IllegalArgumentException("Axes editors can only edit matrix4 values.");
		// The manipulator must exist before createComponent runs, because each vector editor is
		// built with it.
		createTool();
	}

	@Override
	protected JComponent createComponent() {
		m_panelMain = new JPanel();

		// Slot i holds axis i, matching AxisIndex ordinals U=0, V=1, W=2, which setAxisPrecedence
		// relies on when it indexes these arrays.
		m_vVectors = new RvVectorPropertyEditor[3];
		m_vPrecedents = new JComboBox[3];

		String sKey = "PM_RvDEItem.ttc.axis";

		// construct left part of row: name of axis and combo box of axis precedence
		final Mig migSub = new Mig("ins 0, ",
				"[shrink][grow, fill][shrink][shrink][shrink]",
				"[]"
				);
		for (int i = 0; i < 3; ++i) {
			JPanel panelSub = new JPanel();
			panelSub.setLayout(migSub.construct());

			// each axis has its own priority type,
			// around which we create the combo box
			final IProperty propAxis;
			// A trihedron provider gets the CS_AXIS properties; any other provider gets the item
			// AXIS properties. The chosen property drives editability and becomes the vector
			// editor's field.
			if (getProvider() instanceof RvTrihedronItem) {
				propAxis = ( i == 0 ) ? TrihedronProperty.CS_AXISX : ( (i == 1) ? TrihedronProperty.CS_AXISY : TrihedronProperty.CS_AXISZ );
			} else {
				propAxis = ( i == 0 ) ? ItemProperty.AXISX : ( (i == 1) ? ItemProperty.AXISY : ItemProperty.AXISZ );
			}

			m_vPrecedents[i] = new JComboBox<>();
			for (AxisPrecedence axis : AxisPrecedence.values()) {
				m_vPrecedents[i].addItem(axis);
			}
			{
				// A combo is enabled only when the provider reports ENABLED for that axis; any
				// other state leaves it disabled.
				IProperty.EditableState editable = getProvider().isPropertyEditable(propAxis,null);
				m_vPrecedents[i].setEnabled(editable == IProperty.EditableState.ENABLED);
			}
			// The selection is set here, before createComboEvents attaches listeners, so this
			// initial setup never calls setAxisPrecedence.
			m_vPrecedents[i].setSelectedItem(s_vAxesPrecedence.getPrecedence(i));
			m_vPrecedents[i].setToolTipText(RvTranslation.getString("RvPointPanel.axesPrecedence.tooltip"));

			// The translation key is the base key plus the axis index, so the X row uses
			// "PM_RvDEItem.ttc.axis0".
			JLabel lbl = new JLabel("<html><b>" + RvTranslation.getString(sKey+i) + "</b></html>");
			lbl.setToolTipText(new RvTranslation(sKey+i).getTooltip().toString());
			// Labels are coloured X red, Y highlighted green and Z blue; any unexpected index
			// falls through to blue.
			switch (i) {
			case 0:	lbl.setForeground(Color.RED);
			break;
			case 1:	lbl.setForeground(RvUtilComponent.highlight(Color.GREEN, CHANNEL.BLUE));
			break;
			default:
			case 2:	lbl.setForeground(Color.BLUE);
			break;
			}
			panelSub.add(lbl);
			panelSub.add(m_vPrecedents[i]);

			m_panelMain.add( panelSub );

			// Passing this editor as the provider routes the vector editor's reads and writes
			// through getValue and setValue below.
			PM_FieldDescriptor desc = new PM_FieldDescriptor( RvTranslation.EMPTY, propAxis, this);
			m_vVectors[i] = new RvVectorPropertyEditor(desc, m_axisManipulator, panelSub);
			m_panelMain.add( m_vVectors[i].getComponent() );
		}

		// Listeners are attached only after all three combos hold their initial selection.
		createComboEvents();

		// construct the main panel
		final Mig mig = new Mig(
				"ins 0, wrap 1",
				"[grow, fill]",
				"[][][]");
		// With "wrap 1", each added component takes its own row: the label-and-combo row, then
		// that axis's vector editor.
		m_panelMain.setLayout(mig.construct());

		return m_panelMain;
	}

	/** Assign the listeners controlling the precedence combo boxes. */
	protected void createComboEvents() {
		// Each combo writes its selection for its own axis with bInformWorld true, so the combo
		// and vector editor of the axis it swapped with are refreshed too.
		m_vPrecedents[0].addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setAxisPrecedence(RvCartesianSystem.AxisIndex.U
						, (AxisPrecedence)m_vPrecedents[0].getSelectedItem(), true );
			} } );
		m_vPrecedents[1].addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setAxisPrecedence(RvCartesianSystem.AxisIndex.V
						, (AxisPrecedence)m_vPrecedents[1].getSelectedItem(), true );
			} } );
		m_vPrecedents[2].addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setAxisPrecedence(RvCartesianSystem.AxisIndex.W
						, (AxisPrecedence)m_vPrecedents[2].getSelectedItem(), true );
			} } );
	}


	@Override
	public JPanel getComponent() {
		return (JPanel) super.getComponent();
	}


	@Override
	protected void updateComponent( PropertyEvent arg ) {
		// After the base update, the typed matrix is pulled again and pushed into the three vector
		// editors.
		super.updateComponent(arg);
		/* default, do as if we knew the type. */
		acceptFromProvider( getTypedValueFromProvider() );
	}

	/** Convert the matrix from its internal representation*/
	@Override
	Mat3f providerToGUI(Mat3f fromProvider) {
		// A missing matrix is logged and yields null, not an exception.
		if (fromProvider == null) {
			Rvlog.logger.error(getClass() + "." + getProperty() + " is not a valid matrix: " + fromProvider);
			return null;
		}

		switch (getType()) {
		case MATRIX3:
			// The provider matrix is converted with RvTransformations.motorToRealMajor before the
			// GUI sees it.
			return RvTransformations.motorToRealMajor(fromProvider, true);

		default:
			Rvlog.logger.error("Can't handle this yet.");
			return fromProvider;
		}
	}

	/** Convert from real coordinates to whatever coordinates the source needs.
	 */
	@Override
	Mat3f GUIToProvider(Mat3f matFromGUI) {

		switch (getType()) {
		case MATRIX3:
			return RvTransformations.motorToRealMajor( matFromGUI, true );
		default:
			Rvlog.logger.error("Can't handle this yet.");
			return matFromGUI;
		}
	}


	@Override
	protected Mat3f getTypedValueFromProvider() {
		// Anything that is not a Mat3f, including null, is reported as null.
		Object fromProvider = getValueDirectFromProvider();
		if (fromProvider instanceof Mat3f) {
			return  (Mat3f)fromProvider;
		} else
			return null;
	}


	@Override
	public void informGUI( Mat3f matFromProvider ) {
		for (int i = 0; i < 3; i++) {
			// Column i goes to vector editor i, which applies its own providerToGUI before
			// display.
			Vector3d v = RvMatrixTransformation.getColumn(i, matFromProvider);
			m_vVectors[i].informGUI( m_vVectors[i].providerToGUI( v ) );
		}
	}


	@Override
	public Mat3f getValueFromGUI() {
		Mat3f mat = new Mat3f();
		for (int i = 0; i < 3; i++) {
			// The matrix is rebuilt column by column from each vector editor's real point
			// coordinates.
			mat.setColumn(i, new Vector3f(m_vVectors[i].getComponent().getRealPointCoordinates()));
		}
		return mat;
	}

	public void createTool ()
	{
		// A second call keeps the existing manipulator.
		if (m_axisManipulator != null)
			return;

		AxisIndex index = AxisIndex.U;
		m_axisManipulator = new ToolAxes( index );
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Both enums are offered because the axes may be item properties or trihedron properties,
		// depending on the provider.
		return Stream.concat( Stream.of( ItemProperty.values() ), Stream.of( TrihedronProperty.values() ));
	}

	@Override
	public Object getValue(IProperty prop) {
		// Each call reads the provider afresh and converts it, so returned columns reflect the
		// current matrix.
		Mat3f mat = getTypedValueFromProvider();
		Mat3f matReal = providerToGUI(mat);

		Vector3f vec = new Vector3f();

		{
			ItemProperty propItem = prop.as(ItemProperty.class);
			if (propItem != null) {
				switch (propItem) {
				case AXISX:								matReal.getColumn(0, vec);  return vec;
				case AXISY:								matReal.getColumn(1, vec);  return vec;
				case AXISZ:								matReal.getColumn(2, vec);  return vec;

				// Precedence queries are answered from the shared static manager, not from the
				// matrix.
				case AXISX_PRECEDENCE: 	return getAxisPrecedence(AxisIndex.U);
				case AXISY_PRECEDENCE: 	return getAxisPrecedence(AxisIndex.V);
				case AXISZ_PRECEDENCE: 	return getAxisPrecedence(AxisIndex.W);

				default:
					break;
				}
			}
		}
		{
			TrihedronProperty propTri = prop.as(TrihedronProperty.class);
			if (propTri != null) {
				switch (propTri) {
				case CS_AXISX:		matReal.getColumn(0, vec);  return vec;
				case CS_AXISY:		matReal.getColumn(1, vec);  return vec;
				case CS_AXISZ:		matReal.getColumn(2, vec);  return vec;

				default:
					break;
				}
			}
		}
		// When no case matches, the error is logged and the unfilled vector is returned.
		Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
		return vec;
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {

		{
			ItemProperty propPoint = prop.as(ItemProperty.class);
			if (propPoint != null) {
				// The raw provider matrix is read once and then used by the axis and rotation
				// cases.
				Mat3f matFromItem = (Mat3f)getValueDirectFromProvider();

				switch (propPoint) {
				case AXISX:
				case AXISY:
				case AXISZ:
				{
					// An item-axis value that is not a Tuple3d is only warned about, and the
					// method still returns true.
					if (newValue instanceof Tuple3d) {
						AxisIndex eAxis =  (prop == ItemProperty.AXISX) ? AxisIndex.U :
							(prop == ItemProperty.AXISY) ? AxisIndex.V : AxisIndex.W;
						setAxis(eAxis, newValue, propPoint, matFromItem);
					} else
						Rvlog.logger.warn(MessageFormat.format("axes wants a Tuple3d, was given {0}", prop.getClass().getSimpleName()));
				}	return true;

				case AXISX_PRECEDENCE:
					// The new value is cast to AxisPrecedence, so a value of any other type throws
					// ClassCastException.
					setAxisPrecedence(AxisIndex.U, (AxisPrecedence)newValue, bInformWorld);
					return true;
				case AXISY_PRECEDENCE:
					setAxisPrecedence(AxisIndex.V, (AxisPrecedence)newValue, bInformWorld);
					return true;
				case AXISZ_PRECEDENCE:
					setAxisPrecedence(AxisIndex.W, (AxisPrecedence)newValue, bInformWorld);
					return true;

				// For ROTATION the provider's columns are handed straight to the vector editors,
				// each of which converts them itself.
				case ROTATION:
					// somebody modified the matrix directly: update the GUI.
					for(int i=0; i<3; i++)
						m_vVectors[i].acceptFromProvider(RvMatrixTransformation.getColumn(i, matFromItem));
					return true;

				default:
					Rvlog.logger.warn(MessageFormat.format("unknown axes property : {0}", prop));
					return false;
				}
			}
		}

		{
			TrihedronProperty propTri = prop.as(TrihedronProperty.class);
			if (propTri != null) {
				Mat3f matFromItem = (Mat3f)getValueDirectFromProvider();

				switch (propTri) {
				case CS_AXISX:
				case CS_AXISY:
				case CS_AXISZ:
				{
					if (newValue instanceof Tuple3d) {
						AxisIndex eAxis =  (prop == TrihedronProperty.CS_AXISX) ? AxisIndex.U :
							(prop == TrihedronProperty.CS_AXISY) ? AxisIndex.V : AxisIndex.W;
						setAxis(eAxis, newValue, propTri, matFromItem);
					} else {
						Rvlog.logger.warn(MessageFormat.format("axes wants a Tuple3d, was given {0}", prop.getClass().getSimpleName()));
						// Unlike the item branch, a trihedron axis given a non-Tuple3d value
						// reports false.
						return false;
					}
				}	return true;

				default:
					break;
				}
				// Trihedron properties other than the three axes are ignored, yet still report
				// true.
				return true;
			}
		}

		Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
		return false;
	}

	/**
	 * The item matrix is converted to real-major form and embedded in a 4x4 matrix for
	 * RvCartesianSystem.setAxis. That call places the new vector under the shared precedences and
	 * may adjust the other axes. The result is copied back and sent to the provider.
	 */
	private void setAxis(AxisIndex iAxis, Object newValue, IProperty propPoint,  Mat3f matFromItem) {
		Mat4f mat4 = new Mat4f();
		Mat3f matMajor = providerToGUI(matFromItem);
		RvMatrixTransformation.copyRotation(mat4, matMajor);
		/* never mind the field name, we just need *a* vector for setAxis */
		Vector3f vNew = new Vector3f((Tuple3d) newValue);
		RvCartesianSystem.setAxis(vNew, iAxis, s_vAxesPrecedence.getPrecedences(), mat4);
		RvMatrixTransformation.copyRotation(matMajor, mat4);
		informProvider( matMajor );
		// The edited column is skipped so its own editor is not overwritten. Only ItemProperty
		// constants are compared, so a trihedron edit refreshes all three columns.
		if (propPoint != ItemProperty.AXISX) m_vVectors[0].acceptFromProvider(RvMatrixTransformation.getColumn(0, matMajor));
		if (propPoint != ItemProperty.AXISY) m_vVectors[1].acceptFromProvider(RvMatrixTransformation.getColumn(1, matMajor));
		if (propPoint != ItemProperty.AXISZ) m_vVectors[2].acceptFromProvider(RvMatrixTransformation.getColumn(2, matMajor));
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {

		// lookup the type of property that was clicked
		AxisIndex eAxis = RvUtilGeom.whichAxis(prop);

		// first, ask the provider for its opinion.
		IProperty.EditableState editProv = getProvider().isPropertyEditable(prop, context);
		// A provider that does not report ENABLED overrides everything below.
		if (editProv != IProperty.EditableState.ENABLED) {
			return editProv;
		}

		// if not an axes property, it's not disabled
		if (eAxis == null)
			return IProperty.EditableState.ENABLED;

		// disable tertiary axes from editing.
		return ( getAxisPrecedence(eAxis) == AxisPrecedence.TERTIARY ) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED;
	}


	/**
	 * Axes are looked up by AxisIndex in the shared static manager, so the answer is the same for
	 * every editor instance.
	 */
	public AxisPrecedence getAxisPrecedence(RvCartesianSystem.AxisIndex iAxis) {
		return s_vAxesPrecedence.getPrecedence(iAxis);
	}

	/**
	 * The manager returns the index of the axis whose precedence it swapped to keep the set
	 * consistent. That index and iAxis are the only rows refreshed below.
	 */
	private void setAxisPrecedence(AxisIndex iAxis, AxisPrecedence newValue, boolean bInformWorld) {
		// assign the precedence. we swapped iOld to match, if needed.
		int iOld = s_vAxesPrecedence.setAxisPrecedence(iAxis, newValue);

		// Without bInformWorld, only the shared precedence changes; combos and vector editors keep
		// their old display.
		if (!bInformWorld) return;

		// refresh both elements.
		m_vPrecedents[iOld].setSelectedIndex(s_vAxesPrecedence.getPrecedence(iOld).ordinal());
		m_vPrecedents[iAxis.ordinal()].setSelectedIndex(newValue.ordinal());
		// Refreshing both vector editors re-queries isPropertyEditable, so an axis that became
		// TERTIARY is disabled and the other re-enabled.
		m_vVectors[iOld].updateComponent(null);
		m_vVectors[iAxis.ordinal()].updateComponent(null);
	}

}
