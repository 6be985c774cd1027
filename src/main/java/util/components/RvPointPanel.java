/*
 * Shows a 2D or 3D tuple (a position, direction, angle triple or pixel pair) as one measurement
 * editor per coordinate and keeps the value in a single three-component internal point. Edits
 * arrive through setValue, which writes a coordinate, raises a property change through the
 * ObservableProperties delegate and notifies the registered Point3d consumers unless events are
 * held. A pick button can start an interactive pick mode: the current value is saved, the panel
 * registers for picking notifications and for key and mouse events, and hover or click results are
 * converted to real coordinates and written back. Enter keeps the picked value, Escape restores
 * the saved one, and a click commits it.
 */
package util.components;

import app.appstate.ISelectable;
import app.appstate.RvAppState;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.SneakyThrows;

import object.misc.RvPovItem;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.PM_MeasurementDescriptor;
import properties.RvConstraints;
import properties.RvMeasurementPropertyEditor;
import properties.RvPointPropertyEditor;
import properties.TypeField;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Point2;
import tuples.Points.Point3d;
import tuples.Tuple3;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvCoordinateSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;
import util.picking.RvPickPointInfo;
import util.sequential.RvPositionSelector;
import util.sequential.RvSequentialSelector.SequenceResult;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.Unitless;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

import static util.logging.Rvlog.logger;

/**
 * A component to visualize and edit a tuple point, 2D or 3D coordinates
 */
public class RvPointPanel extends JPanel implements ChangeListener, IRvPropertyProvider, IEventConsumer
{
	/**
	 * Each constant pairs a tuple or per-coordinate property with its field type; only the two
	 * pixel constants also carry a unit, the others pass null.
	 */
	private static final long serialVersionUID = 1L;


	/** the properties handled by this panel */
	public enum TupleProperty implements IProperty
	{
		POINT3(TypeField.POSITION3),
		ANGLE3(TypeField.ANGLE3),
		DIR3(TypeField.DIRECTION3),
		LITERAL3(TypeField.TUPLE3_LITERAL),

		X(TypeField.LENGTH),
		Y(TypeField.LENGTH),
		Z(TypeField.LENGTH),

		DIRX(TypeField.SCALE),
		DIRY(TypeField.SCALE),
		DIRZ(TypeField.SCALE),

		THETA(TypeField.ANGLE),
		PHI(TypeField.ANGLE),
		PSI(TypeField.ANGLE),

		PIXELX(TypeField.INTEGER, Unitless.INTEGER),
		PIXELY(TypeField.INTEGER, Unitless.INTEGER);

		private final TypeField m_typeField;
		private final IRvUnit m_unit;

		TupleProperty(TypeField typeField)
		{ this(typeField, null); }

		TupleProperty(TypeField typeField, IRvUnit unit)
		{
			m_typeField = typeField;
			m_unit = unit;
		}

		@Override
		public TypeField getTypeField()
		{ return m_typeField; }

		IRvUnit getUnit()
		{ return m_unit; }
	}

	private final Font normalFont = new Font("Tahoma", Font.PLAIN, 11);
	protected JPanel m_panelParent = null;
	protected final byte m_iDims;

	/**
	 * Sized for the largest case of three coordinates; only the first m_iDims slots are filled by
	 * createTupleFields.
	 */
	RvMeasurementPropertyEditor[] m_vEditors = new RvMeasurementPropertyEditor[3];
	//this point always have 3 elements
	protected final Point3d m_internalPoint;

	protected AbstractButton m_btnPickPoint;
	/**
	 * Snapshot taken when picking starts; a non-null value is what isPicking tests, and
	 * restoreValue writes it back on abort.
	 */
	protected Tuple3d m_valueBeforePick;
	/**
	 * Method reference kept in a final field so the same Observer instance can be passed to both
	 * observePicking and stopObservingPicking.
	 */
	protected final Observer m_pickingObserver = this::onPickedPointCloud;
	/**
	 * Copy-on-write list, so listeners may be added or removed while stateChanged is iterating and
	 * notifying them.
	 */
	protected final List<Consumer<Point3d>> m_pointConsumers = new CopyOnWriteArrayList<>();
	public boolean m_bShowLabels = true;
	/**
	 * Starts held, so no consumer is notified until the first setRealPointCoordinates call in init
	 * releases it; setters raise it while they write several coordinates.
	 */
	protected AtomicBoolean m_holdEvents = new AtomicBoolean(true);
	/**
	 * Holds the per-property observers that dispatchPropertyChange notifies with the old value.
	 */
	protected final ObservableProperties m_observableProperties = new ObservableProperties();

