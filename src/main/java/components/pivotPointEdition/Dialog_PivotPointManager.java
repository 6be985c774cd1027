/*
 * Lets the user edit the pivot points of one RvDEItem in a modal dialog, and writes the result
 * back only when the user applies it. The constructor builds the layout, loads the item's pivots
 * into a PivotPointManager table and marks the item's selected pivot as active. Add, delete and
 * row selection then act on that table alone. SaveAndCloseDialog copies the edited rows into the
 * item by list position, while cancel, Escape or closing the window only hide the dialog. Because
 * the dialog is application-modal, setVisible(true) returns only once it is hidden, after which
 * isOk() tells the caller which path was taken.
 */
package components.pivotPointEdition;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvPivot;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import object.obj3d.volumes.RvGenericCylinderItem;

import org.jdesktop.swingx.JXTable;

import preferences.Translation;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.logging.Rvlog;

public class Dialog_PivotPointManager extends JDialog implements FolderPanelListener
{
	private static final long	serialVersionUID	= 2627537664082565699L;
	
	private final JPanel		contentPanel		= new JPanel();
	
	private JPanel				pnl_pivotPointTable;
	private JLabel				lbl_concernedObject;
	
	private JButton				btn_addPivot;
	private JButton				btn_deletePivot;
	
	private JLabel				lbl_summary;
	
	/**
	 * Record behind the selected row, refreshed by processtableSelection; null when no row is
	 * selected.
	 */
	private RvPivot				currentSelectedPivotPointrecord;
	
	/*
	 * ACHTUNG mix de pivot externe et pivot local 
	 */
	
	private RvDEItem										m_item;
	
	/**
	 * Owns the table and its model; it is created partway through the constructor, so every
	 * listener that uses it relies on it existing by the time it fires.
	 */
	private PivotPointManager								pivotPointManager		;
	
	/**
	 * Registered on the root pane for Escape in the focused window, so Escape anywhere in the
	 * dialog cancels like the cancel button.
	 */
	ActionListener				escapeKeyActionListener	= e -> DiscardAndCloseDialog();
	
	private JButton				btn_applyAndClose;
	
	private JButton				btn_cancelAndClose;
	
	private JPanel				panel;
	
	/**
	 * Result read through isOk(); false until SaveAndCloseDialog completes, and reset to false by
	 * every cancel.
	 */
	private boolean bOk = false;
	
	/**
	 * @return true si operation reussi.
	 */
	public boolean isOk()
	{
		return bOk;
	}
	
