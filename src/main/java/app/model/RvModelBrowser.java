/*
 * Tree-table browser over the model structure. When the user selects a node whose component is an
 * RvModelStructureNode, the browser sends a selection event to every listener registered on the
 * app state's model structure. It sets the action-initiator flag around that loop, and its own
 * structure callbacks return at once while isActionInitiator() reports it, so the browser does not
 * react to its own event. Dragging is allowed only for a model node whose file exists on disk, and
 * every drop is rejected. Name changes coming from elsewhere cause a repaint; the other structure,
 * key and action callbacks do nothing.
 */
package app.model;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;

public class RvModelBrowser extends RvTreeTable implements RvModelStructureListener, RvStructureFilterListener, ActionListener {
	
	/**
	 * One filter condition: the name field CONTAINS a STRING value. The tabs only pad the entries.
	 */
	public final static String[] defaultModelBrowserFilterConditions = new String[] {
		"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING" };

	private RvAppState m_appState = null;					// the global application state
	public RvAppState appState() { return m_appState; }	// the global application state

	public RvModelBrowser( RvAppState appState, RvTreeTableModel aModel, TreeCellRenderer cellRenderer, int tableRowHeight ) {
		super( aModel, cellRenderer, tableRowHeight );
		m_appState = appState;
	}

	/**
	 * The returned task does nothing when run.
	 */
	@Override
	protected Runnable updateSelectionPathFunction() {

		return new Runnable() {
			@Override
			public void run() {
			}
		};
	}

	/**
	 * Drag needs the superclass check to pass, then a selected model node with a non-null filename
	 * that exists on disk; every other node, and any other component type, gives false.
	 */
	public boolean testEnableDrag() {
		if( !super.testEnableDrag() ) return false;

		boolean bEnableDrag = false;

		RvTreeTableNode dragNode = getSelectedNode();
		RvTreeTableUserObject userObj = dragNode.getTreeTableUserObject();
		Object selectedData = userObj.getTreeTableComponent();

		if( selectedData instanceof RvModelStructureNode ) {
			RvModelStructureNode modelNode = (RvModelStructureNode) selectedData;
			String fn = modelNode.modelFilename();

			if( fn != null ) {
				File f = new File( fn );

				if( f.exists() )
					bEnableDrag = true;
			}
		}
		return bEnableDrag;
	}
	public void drop( DropTargetDropEvent e ) {
		// Every drop is refused, so nothing can be dropped onto this tree.
		e.rejectDrop();
		return;
	}

	//// RvModelStructureListener implementation

	public void modelStructureNodeSelectionModified( RvModelStructureEvent e ) {
		if( isActionInitiator() )
			return;
	}

	public void modelStructureNodeModified( RvModelStructureEvent e ) {
		if( isActionInitiator() )
			return;
	}

	/**
	 * Of the three structure callbacks, only this one does any work, repainting so a renamed node
	 * shows its new name.
	 */
	public void modelStructureNodeNameModified( RvModelStructureEvent e ) {
		if( isActionInitiator() )
			return;

		repaint();
	}

	//// JTree listeners : implementation

	public void valueChanged( TreeSelectionEvent e ) { /** Tree selection listener. */
		// A null lead path means the selection was cleared; the selected node is then cleared too
		// and no event is sent.
		m_selectedTreePath = e.getNewLeadSelectionPath();
		if ( m_selectedTreePath == null ) {
			m_selectedNode = null;
			return;
		}
		// Get the lastnode's user object data
		m_selectedNode = (RvTreeTableNode)m_selectedTreePath.getLastPathComponent();
		RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
		IRvTreeTableComponent data = userObject.getTreeTableComponent(); 
		// If data is attached to a Model, we declare the event
		if( data == null ) {
			return;
		}

		// Components of any other type are selected without sending an event.
		if( data instanceof RvModelStructureNode ) {
			// Set before the loop and cleared after it, so that if this browser is among the
			// listeners, its callback sees the flag and returns.
			setActionInitiator( true );
			RvModelStructureEvent event = new RvModelStructureEvent( data, null );

			for( RvModelStructureListener listener : m_appState.modelStructure().getListeners() ) {
				listener.modelStructureNodeSelectionModified( event );
			}
			setActionInitiator( false );
			return;
		}
	}

	/** Deselects all elements before filtering. */
	protected void actionToPerformBeforeFilter(){
		// Skipped when no selection manager is current.
		if ( RvSelectionManager.getCurrent() != null ) {
			RvSelectionManager.getCurrent().deselectAllElements();
		}
	}
	
	
	public void keyPressed( KeyEvent e ) {
		int keyCode = e.getKeyCode();
		// No key has a case, so every key press returns without action.
		switch( keyCode ) {
		default:
			return;
		}
	}

	public void keyReleased( KeyEvent e ) {
	}

	/** KeyListener implementation. */
	public void keyTyped( KeyEvent e ) {
	}

	/** ActionListener implementation. */ 
	public void actionPerformed( ActionEvent e ) {
	}

}