	protected RvConstraints m_constraints;
	protected EditableState m_editable = EditableState.ENABLED;
	protected final TypeField m_typeField;

	/**
	 * Kept so the orange picking border can show the same title text as the normal titled border.
	 */
	protected RvTranslation m_title;

	private RvSelectionListener m_listenerItemSel = null;
	/**
	 * Selection remembered when picking starts.
	 */
	private ISelectable m_selected = null;

	/**
	 * Optional hooks run at the beginning of startPicking and of stopPicking; each setter replaces
	 * the previous hook.
	 */
	@Nullable
	private Runnable m_runStartPicking;
	@Nullable
	private Runnable m_runEndPicking;


	public RvPointPanel setParent(JPanel panelParent)
	{
		this.m_panelParent = panelParent;
		return this;
	}


	public boolean isPicking()
	{
		if(m_valueBeforePick != null)
			return true;
		return false;
	}

	public TypeField getTypeField()
	{ return m_typeField; }

	/**
	 * @return the {@link TypeField#getDimension() dimension} of the {@link #getTypeField() type} of this panel
	 */
	public DimensionUniverse getTypeUnit()
	{ return m_typeField.getDimension(); }

	public EditableState getEditable()
	{ return m_editable; }

	public boolean isSeqSelActive()
	{ return false; }

	public void setEditable(EditableState m_Editable)
	{ this.m_editable = m_Editable; }

