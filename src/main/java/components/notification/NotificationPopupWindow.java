/*
 * Lays out the notification list window: a titled bar on top and a scrollable column in the middle
 * that callers fill with notification panels through getDisplayArea. A bottom row holds a filter
 * combo box and a clear-all button, and callers wire their behaviour through the getters. render
 * sizes the window to a given dimension.
 */
package components.notification;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

public class NotificationPopupWindow extends JPanel {
	private JButton m_btnClearAll;
	private JComboBox m_comboBoxFilters;
	private JPanel m_notificationDisplayArea;
	private JPanel m_titleBar;
	private JPanel panel;
	private JScrollPane m_scrollPane;

	public NotificationPopupWindow() {
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		// One column at most 500 pixels wide, and three rows, of which only the middle list row
		// grows vertically.
		setLayout(new MigLayout("", "[::500px,grow]", "[][grow][]"));
		
		m_titleBar = new JPanel();
		m_titleBar.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(m_titleBar, "cell 0 0,alignx right,growy");
		
		
		m_scrollPane = new JScrollPane();
		// Horizontal scrolling is off, so entries must fit the width; the vertical bar is always
		// shown, so the usable width does not change as entries are added.
		m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		add(m_scrollPane, "cell 0 1,grow");

		m_notificationDisplayArea = new JPanel();
		m_scrollPane.setViewportView(m_notificationDisplayArea);
		// Entries stack top to bottom in the order they are added.
		m_notificationDisplayArea.setLayout(new BoxLayout(m_notificationDisplayArea, BoxLayout.Y_AXIS));
		
		
		panel = new JPanel();
		add(panel, "cell 0 2,grow");
		panel.setLayout(new MigLayout("", "[165.00][grow][]", "[]"));

		m_comboBoxFilters = new JComboBox();
		panel.add(m_comboBoxFilters, "flowx,cell 0 0,growx");

		m_btnClearAll =  new JButton(RvTranslation.getString("MySurveyAppState.ttc.removeAll"));
		panel.add(m_btnClearAll, "cell 2 0");
		JLabel lblNotificationsNouvelles = new JLabel("Notifications");
		m_titleBar.add(lblNotificationsNouvelles);
	}

	public Component render(Dimension windowSize) {
		this.setPreferredSize(windowSize);
		this.setMaximumSize(windowSize);
		
		m_scrollPane.setMaximumSize(new Dimension((int) windowSize.getWidth(), Integer.MAX_VALUE));
		// The list's maximum width is taken from the viewport's current width, so it reflects the
		// most recent layout of the scroll pane.
		m_notificationDisplayArea.setMaximumSize(new Dimension(m_scrollPane.getViewport().getWidth(), Integer.MAX_VALUE));
		m_notificationDisplayArea.getPreferredSize();
		this.getPreferredSize();
		this.revalidate();
		this.repaint();
		return this;
	}

	public JButton getClearAllButton() {
		return m_btnClearAll;
	}

	public JComboBox<String> getFiltersCombo() {
		return m_comboBoxFilters;
	}


	public JPanel getDisplayArea() {
		return m_notificationDisplayArea;
	}

	public JScrollPane getDisplayScrollPane() {
		return m_scrollPane;
	}
	

}
