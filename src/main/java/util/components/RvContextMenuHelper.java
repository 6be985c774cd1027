/*
 * Attaches right-click copy menus to Swing text fields, text areas, labels and tables, placing the
 * chosen text on the system clipboard. Each instance constructor builds a one-item popup and hooks
 * it to the component through addPopup; createForTable builds a two-item popup hooked through
 * addContextMenuOnTable. Coordinate text is normalized into tab-separated values by
 * getStringCoordinatesForClipboard, whose default behaviour is governed by two static flags shared
 * by every caller.
 */
package util.components;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntFunction;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import preferences.Translation;

import tuples.Tuple3;

import util.gen.RvUtilClipboard;
import util.gen.RvUtilFrom;
import util.units.UnitOfLength;

public class RvContextMenuHelper {


	/**
	 * Defaults used by the one-argument text overload: strip the current length unit, and leave
	 * commas unchanged unless the second flag is set.
	 */
	public static boolean clearUnitsforClipboard = true;
	public static boolean decimalPointforClipboard = false;


	public static String getStringCoordinatesForClipboard(Tuple3 tuple) {
		return RvUtilFrom.toString(tuple);
	}
	
	public static String getStringCoordinatesForClipboard(String text) {
		return getStringCoordinatesForClipboard(text, clearUnitsforClipboard, decimalPointforClipboard);
	}

	/**
	 * Worked example, with both flags true and supposing the unit short name were "m": "1,5 m; 2
	 * m" becomes "1,5 ; 2 ", then "1.5 ; 2 ", trimmed to "1.5 ; 2", then "1.5   2" with three
	 * spaces. The two double-space passes shrink that to two spaces and then one, and the last
	 * step gives "1.5\t2". The unit name is used as a regular expression.
	 */
	public static String getStringCoordinatesForClipboard(String text, boolean bClearUnitsforClipboard, boolean bDecimalPointforClipboard) {

		if (bClearUnitsforClipboard == true)
			text = text.replaceAll(UnitOfLength.current().shortTranslatedName(), "");
		if (bDecimalPointforClipboard == true)
			text = text.replace(",", ".");
		// Trimming runs before semicolons become spaces, so a trailing ";" ends up as a trailing
		// tab.
		text = text.trim();
		text = text.replaceAll("\u00A0", "");
		text = text.replaceAll(";", " ");
		// Each pass roughly halves runs of spaces, so two passes reduce runs of up to four spaces
		// to one; longer runs keep several.
		text = text.replaceAll("  ", " ");
		text = text.replaceAll("  ", " ");
		text = text.replaceAll(" ", "\t");
		return text;
	}

	
	public RvContextMenuHelper(JTextField textfield, String Menuitemtext, String prefix) {
		JPopupMenu popupMenu = new JPopupMenu();
		RvContextMenuHelper.addPopup(textfield, popupMenu);

		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
		mntmCopierVersPressepapier.addActionListener(event -> {

				String text = getStringCoordinatesForClipboard(textfield.getText());
						
				StringSelection stringSelection ;
				// An empty prefix copies the text alone; otherwise the prefix and text are joined
				// by a tab, matching the tab-separated values.
				if (prefix.equals(""))
					stringSelection = new StringSelection(text) ;
				else
					stringSelection = new StringSelection(prefix + "\t" + text) ;
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard() ;
				clipboard.setContents(stringSelection , null) ;
		});
		popupMenu.add(mntmCopierVersPressepapier);
	}

	public RvContextMenuHelper(JTextArea textarea, String Menuitemtext, String prefix) {
		JPopupMenu popupMenu = new JPopupMenu();
		RvContextMenuHelper.addPopup(textarea, popupMenu);

		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
		mntmCopierVersPressepapier.addActionListener(event -> {

				// Unlike the text-field variant, the area's text is copied without normalization.
				String text = textarea.getText();
				
				StringSelection stringSelection ;
				if (prefix.equals(""))
					stringSelection = new StringSelection(text) ;
				else
					stringSelection = new StringSelection(prefix + "\t" + text) ;
				
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard() ;
				clipboard.setContents(stringSelection , null) ;
		});
		popupMenu.add(mntmCopierVersPressepapier);
	}

