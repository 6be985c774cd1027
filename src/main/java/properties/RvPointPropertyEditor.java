/*
 * Edits a two- or three-component value in an RvPointPanel for the field types listed in
 * ACCEPTED_TYPES. Values pass between provider coordinates and GUI coordinates through
 * RvTransformations, using the project related to the provider. Edits made in the panel go through
 * onEditionHappened, where direction types are normalized before being sent to the provider.
 * Provider updates go through updateComponent, which refreshes the editable state and then the
 * value. The popup menu adds copy and, when allowed, paste through the clipboard.
 */
package properties;

import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.Observable;

import javax.swing.JComponent;

import rv3D.Nullable;

import tuples.Points;
import tuples.Tuple3;
import tuples.Vector3;

import util.RvTranslation;
import util.components.RvPointPanel;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

public class RvPointPropertyEditor
extends RvPropertyEditor<Tuple3>
{

	/**
	 * Types the constructor admits, mixing two-component literals with three-component positions,
	 * angles, directions and displacements.
	 */
	protected static final List<TypeField> ACCEPTED_TYPES = RvUtil
			.listOf(TypeField.ANGLE, TypeField.POSITION3, TypeField.ANGLE3, TypeField.DIRECTION3,
					TypeField.POSITION3_INVARIANT, TypeField.DISPLACEMENT3_INVARIANT, TypeField.ANGLE3_INVARIANT,
					TypeField.DIRECTION3_INVARIANT, TypeField.DISPLACEMENT3_LITERAL, TypeField.DISPLACEMENT3,
					TypeField.DISPLACEMENT2_LITERAL,TypeField.TUPLE2_LITERAL);
	/**
	 * Only POSITION3 and TUPLE2_LITERAL report picking support through allowsPicking.
	 */
	protected static final List<TypeField> ACCEPTED_TYPES_PICKING = RvUtil
			.listOf(TypeField.POSITION3,TypeField.TUPLE2_LITERAL);
	RvPointPanel m_panelMain;

	protected RvPointPropertyEditor( AbstractFieldDescriptor desc )
	{
		super( desc );

		if (!acceptsType( desc.getType() ))
		{
			throw new IllegalArgumentException( "Point editors can only edit couples (2) or tuples (3) of values." );
		}
	}

	protected static boolean acceptsType(@Nullable TypeField type )
	{
		return ACCEPTED_TYPES.contains( type );
	}

	public static boolean allowsPicking(@Nullable TypeField type )
	{
		return ACCEPTED_TYPES_PICKING.contains( type );
	}

	@Override
	protected JComponent createComponent()
	{
		m_panelMain = new RvPointPanel(
				getTitle(),
				true,
				m_descriptor.getType( ),
				getEditable( ),									null	);
		// For the CENTER property of an RvSiteStructurePov provider, levitate mode is switched on
		// when a panel edit starts and off when it ends.
		if (m_descriptor.m_provider instanceof RvSiteStructurePov
		&&m_descriptor.m_property== RvDEItem.ItemProperty.CENTER)
		{
			m_panelMain.runAtStart( () -> RvEditContextManager.getCurrent().setLevitateMode( true ) );
			m_panelMain.runAtEnd(() -> RvEditContextManager.getCurrent().setLevitateMode( false ) );
		}

		// The panel gets its initial coordinates before the edit listener is attached.
		m_panelMain.setRealPointCoordinates( get() );
		m_panelMain.addListener( this::onEditionHappened );

		// A commit in the panel is forwarded to the provider as COMMIT set to true.
		m_panelMain.observeProperty( IRvPropertyProvider.COMMIT, this::onCommitPoint );

		return m_panelMain;
	}

	private void onCommitPoint( Observable o, Object arg )
	{
		getProvider().setValue( IRvPropertyProvider.COMMIT, true, true	);
	}

	@Override
	public RvPointPanel getComponent()
	{
		// The cast relies on the component being the RvPointPanel built in createComponent.
		return (RvPointPanel)super.getComponent();
	}

	protected void onEditionHappened( Tuple3 ptRealFromGUI )
	{
		// Edits arriving while the editor is busy are dropped and never reach the provider.
		if (isBusy())
		{
			return;
		}
		// make sure directions have unit norm
		switch (getType())
		{
		// Direction values are normalized in place only when they are a Vector3, e.g. (3,0,4)
		// becomes (0.6,0,0.8); any other Tuple3 is passed on unchanged.
		case DIRECTION3:
		case DIRECTION3_INVARIANT:
			if(ptRealFromGUI instanceof Vector3)
				((Vector3) ptRealFromGUI ).normalize();
			break;
		default:
			break;
		}
		informProvider( ptRealFromGUI );
	}

	@Override
	protected void updateComponent( PropertyEvent arg )
	{
		super.updateComponent( arg );
		// Editable state is re-queried from the provider on every update, before the value is
		// accepted.
		m_panelMain.setEditable( getProvider().isPropertyEditable( getProperty(), this	) );
		m_panelMain.refreshEditable();

		acceptFromProvider( getTypedValueFromProvider() );
	}

	@Override
	protected Tuple3 getTypedValueFromProvider()
	{
		return RvUtil.getTuple3d( getValueDirectFromProvider() );
	}

	@Override
	public void informGUI( Tuple3 ptRealFromProvider )
	{
		// Writes straight into the panel without notifying the provider.
		getComponent().setRealPointCoordinates( ptRealFromProvider );
	}

	@Override
	protected Tuple3 providerToGUI( final Tuple3 ptDataMotor )
	{
		// Maps a provider value to GUI coordinates using the property and the provider's related
		// project.
		return RvTransformations.providerToGUI( getProperty(), ptDataMotor, RvProjectManager.getRelatedProject( getProvider() ), null);
	}

	@Override
	protected Tuple3 GUIToProvider( final Tuple3 ptReal )
	{
		// The reverse mapping is driven by the field type rather than the property.
		return RvTransformations.realToMotor( ptReal, RvProjectManager.getRelatedProject( getProvider() ), getType() );
	}

	@Override
	public Points.Point3d getValueFromGUI()
	{
		return getComponent().getRealPointCoordinates( );
	}



	////////////////////////////////////////////////////////////

	@Override
	public List<IRvMenuItem> getPopupItems()
	{
		// Extends the superclass's items; the copy entry is always added.
		List<IRvMenuItem> ret = super.getPopupItems();

		RvTranslation tr = new RvTranslation(
				"PM_Properties.ttc.copyVector",
				getDescriptor().getProperty().getTranslation() );
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
				tr,
				true,
				"icons/dialogues/copy.png",
				() -> fillClipBoard( 0 ) );

		ret.add( menuItem  );

		// offer pasting if the clipboard holds a Tuple3 or a string
		if (getEditable()==IProperty.EditableState.ENABLED
				&&
				(RvUtilClipboard.isFlavorAvailable( RvUtilClipboard.FLAVOR_TUPLE3	)
				 ||RvUtilClipboard.isFlavorAvailable( DataFlavor.stringFlavor	)	 ))
		{
			// The separator and paste entry appear only when the field is ENABLED and the
			// clipboard offers a Tuple3 or a string.
			ret.add( new RvPopupMenu.Separator() );

			tr = new RvTranslation(
					"PM_Properties.ttc.pasteVector",
					getDescriptor().getProperty().getTranslation() );
			menuItem = new RvPopupMenu.RvMenuItem(
					tr,
					true,
					"icons/dialogues/paste.png",
					this::pasteFromClipboard );

			ret.add( menuItem  );
		}

		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void fillClipBoard( int iVerbosity )
	{
		// only values - verbosity ignored
		Object val = getValueFromGUI();
		Tuple3 pt;
		// Any value that is not a Tuple3 is copied as a default Point3d.
		if(val instanceof Tuple3)
		{
			pt = (Tuple3) val;
		} else
			pt = new Points.Point3d(  );
		RvUtilClipboard.setClipboardContents( pt );
	}

	@Override
	protected boolean pasteFromClipboard()
	{
		// try a Tuple3 first, then fall back to parsing a string
		Tuple3 tuple = (Tuple3)RvUtilClipboard.getClipboardContents( RvUtilClipboard.FLAVOR_TUPLE3 );
		// With no Tuple3 on the clipboard, the text contents are parsed instead.
		if( tuple == null)
		{
			tuple = RvUtilFrom.toTuple3( (String)RvUtilClipboard.getClipboardContents( DataFlavor.stringFlavor ) );
		}

		if (tuple==null)
		{
			Rvlog.logger.error( "Could not paste clipboard contents into PointPropertyEditor." );
			return false;
		}

		// A pasted value goes only to the panel through informGUI; nothing here sends it to the
		// provider.
		informGUI( tuple	);
		return true;
	}

}