	/**
	 * Launch the application.
	 */
	public static void main( String[] args )
	{
		// Standalone launch with a fresh cylinder item and no parent window, run on the event
		// dispatch thread as Swing requires.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				RvDEItem item = new RvGenericCylinderItem();
				Dialog_PivotPointManager dialog = new Dialog_PivotPointManager(item,null);
				dialog.setVisible(true);
			}
		});
	}
	
	/**
	 * Create the dialog.
	 */
	public Dialog_PivotPointManager(@NotNull RvDEItem item, @Nullable Window parentFrame)
	{
		// Application modality blocks the other windows and makes setVisible(true) wait until the
		// dialog is hidden again.
		super(parentFrame, ModalityType.APPLICATION_MODAL);
		
		// Closing the window hides rather than disposes it, which goes through the overridden
		// setVisible(false) and restores application key handling; bOk keeps its last value, false
		// for a fresh dialog.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		this.setTitle(Translation.getString("Dialog_pivotPointManager.ttc.mySharings")); //$NON-NLS-1$
		
		// Any exception while building is logged with its message only, and the dialog is left as
		// far as it got.
		try
		{
			m_item = item;
			
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			this.rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			setSize(666, 418); //$NON-NLS-1$ //$NON-NLS-2$
			this.getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, "cell 0 0,grow, hidemode 3");
			// Three columns, the last one growing, and four rows: title, buttons, the growing
			// table, then the summary and close buttons.
			contentPanel.setLayout(new MigLayout("ins 0", "[][][grow]", "[30px:n][40px:n][grow][30px:n]"));
			
			// lib object
			{
				lbl_concernedObject = new JLabel(Translation.getString("Dialog_pivotPointManager.ttc.mesPartages")); //$NON-NLS-1$
				lbl_concernedObject.setFont(new Font("Tahoma", Font.BOLD, 12)); //$NON-NLS-1$
			}
			
			contentPanel.add(lbl_concernedObject, "cell 0 0");
			{
				btn_deletePivot = new JButton(Translation.getString("Dialog_PivotPointManager.btnUpprimerLePivot.text_1")); //$NON-NLS-1$
				btn_deletePivot.addActionListener(e ->
				{
					// The selected view row is converted to a model row because sorting is turned
					// on below; the button is enabled only when processtableSelection finds a
					// selected record.
					int row = pivotPointManager.getPivotPointsTable().convertRowIndexToModel(pivotPointManager.getPivotPointsTable().getSelectedRow());
					// The item decides whether this position may be deleted, otherwise the click
					// only refreshes the count; removal touches the table model only, and the item
					// changes when the dialog is applied.
					if (m_item.isPivotEditable(row) == IProperty.EditableState.ENABLED)
					{
						pivotPointManager.getPivotPointsTableModel().removeRow(row);
					}
					
					updateSummary();
				});
				btn_deletePivot.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "pouby_24.png", 24));
				contentPanel.add(btn_deletePivot, "cell 0 1,alignx right,growy");
			}

			{
				btn_addPivot = new JButton(" "+Translation.getString("Dialog_PivotPointManager.btnNewButton.text")); //$NON-NLS-1$
				btn_addPivot.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "new.png", 16));
				btn_addPivot.addActionListener(e ->
				{
					// New pivots start as a blank RvPivot appended at the end of the model.
					pivotPointManager.addPivotPoint(new RvPivot());
					
					updateSummary();
					
					// selectionne la nouvelle ligne et edite son nom.
					JXTable table = pivotPointManager.getPivotPointsTable();
					
					// The last view row is taken as the new one; for example with three pivots the
					// new row is index 2, and editCellAt fills its name cell with Pivot3.
					int index = table.getRowCount()-1;
					// The name column's model index is converted to its view position in case the
					// columns have been moved.
					int iCol = table.convertColumnIndexToView(PivotPointManager.PivotPointTableModel.PivotPointColumn.nameColumn.getIndex());
					pivotPointManager.getPivotPointsTable().setRowSelectionInterval(index, index);
					editCellAt(table, index , iCol);
				});
				contentPanel.add(btn_addPivot, "flowx,cell 2 1,grow");
			}

			{
				pnl_pivotPointTable = new JPanel();
				// These fixed bounds are overridden by the MigLayout placement of the parent
				// panel.
				pnl_pivotPointTable.setBounds(0, 115, 584, 326);
				
				contentPanel.add(pnl_pivotPointTable, "hidemode 3,cell 0 2 3 1,grow");
				pnl_pivotPointTable.setLayout(new MigLayout("ins 0", "[grow]", "[grow][grow]"));

				{
					JScrollPane scrollPane = new JScrollPane();
					pnl_pivotPointTable.add(scrollPane, "cell 0 0,grow");
						// The manager is created here, so any code that touches pivotPointManager
						// must run after this line.
						pivotPointManager = new PivotPointManager();
						scrollPane.setViewportView(pivotPointManager.getPivotPointsTable());
				}
			}
				lbl_summary = new JLabel("Nombre de pivots : ");
				contentPanel.add(lbl_summary, "cell 0 3,grow");
			
				// traite la selection de ligne.
				pivotPointManager.getPivotPointsTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
				{
					@Override
					public void valueChanged( ListSelectionEvent lse )
					{
						// Ignoring adjusting events runs the update once per finished selection
						// change rather than at each step of a drag.
						if (!lse.getValueIsAdjusting())
						{
							processtableSelection();
						}
					} 
				});
	
				// formate les colonnes
				{
					// The id and edit-mode columns stay in the model but are shrunk to zero width.
					pivotPointManager.setColumInvisible(PivotPointManager.PivotPointTableModel.PivotPointColumn.idColumn.getIndex());
					pivotPointManager.setColumInvisible(PivotPointManager.PivotPointTableModel.PivotPointColumn.editModeColumn.getIndex());
					
					TableColumnModel columnModel = pivotPointManager.getPivotPointsTable().getColumnModel();
					columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.activeColumn.getIndex()).setPreferredWidth(10);
					// The id column's maximum width is already zero, and TableColumn clamps the
					// preferred width to it, so the column stays hidden.
					columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.idColumn.getIndex()).setPreferredWidth(20);
					columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.nameColumn.getIndex()).setPreferredWidth(100);
					columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.XColumn.getIndex()).setPreferredWidth(70);
					columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.YColumn.getIndex()).setPreferredWidth(70);
					columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.ZColumn.getIndex()).setPreferredWidth(70);
	
					columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.commentColumn.getIndex()).setPreferredWidth(200);
					
					// activation du tri sur colonnes.
					pivotPointManager.getPivotPointsTable().setAutoCreateRowSorter(true);
				}
			
			setLocationRelativeTo(parentFrame);
			
			// recupere les pivots.
			for ( RvPivot pivot : m_item.getPivots())
			{
				pivotPointManager.addPivotPoint(pivot);
			}
			
			// Set after loading so the index points at an existing row; no event is fired, and the
			// table picks it up when it is drawn.
			pivotPointManager.setActiveRecordIndex(m_item.selectedPivotIndex());

			// etat ihm.
			{
				// Delete starts disabled until a selection makes it usable.
				btn_deletePivot.setEnabled(false);
				
				{
					panel = new JPanel();
					contentPanel.add(panel, "cell 1 3 2 1,grow");
					panel.setLayout(new MigLayout("ins 0", "[][grow]", "[grow]"));
					{
						btn_cancelAndClose = new JButton(Translation.getString("Dialog_PivotPointManager.btn_cancel.text")); //$NON-NLS-1$
						btn_cancelAndClose.addActionListener( e-> { DiscardAndCloseDialog();});
						btn_cancelAndClose.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
						panel.add(btn_cancelAndClose, "cell 0 0,grow");
					}
					{
						btn_applyAndClose = new JButton(Translation.getString("Dialog_PivotPointManager.btnAppliquerEtFermer.text")); //$NON-NLS-1$
						btn_applyAndClose.addActionListener( e-> { SaveAndCloseDialog();});
						btn_applyAndClose.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 16));
						panel.add(btn_applyAndClose, "cell 1 0,grow");
					}
				}
			}
				
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error in Dialog_PivotPointManager constructor "+e.getMessage());
		}
	}

	/**
	 * Scrolls the cell into view, selects it and starts editing; when the editor is a text field,
	 * it is focused, filled with Pivot followed by the 1-based row number and fully selected, so
	 * typing replaces the suggested name.
	 */
	private void editCellAt( JXTable table, int iRow, int iCol )
	{
		table.scrollRectToVisible(new Rectangle(table.getCellRect(iRow, iCol, true)));
		table.changeSelection(iRow, iCol, false, false);
		table.editCellAt(iRow, iCol);
		Component comp = table.getEditorComponent();
		if(comp instanceof JTextField)
		{
			comp.requestFocusInWindow();
			JTextField ta = (JTextField) comp;
			ta.setText("Pivot"+(iRow+1));
			ta.selectAll();
		}
	}
	
	/**
	 * Processes the table selection.
	 */
	protected void processtableSelection()
	{
		// getSelectedRow gives -1 when nothing is selected; -1 is left unconverted because the
		// model's getRecord maps it to null.
		int row = pivotPointManager.getPivotPointsTable().getSelectedRow();
		if (row >= 0)
		{
			row = pivotPointManager.getPivotPointsTable().convertRowIndexToModel(row);
		}
		
		currentSelectedPivotPointrecord = pivotPointManager.getTableModel().getRecord(row);
		// Deletion needs a selected record, an item that allows pivot editing and a record that is
		// itself editable.
		boolean canEdit = (currentSelectedPivotPointrecord != null) && m_item.canEditPivots() && currentSelectedPivotPointrecord.isEditable();
		
		// Adding depends only on the item, so it follows canEditPivots on every selection change.
		btn_addPivot.setEnabled(m_item.canEditPivots());
		btn_deletePivot.setEnabled(canEdit);
}

	// cancel
	public void DiscardAndCloseDialog()
	{
		// Nothing is written to the item; the table's changes are left behind.
		bOk = false;
		setVisible(false);
	}
	// apply and close
	public void SaveAndCloseDialog()
	{	
		// The model's own list, in model order rather than the sorted view order.
		List<RvPivot> editedPivots = pivotPointManager.getListOfPivotPointRecords();
		
		int actualPivots = m_item.nbPivots();
		int newPivots = editedPivots.size();
		
		// update
		int totalUD = 0;
		
		// Rows are matched to the item's pivots by position: with 2 existing pivots and 4 rows,
		// rows 0 and 1 update the existing pivots, and rows 2 and 3 are appended.
		for ( int i=0; i!=newPivots; i++)
		{
			// if pivot already exist: update, otherwise add it.
			RvPivot local = editedPivots.get(i);

			// Rows beyond the item's current count are appended through getCopy() instead of the
			// table's own object.
			if (i < actualPivots)
			{
				// update existing pivot if editable.
				RvPivot previousPivot = m_item.getPivot(i);
				// An existing pivot that is not editable keeps its values even if its row was
				// changed.
				if (previousPivot.isEditable())
				{
					previousPivot.set(local);
				}
			}
			else
			{
				// nouveau pivot.
				m_item.addLocalUserDefinedPivot_DUM(local.getCopy());
			}
			
			// Counts the USER_DEFINED rows, existing or new, and the total is passed to
			// trimUserDefinedPivots after the loop.
			if (local.getType() == RvPivot.TypePivot.USER_DEFINED)
			{
				totalUD++;
			}
		}
			m_item.trimUserDefinedPivots(totalUD);
		
		// set current selected pivot index
			m_item.setSelectedPivotIndex(pivotPointManager.getActiveRecordIndex(), true);
			
		// The change event is fired once after all updates, and bOk is set last, so it is true
		// only when this path has finished.
		m_item.fireEventSpecificDataModified(false);
		
		bOk=true;
		setVisible(false);
	}

	// gere la prise en compte des evenements clavier de l'application.

	@Override
	public void setVisible( boolean visible )
	{
		// When an application state exists, its global key handling is suspended while the dialog
		// is shown and resumed when it is hidden; without one, the dialog only shows or hides.
		if (RvAppState.getCurrent() != null)
		{
			if (visible != false)
			{ 
				RvAppState.getCurrent().ignoreApplicationKeyEvents();
			}
			else
			{
				RvAppState.getCurrent().manageApplicationKeyEvents();
			}
		}
		super.setVisible(visible);
	}

	@Override
	public void fieldsModified( FolderPanelEvent e )
	{
		// Folder panel changes only redraw the table from the model.
		pivotPointManager.refresh();
	}

	private void updateSummary()
	{
		// Counts view rows.
		lbl_summary.setText("Nombre de pivots : "+pivotPointManager.getPivotPointsTable().getRowCount());
	}
}
