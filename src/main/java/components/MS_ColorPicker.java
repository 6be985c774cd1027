/*
 * The panel keeps its colour in one field that the button's background always mirrors; the chooser
 * dialog and setColor both update it, and only colours picked in the dialog reach the listeners.
 */
package components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

/** A coloured button that opens a colour chooser; the listeners are told of each new colour. */
public class MS_ColorPicker extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton m_button = new JButton();
	/**
	 * A copy-on-write list lets a listener add another listener while an event is being sent
	 * without breaking the loop.
	 */
	private final List<ActionListener> m_listeners = new CopyOnWriteArrayList<>();
	private Color m_color = Color.BLACK;

	public MS_ColorPicker() {
		m_button.setPreferredSize(new Dimension(32, 18));
		m_button.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		m_button.setContentAreaFilled(false);
		m_button.setOpaque(true);
		m_button.setBackground(m_color);
		m_button.addActionListener(e -> {
			// A cancelled dialog returns null, and picking the same colour again is ignored, so
			// listeners hear only real changes.
			Color c = JColorChooser.showDialog(this, null, m_color);
			if (c != null && !c.equals(m_color)) {
				setColor(c);
				ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "COLOR");
				for (ActionListener l : m_listeners)
					l.actionPerformed(ev);
			}
		});
		add(m_button);
	}

	public Color getColor() { return m_color; }

	/**
	 * Changes the colour and button without telling any listener; a null colour leaves both as
	 * they were.
	 */
	public void setColor(Color c) {
		if (c == null)
			return;
		m_color = c;
		m_button.setBackground(c);
	}

	public void addColorChangeListener(ActionListener l) {
		if (l != null)
			m_listeners.add(l);
	}
}