	@Override
	public String contextDependentType()
	{ return "Point Panel"; }

	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context)
	{ return m_editable; }

	/**
	 * Derives the number of shown coordinates from the field type: 2 if it accepts Tuple2d, 3 if
	 * it accepts Tuple3d, otherwise 1. Fields must be set before init because layout and editor
	 * creation read m_iDims, m_typeField and m_editable.
	 */
	public RvPointPanel(RvTranslation title, boolean bShowLabels, TypeField typeField, EditableState gamsEditable, JPanel pnlParent)
	{
		m_bShowLabels = bShowLabels;
		// default to 0,0,0
		m_internalPoint = new Point3d();

		this.m_editable = gamsEditable;

		m_typeField = typeField;

		if(typeField.acceptsClass(Tuple2d.class))
			m_iDims = 2;

		else if(typeField.acceptsClass(Tuple3d.class))
			m_iDims = 3;

		else
			m_iDims = 1;

		m_panelParent = pnlParent;
		m_title = title;
		setTitle(m_title.toString());

		init();
	}

	/**
	 * Layout must be built before components are added, since createTupleFields places editors
	 * into numbered grid cells.
	 */
	public void init()
	{
		createMigLayout();

		addAllComponents();

		// Seeds a fixed non-zero point; since setRealPointCoordinates clears m_holdEvents at the
		// end, this also releases events for later edits.
		setRealPointCoordinates(new Point3d(500480.123, 600879.345, 7000.678));
	}

	protected void createMigLayout()
	{
		// Every coordinate column may grow up to an equal share of the width, e.g. three
		// dimensions give "[40px:60px:33%, grow,fill]" repeated three times; the doubled percent
		// sign is a literal percent in String.format.
		final String sCol = String.format("[40px:60px:%d%%, grow,fill]", 100 / m_iDims);
		StringBuilder sCols = new StringBuilder();
		for (int d = 0; d < m_iDims; ++d)
		{
			sCols.append(sCol);
		}
		// any button on the right
		if (hasPickButton())
		{
			sCols.append("[shrink]");
		}
		// One extra shrinking column is appended when a pick button will be added, so the button
		// sits right of the editors.
		m_constraints = new RvConstraints.Mig("ins 0, flowx, alignx center", sCols.toString(), "[]");
		setLayout(m_constraints.construct());
	}


	/**
	 * The editor's descriptor points back to this panel as its property provider, so edits flow
	 * into setValue and reads come from getValue.
	 */
	protected RvMeasurementPropertyEditor createOneEditBox(TypeField typeField, RvConstraints mig, TupleProperty prop)
	{
		PM_MeasurementDescriptor desc = new PM_MeasurementDescriptor(createHeaderString(typeField, prop), prop, this, mig);
		return new RvMeasurementPropertyEditor(desc);
	}

	protected void createTupleFields(TupleProperty[] arrTypes)
	{
		// Each editor gets a small label column and a growing field column.
		RvConstraints migLabelField = new RvConstraints.Mig()
				.gen("insets 0, flowx")
				.horiz("[shrink,5px:10px:10px][15px::, grow, fill]")
				.child("alignx right, aligny center");

		// Editor i goes into grid cell i of row 0 and edits property arrTypes[i]; a two-entry
		// array such as the pixel pair therefore needs m_iDims of 2 or less.
		for (int i = 0; i < m_iDims; ++i)
		{
			m_vEditors[i] = createOneEditBox(m_typeField, migLabelField, arrTypes[i]);
			RvMeasurementPropertyEditor ed = m_vEditors[i];
			ed.setShowLabel(m_bShowLabels);
			ed.setFont(normalFont);
			add(ed.getComponent(), "cell " + i + " 0");
		}
	}


	/**
	 * Builds a translation key "RvPointPanel.<prefix>.<property>". For example, a
	 * DISPLACEMENT3_LITERAL field whose dimension is LENGTH gives "length", then "lengthliteral",
	 * then "deltalengthliteral", so X yields "RvPointPanel.deltalengthliteral.x".
	 */
	private static RvTranslation createHeaderString(TypeField typeField, IProperty prop)
	{
		String unitPrefix;
		switch (typeField.getDimension())
		{
		case NONE:
			if (typeField == TypeField.TUPLE2_LITERAL)
				unitPrefix = "pixel";
			else
				unitPrefix = "dir";
			break;
		case ANGLE:
			unitPrefix = "angle";
			break;
		case LENGTH:
			unitPrefix = "length";
			if (typeField == TypeField.DISPLACEMENT3_LITERAL || typeField == TypeField.DISPLACEMENT2_LITERAL)
				unitPrefix += "literal";
			break;
		default:
			unitPrefix = "none";
		}
		// Listed displacement and direction types get a "delta" prefix on top of the
		// dimension-based prefix.
		if (typeField == TypeField.DISPLACEMENT3
		  || typeField == TypeField.DISPLACEMENT3_INVARIANT
		  || typeField == TypeField.DIRECTION3
		  || typeField == TypeField.DIRECTION3_INVARIANT
		  || typeField == TypeField.DISPLACEMENT3_LITERAL)
			unitPrefix = "delta" + unitPrefix;

		String[] header = { "RvPointPanel", unitPrefix, prop.toString().toLowerCase() };
		return new RvTranslation(String.join(".", header));
	}

	/**
	 * Adds all components onto the panel with respect to the specified type
	 */
	public void addAllComponents()
	{
		// Chooses the per-coordinate properties from the dimension: angles use THETA/PHI/PSI,
		// lengths X/Y/Z, dimensionless uses the pixel pair for TUPLE2_LITERAL and DIRX/DIRY/DIRZ
		// otherwise; any other dimension throws.
		DimensionUniverse typeUnit = getTypeUnit();
		TupleProperty[] arrTypes = null;

		if (typeUnit == DimensionUniverse.ANGLE)
		{
			TupleProperty[] propsAngle = {TupleProperty.THETA, TupleProperty.PHI, TupleProperty.PSI};
			arrTypes = propsAngle;
		}
		else if (typeUnit == DimensionUniverse.LENGTH)
		{
			TupleProperty[] propsPos = {TupleProperty.X, TupleProperty.Y, TupleProperty.Z};
			arrTypes = propsPos;
		}
		else if (typeUnit == DimensionUniverse.NONE)
		{
			if (getTypeField() == TypeField.TUPLE2_LITERAL)
			{
				TupleProperty[] propsPos = {TupleProperty.PIXELX, TupleProperty.PIXELY};
				arrTypes = propsPos;
			}
			else
			{
				TupleProperty[] propsPos = {TupleProperty.DIRX, TupleProperty.DIRY, TupleProperty.DIRZ};
				arrTypes = propsPos;
			}
		}
		else
			throw new IllegalArgumentException("unhandled type of point : " + typeUnit);


		// Order matters: editors fill the first columns, addModifiers appends the pick button
		// after them, and refreshEditable then applies the enabled state to everything added.
		createTupleFields(arrTypes);

		addModifiers();

		refreshEditable();
	}

	/**
	 * Only ENABLED counts as enabled; any other state disables the panel's children and the pick
	 * button.
	 */
	public void refreshEditable()
	{
		boolean bEnabled = (m_editable == EditableState.ENABLED);
		RvUtilComponent.setEnabledPropagate(this, bEnabled);
		if (m_btnPickPoint != null)
			m_btnPickPoint.setEnabled(bEnabled);
	}

	/**
	 * Consumers receive a copy of the point from getRealPointCoordinates each time stateChanged
	 * runs with events released.
	 */
	public boolean addListener(Consumer<Point3d> c)
	{ return m_pointConsumers.add(c); }

	public boolean removeListener(Consumer<Point3d> c)
	{ return m_pointConsumers.remove(c); }

	/**
	 * The event argument is not read, so internal callers pass null to trigger a notification.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		if (m_holdEvents.get())
		{
			return;
		}
		Point3d pt = getRealPointCoordinates();
		for (Consumer<Point3d> c : m_pointConsumers)
		{
			c.accept(pt);
		}
	}

	/**
	 * Read-only panels never get a pick button; otherwise RvPointPropertyEditor decides from the
	 * field type.
	 */
	public boolean hasPickButton()
	{
		if (m_editable == EditableState.READ_ONLY)
			return false;
		if (RvPointPropertyEditor.allowsPicking(m_typeField))
			return true;
		return false;
	}

	/**
	 * The button's action calls startPicking.
	 */
	protected void addModifiers()
	{
		if (!hasPickButton())
			return;

		final String iconPath = "icons/properties/";
		List<String> iconStates = ButtonFeatures.createIconStates("pick.png", "pick_o.png", "pick_b.png");
		Action clickAction = ButtonFeatures.simpleAction(this::startPicking);
		m_btnPickPoint = ButtonFeatures.createButtonIconsOnly(iconStates, iconPath, new RvTranslation("PM_RvDEItem.ttc.pickPointCloud"), 16,
				clickAction);
		add(m_btnPickPoint);
	}

	/**
	 * Sequence of entering pick mode: run the start hook, save the current value (which makes
	 * isPicking true), show an orange border, register for key and mouse events, observe hover and
	 * click picks, and start a sequential selection.
	 */
	@SneakyThrows
	protected void startPicking()
	{
		if (m_runStartPicking != null)
			m_runStartPicking.run();

		// Cloned so later edits to m_internalPoint do not change the saved value.
		m_valueBeforePick = (Tuple3d)m_internalPoint.clone();

		JLabel lblTitle = new JLabel(m_title.toString());
		Border b = BorderFactory.createLineBorder(Color.ORANGE, 1);
		TitleBorderComponent border = new TitleBorderComponent(lblTitle, this, b);
		setBorder(border);

		// Only registers when an application state exists; stopPicking removes the same
		// registration.
		RvAppState.maybeCurrent().ifPresent(as -> as.pushConsumer(this));

		RvSelectionManager manSel = RvSelectionManager.getCurrent();
		manSel.observePicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);
		m_selected = manSel.getMySelectedItem();
		// Does nothing unless a site structure node is currently selected.
		startSeqSel();
	}

	public void startSeqSel()
	{
		RvSelectionManager manSel = RvSelectionManager.getCurrent();
		RvSiteStructureNode nodeSS = manSel.selectedSiteStructureNode();
		// The node is captured so the selection can be put back to it after the sequence ends.
		if (nodeSS != null)
		{
			RvPositionSelector selector = new RvPositionSelector();
			// The callback reports SUCCESS in every case; it writes the selector's common point
			// only while still picking and only when items were selected.
			Function<Object, SequenceResult> callback = resultSelection -> {
				if (!isPicking())
					return SequenceResult.SUCCESS;
				if (!RvUtil.isNullOrEmpty(selector.getSelectedItems()))
				{
					RvPickPointInfo pMotorCommon = selector.getPointMotorCommon();
					if (pMotorCommon != null)
					{
						// should we only allow doing this when TypeField = POSITION ?
						onClickedPointCloud(pMotorCommon);
					}
				}
				// Deferred to the Swing event thread, after the callback has returned, to clear
				// the selection and reselect the captured node.
				SwingUtilities.invokeLater(() ->
				{
					manSel.deselectAll();
					manSel.setSelectedSiteStructureNode(nodeSS);
				});
				return SequenceResult.SUCCESS;
			};
			manSel.startSequence(selector, null, callback);
		}
	}

	protected void stopPicking()
	{
		stopPicking(false);
	}


	/**
	 * Reverses startPicking's registrations; the saved value is left as it is, so callers that
	 * must end the picking state clear or restore it themselves.
	 */
	protected void stopPicking(boolean bVerbose)
	{
		if (m_runEndPicking != null)
			m_runEndPicking.run();

		// Removes the orange picking border and any titled border with it.
		setBorder(null);

		RvSelectionManager.getCurrent().stopObservingPicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);

		RvAppState.maybeCurrent().ifPresent(as -> as.removeConsumer(this));
	}

	/**
	 * Observer adapter; data other than RvPickPointInfo is ignored.
	 */
	protected void onPickedPointCloud(Observable source, Object data)
	{
		if (data instanceof RvPickPointInfo)
			onPickedPointCloud((RvPickPointInfo)data);
	}

	/**
	 * Called by RvSelectionManager while picking is observed,
	 * either hover or click
	 * @return <code>false</code> only if no pick info was given
	 */
	protected boolean onPickedPointCloud(RvPickPointInfo pickMotorCommon)
	{
		// Clicks go to onClickedPointCloud; hovers first try the pixel case and, if not handled,
		// preview the hovered record's position.
		if (pickMotorCommon == null)
			return false;
		if (pickMotorCommon.type == RvPickPointInfo.PickTypes.MOUSE_CLICK)
		{
			onClickedPointCloud(pickMotorCommon);
		}
		else if (pickMotorCommon.type == RvPickPointInfo.PickTypes.MOUSE_HOVER)
		{
			boolean b2D = hoverPixel(pickMotorCommon);
			if (!b2D)
			{
				onHoverPointCloud(pickMotorCommon.getRecord());
			}
		}

		return true;
	}

	/**
	 * @return <code>true</code> iff handled pixel
	 */
	public boolean hoverPixel(RvPickPointInfo pickMotorCommon)
	{
		// Returns true for any pixel-select info on a TUPLE2_LITERAL panel, even when the user
		// data is not a Point2 and nothing is written; the pixel coordinates become x and y with z
		// set to 0.
		if (m_typeField == TypeField.TUPLE2_LITERAL
		 && pickMotorCommon.getUserDataType() == RvPickPointInfo.UserDataType.PIXEL_SELECT)
		{
			Object data = pickMotorCommon.getUserData();
			if (data instanceof Point2)
			{
				Point2 pt = (Point2) data;
				Point3d newRealValue = new Point3d(pt.xd(), pt.yd(), 0.);
				setValue(TupleProperty.POINT3, newRealValue, true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Called when a point has been picked
	 *
	 * @param infoMotorCommon point to choose
	 */
	protected void onClickedPointCloud(RvPickPointInfo infoMotorCommon)
	{
		// The point comes from the pixel data for a TUPLE2_LITERAL pixel pick, otherwise from the
		// picked record converted to real coordinates; a missing pixel or record ends the call
		// without changes.
		if (infoMotorCommon == null)
			return;
		boolean b2D = m_typeField == TypeField.TUPLE2_LITERAL
		  && infoMotorCommon.getUserDataType() == RvPickPointInfo.UserDataType.PIXEL_SELECT;
		final Point3d ptReal;
		if (b2D)
		{
			Object data = infoMotorCommon.getUserData();
			if (!(data instanceof Point2))
				return;
			Point2 ptPixel = (Point2) data;
			ptReal = new Point3d(ptPixel.xd(), ptPixel.yd(), 0.);
		}
		else
		{
			if (infoMotorCommon.getRecord() == null)
				return;
			final Point3d ptMotor = infoMotorCommon.getRecord().getCoordsD();
			ptReal = toCurrentReal(ptMotor);
		}

		// The value is written only when the field type allows picking.
		if (RvPointPropertyEditor.allowsPicking(m_typeField))
		{
			setValue(TupleProperty.POINT3, ptReal, true);
		}
		else
		{
			logger.debug("Need to do something here?");
		}

		// Only a real click ends pick mode and sends a COMMIT change; isSeqSelActive is false
		// here, so stopPicking always runs in this branch.
		if (infoMotorCommon.type == RvPickPointInfo.PickTypes.MOUSE_CLICK)
		{
			if (!isSeqSelActive())
				stopPicking();
			dispatchPropertyChange(IRvPropertyProvider.COMMIT, true);
		}
		// The selection manager is told of the pick as a click whatever the info's own type.
		RvSelectionManager.getCurrent().pickedCloudRecord(null, infoMotorCommon, RvPickPointInfo.PickTypes.MOUSE_CLICK);
	}

	/**
	 * Wraps a bare common-system point into pick info so it follows the same path as observed
	 * picks.
	 */
	protected void onClickedPointCloud(Point3d ptMotorCommon)
	{
		onClickedPointCloud(new RvPickPointInfo(new SimpleCoord3D(ptMotorCommon)));
	}

	/**
	 * Hover previews write the converted point but neither stop picking nor commit.
	 */
	protected void onHoverPointCloud(@Nullable IRvSpatialIndexingRecord recMotorCommon)
	{
		if (recMotorCommon != null)
			setValue(TupleProperty.POINT3, toCurrentReal(recMotorCommon.getCoordsD()), true);
	}

	/**
	 * Invariant types go through RvTransformations.motorToReal alone and return the given point
	 * object; other types pass through the current coordinate system first.
	 */
	protected Point3d toCurrentReal(final Point3d pt)
	{
		if(isInvariant())
			RvTransformations.motorToReal(pt);
		else
			return motorCommonToRealSystemCurrent(pt);
		return pt;
	}
	/**
	 * @return whether points are converted without the current coordinate system
	 * (otherwise {@link #motorCommonToRealSystemCurrent(Point3d)})
	 */
	public boolean isInvariant()
	{
		// The invariant types, plus the pixel tuple, skip the current coordinate system.
		switch (m_typeField)
		{
		case POSITION3_INVARIANT: // length unit, invariant
		case DISPLACEMENT3_INVARIANT: // length unit, invariant
		case DIRECTION3_INVARIANT: // no unit, invariant
		case ANGLE3_INVARIANT: // angle unit, invariant
		case TUPLE2_LITERAL:
			return true;
		default: return false;
		}
	}

	private Point3d motorCommonToRealSystemCurrent(final Point3d pt)
	{
		// Works on a copy of the current coordinate system; when it has no common-to-inner matrix
		// the point goes to the motor-to-real step unchanged.
		RvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		Mat4d matCommonToCurSystem = cs.getCommonToInner();
		if (matCommonToCurSystem != null)
			matCommonToCurSystem.transform(pt);
		return RvTransformations.motorToReal(pt);
	}

	@Override
	public boolean consumeKeyEvent(final KeyEvent e)
	{
		switch (e.getKeyCode())
		{
		// Enter clears the saved value first so pick mode ends keeping the current point.
		case KeyEvent.VK_ENTER:
			m_valueBeforePick = null;
			stopPicking();
			return true;

		// Escape restores the saved value and aborts the selection sequence.
		case KeyEvent.VK_ESCAPE:
			abortPicking(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean consumeMouseEvent(final RvPanelMouseEvent e)
	{
		// Events consumed by another consumer are left alone.
		if (e.isConsumed())
			return false;
		// Releases are swallowed while picking so only the following click is acted on.
		if (e.eventType == RvPanelMouseEvent.Type.MOUSE_RELEASED && isPicking())
		{
			return e.consume();
		}
		if (e.eventType == RvPanelMouseEvent.Type.MOUSE_CLICKED && isPicking())
		{
			Point3d ptMotorCommon;
			// A highlighted item wins: its center is converted from its project's data system to
			// the common system; otherwise the point picked when the mouse was pressed is used.
			RvPovItem povItem = e.state.highlightedPovItem;
			if (povItem != null)
			{
				Point3d ptMotorData = povItem.getCenter().toPoint3d();
				ptMotorCommon = povItem.getRelatedProject().getCopyDataToCommon(ptMotorData, false);
			}
			else
			{
				RvPickPointInfo pick = e.state.getPickingSituationWhenMouseWasPressed();
				ptMotorCommon = pick.getPoint();
			}
			onClickedPointCloud(ptMotorCommon);
			return e.consume(); // click promotes so we do not get the click twice
		}

		return false;
	}

	/**
	 * Restore comes first so the listeners see the old value before picking is torn down.
	 */
	protected void abortPicking(boolean bVerbose)
	{
		restoreValue();
		// here to have the selection update and show the previous selection
		stopPicking(bVerbose);
		RvSelectionManager.getCurrent().abortSequence(true);
	}

	protected void restoreValue()
	{
		// With no saved value, setValue receives null, logs a warning and leaves the point
		// unchanged; the saved value is cleared either way, ending the picking state.
		setValue(TupleProperty.POINT3, m_valueBeforePick, true);
		m_valueBeforePick = null;
	}

	/**
	 * A null or empty title removes the border entirely.
	 */
	public void setTitle(String title)
	{
		if (RvUtil.isNullOrEmpty(title))
			setBorder(null);
		else
			setBorder(BorderFactory.createTitledBorder(null, title, TitledBorder.LEADING, TitledBorder.TOP, null, null));

		revalidate();
	}

	/**
	 * Tuple properties return a copy of the whole internal point; coordinate properties read x, y
	 * or z and convert them with RvUtilUnits.motorToUser; any other property logs a warning and
	 * returns a unitless zero.
	 */
	@Override
	@SneakyThrows
	public Object getValue(IProperty property)
	{
		TupleProperty propTuple = property.as(TupleProperty.class);
		final double val;

		switch (propTuple)
		{
		case POINT3:
			return m_internalPoint.clone();
		case THETA:
		case DIRX:
		case X: val = m_internalPoint.x; break;
		case PHI:
		case DIRY:
		case Y: val = m_internalPoint.y; break;
		case PSI:
		case DIRZ:
		case Z: val = m_internalPoint.z; break;
		case ANGLE3:
			return m_internalPoint.clone();
		case DIR3:
			return m_internalPoint.clone();
		case PIXELX: val = m_internalPoint.x; break;
		case PIXELY: val = m_internalPoint.y; break;
		default:
			logger.warn("getValue of unknown property: " + property);
			return new RvMeasurement<IRvUnit>(Unitless.SCALAR, 0);
		}
		return RvUtilUnits.motorToUser(propTuple, val);
	}

	/** @param newRealValue : a {@link Tuple3} for the tuple properties, otherwise a {@link RvMeasurement} with the right dimension unit (see {@link #getTypeUnit()}) or a {@linkplain Number} */
	@Override
	public boolean setValue(IProperty prop, Object newRealValue, boolean bFireEvent)
	{
		// Properties of another type are rejected with false before the switch.
		TupleProperty propPoint = prop.as(TupleProperty.class);
		if(propPoint == null)
		{
			logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}
		switch (propPoint)
		{
		case POINT3:
		case ANGLE3:
		case DIR3:
			// A whole tuple is written through setRealPointCoordinates with events held; the
			// previous value is read first so the change dispatch can carry it.
			if (newRealValue instanceof Tuple3)
			{
				Tuple3 prev = (Tuple3) getValue(prop);
				final Tuple3 p = (Tuple3) newRealValue;
				m_holdEvents.set(true);
				setRealPointCoordinates(p);
				m_holdEvents.set(false);
				dispatchPropertyChange(prop, prev);
			}
			else
				logger.warn(MessageFormat.format("point measurement wants a Point3d, was given {0}", prop.getClass().getSimpleName()));
			break;

		case X:
		case Y:
		case Z:
		case DIRX:
		case DIRY:
		case DIRZ:
		case THETA:
		case PHI:
		case PSI:
			// NaN marks a value that could not be read as a number, and the point is left
			// unchanged.
			double v = checkValueForDouble(newRealValue, prop);
			if(Double.isNaN(v)) return false;
			@SuppressWarnings("unchecked")
			RvMeasurement<IRvUnit> prev = (RvMeasurement<IRvUnit>) getValue(prop);
			// The same axis slot serves position, direction and angle properties: X, DIRX and
			// THETA write x, the Y group writes y, the rest write z.
			if (prop == TupleProperty.X || prop == TupleProperty.DIRX || prop == TupleProperty.THETA || prop == TupleProperty.PIXELX)
				m_internalPoint.setX(v);
			else if (prop == TupleProperty.Y || prop == TupleProperty.DIRY || prop == TupleProperty.PHI || prop == TupleProperty.PIXELY)
				m_internalPoint.setY(v);
			else
				m_internalPoint.setZ(v);
			// The property change is always dispatched, but consumers are notified only when
			// events are not held.
			dispatchPropertyChange(prop, prev);
			if (!m_holdEvents.get())
			{
				stateChanged(null); // send
			}
			break;

		case PIXELX:
		case PIXELY:
			// Pixel properties write x or y directly, with the same dispatch and notification
			// rules as the other coordinates.
			v = checkValueForDouble(newRealValue, prop);
			if(Double.isNaN(v)) return false;
			@SuppressWarnings("unchecked")
			RvMeasurement<IRvUnit> prev1 = (RvMeasurement<IRvUnit>) getValue(prop);
			if(prop == TupleProperty.PIXELX)
				m_internalPoint.setX(v);
			else if(prop == TupleProperty.PIXELY)
				m_internalPoint.setY(v);
			else
				m_internalPoint.setZ(v);
			dispatchPropertyChange(prop, prev1);
			if (!m_holdEvents.get())
			{
				stateChanged(null); // send
			}
			break;
		default:
			logger.warn(MessageFormat.format("unknown point measurement property : {0}", prop));
			return false;
		}
		return true;
	}

	/**
	 * Tries to get a double in the default unit of the current dimension from the value.
	 * @return the double value or NaN if the value could not be used
	 */
	private double checkValueForDouble(Object newValue, IProperty property)
	{
		// A measurement is accepted only in the panel's own dimension and is converted to that
		// dimension's default unit; a plain Number is taken as is with no conversion.
		DimensionUniverse typeUnit = getTypeUnit();
		if(newValue == null)
		{
			logger.error(MessageFormat.format(
					"trying to set incompatible types for point measurement({0}) : null instead of {1} or Number",
					property, typeUnit));
			return Double.NaN;
		}
		if (newValue instanceof RvMeasurement<?>)
		{
			@SuppressWarnings("unchecked")
			RvMeasurement<IRvUnit> m = (RvMeasurement<IRvUnit>) newValue;
			// A mismatched dimension logs here and then falls through to the second error below
			// before returning NaN.
			if (m.is(typeUnit))
				return m.convertTo(typeUnit.getDefault()).doubleValue();
			logger.error(MessageFormat.format(
					"trying to set incompatible types for point measurement({0}) : {1} instead of {2}",
					property, m.getDimension(), typeUnit));
		}
		else
		{
			if(newValue instanceof Number)
				return ((Number)newValue).doubleValue();
		}
		// Reached for a mismatched measurement or a non-numeric type such as a String.
		logger.error(MessageFormat.format("trying to set not measurable value for point measurement({0}) : {1} instead of {2}",
				property, newValue.getClass().getSimpleName(), typeUnit));
		return Double.NaN;
	}

	/**
	 * Synchronized with setRealPointCoordinates, so a caller never reads a point whose coordinates
	 * are only partly written; the result is a copy.
	 */
	@SneakyThrows
	public synchronized Point3d getRealPointCoordinates()
	{
		return (Point3d) m_internalPoint.clone();
	}

	/**
	 * Observers are kept per property by the ObservableProperties delegate.
	 */
	@Override
	public void observeProperty(IProperty target, Observer o)
	{ m_observableProperties.observeProperty(target, o); }

	@Override
	public void stopObservingParameter(IProperty target, Observer o)
	{ m_observableProperties.stopObservingParameter(target, o); }

	@Override
	public void dispatchPropertyChange(IProperty source, Object oldValue)
	{ m_observableProperties.dispatchPropertyChange(source, oldValue); }

	/**
	 * Writes every coordinate with events held, then always releases them and notifies consumers
	 * once, even when a setter throws. A null tuple is treated as the origin.
	 */
	public synchronized void setRealPointCoordinates(final Tuple3 ptFromProvider_)
	{
		Tuple3 ptFromProvider = ptFromProvider_;
		try
		{
			m_holdEvents.set(true);
			if(ptFromProvider == null)
				ptFromProvider = new Point3d(0.0, 0.0, 0.0);
			DimensionUniverse typeUnit = getTypeUnit();
			if (typeUnit == DimensionUniverse.LENGTH)
			{
				setValue(TupleProperty.X, ptFromProvider.xd(), false);
				setValue(TupleProperty.Y, ptFromProvider.yd(), false);
				setValue(TupleProperty.Z, ptFromProvider.zd(), false);
			}
			else if (typeUnit == DimensionUniverse.NONE)
			{
				// Dimensionless panels write both the direction and the pixel properties; the
				// pixel writes put the same x and y values again.
				setValue(TupleProperty.DIRX, ptFromProvider.xd(), false);
				setValue(TupleProperty.DIRY, ptFromProvider.yd(), false);
				setValue(TupleProperty.DIRZ, ptFromProvider.zd(), false);

				setValue(TupleProperty.PIXELX, ptFromProvider.xd(), false);
				setValue(TupleProperty.PIXELY, ptFromProvider.yd(), false);
			}
			else
			{
				setValue(TupleProperty.THETA, ptFromProvider.xd(), false);
				setValue(TupleProperty.PHI, ptFromProvider.yd(), false);
				setValue(TupleProperty.PSI, ptFromProvider.zd(), false);
			}
		}
		finally
		{
			// Releasing in finally means the method ends with events enabled even if they were
			// held by a caller such as setValue.
			m_holdEvents.set(false);
			stateChanged(null);
		}
	}

	/**
	 * Lists all fifteen enum constants, whatever the dimension and number of shown editors.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.of(TupleProperty.values());
	}

	/**
	 * Replaces any earlier start hook; passing null removes it.
	 */
	public void runAtStart(Runnable r)
	{ this.m_runStartPicking = r; }

	/**
	 * Replaces any earlier end hook; passing null removes it.
	 */
	public void runAtEnd(Runnable r)
	{ this.m_runEndPicking = r; }
}
