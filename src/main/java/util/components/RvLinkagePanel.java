/*
 * Shows a model's check tree in a scrollable tree table, with the root hidden and all rows
 * expanded, above a right-aligned OK button. Check edits reach the nodes through the model while
 * the window is open. Pressing OK runs the action given to setValidationAction, when one was set,
 * and then disposes the window.
 */
package util.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTreeTable;

import util.RvTranslation;

/**
 * A window showing a tree of checkable rows, whose owner handles the clicks; "OK" runs the
 * validation action, if any, and closes.
 */
public class RvLinkagePanel extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JXTreeTable m_treeTable;
	/**
	 * Null until set, in which case OK only closes the window.
	 */
	private Runnable m_validationAction = null;

	public RvLinkagePanel(Window owner, RvAlternateTableModel model, String title)
	{
		super(owner, title);
		m_treeTable = new JXTreeTable(model);
		m_treeTable.setRootVisible(false);
		m_treeTable.setShowsRootHandles(true);
		m_treeTable.expandAll();
		final JButton ok = new JButton(RvTranslation.getString("RvLinkagePanel.ttc.ok"));
		// The action runs before dispose so it can still read the tree table and its nodes.
		ok.addActionListener(e -> {
			if (m_validationAction != null)
				m_validationAction.run();
			dispose();
		});
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(m_treeTable), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(500, 400);
		setLocationRelativeTo(owner);
	}

	public JXTreeTable getTreeTable() { return m_treeTable; }

	/**
	 * The step run by "OK".
	 */
	public void setValidationAction(Runnable r) { m_validationAction = r; }
}