	/**
	 * @param label : JLabel where the copy function , is added
	 * @param Menuitemtext : Text showed in the context menu
	 * @param excludetochar : If String, ignore all previous chars
	 * @param fromTooltip : copy from tooltip and not from label
	 */

	public RvContextMenuHelper(JLabel label, String Menuitemtext, String excludetochar, boolean fromTooltip) {
		JPopupMenu popupMenu = new JPopupMenu();
		RvContextMenuHelper.addPopup(label, popupMenu);

		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
		mntmCopierVersPressepapier.addActionListener(event -> {

				String text = "";
				if (fromTooltip)
					text = label.getToolTipText();
				else 
					text = label.getText();

				// HTML wrapper tags are dropped and line breaks become newlines, so multi-line
				// label or tooltip text is copied as plain lines.
				text = text.replace("<html>", "");
				text = text.replace("</html>", "");
				text = text.replace("<br>", "\n");

				// Keeps the text from the first occurrence of excludetochar onward, that character
				// included: "Pos: 1 2" with ":" gives ": 1 2". If the character is absent, the
				// whole text is kept.
				if (excludetochar!=null && !excludetochar.equals("")) {
					if (text.contains(excludetochar))
						text = text.substring(text.indexOf(excludetochar));
				}

				StringSelection stringSelection = new StringSelection(text) ;
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard() ;					
				clipboard.setContents(stringSelection , null) ;			
		});
		
		popupMenu.add(mntmCopierVersPressepapier);
	}

	public static void createForTable(JTable table, IntFunction<Tuple3> rowToValue, String header) {
		final JPopupMenu popupMenu = new JPopupMenu();
		addContextMenuOnTable(table, popupMenu);

		JMenuItem mntmCopierLigneVersPressepapier =
				new JMenuItem(Translation.getString("ContextualMenuManager.ttc.copyLine"));
		mntmCopierLigneVersPressepapier.addActionListener(event -> {
				int row = table.getSelectedRow();
				RvUtilClipboard.setClipboardContents(rowToValue.apply(row));
		});
		popupMenu.add(mntmCopierLigneVersPressepapier);

		JMenuItem mntmCopierVersPressepapier =
				new JMenuItem(Translation.getString("ContextualMenuManager.ttc.copyTable"));
		mntmCopierVersPressepapier.addActionListener(event -> {
				// The table's model must be a DefaultTableModel. The copy starts with header and
				// then adds, for each model row, one platform line separator followed by one
				// normalized tuple.
				DefaultTableModel tablemodel = (DefaultTableModel)table.getModel();

				int rowCount = tablemodel.getRowCount();
				StringBuilder bld = new StringBuilder(header);
				for (int row = 0; row<rowCount; row++) {
					Tuple3 t = rowToValue.apply(row);
					bld.append(String.format("%n"));
					bld.append(getStringCoordinatesForClipboard(t));
				}

				RvUtilClipboard.setClipboardContents(bld.toString());
		});
		popupMenu.add(mntmCopierVersPressepapier);
	}

	protected static void addContextMenuOnTable(final JTable table, final JPopupMenu popup) {
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A press is routed to the release handler so the popup trigger is checked on both
				// events, since platforms differ in which event reports it.
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int row = table.rowAtPoint(e.getPoint());
					int column = table.columnAtPoint(e.getPoint());
					// Right-clicking an unselected row selects it first, so the copy-line item
					// acts on the row under the mouse.
					if (!table.isRowSelected(row)) {
						table.changeSelection(row, column, false, false);
					}
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX() + 1, e.getY() + 1);
			}
		});
	}

	protected static void addPopup(final Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
}
