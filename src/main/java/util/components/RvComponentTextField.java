package util.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import app.appstate.RvSelectionManager;
import io.project.IRvProject;
import util.logging.Rvlog;

/**
 * A small window with one text field beside a component. Enter hands the text to a method of
 * the target, named by its caller, which takes (String) or (String, IRvProject); Escape closes.
 */
public class RvComponentTextField extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final Object m_target;
	private final IRvProject m_project;
	private final String m_sMethod;
	private final JTextField m_text;

	/**
	 * @param target the object whose method gets the text (a component places the window)
	 * @param project the project given to the method; the active one when null
	 * @param x x of the window relative to the target component
	 * @param y y of the window relative to the target component
	 * @param iColumns columns of the text field
	 * @param width width of the window
	 * @param height height of the window
	 * @param bSelectAll whether the default text is selected, so typing replaces it
	 */
	public RvComponentTextField(Object target, IRvProject project, String sMethod, int x, int y, String defaultText, int iColumns, int width, int height,
		boolean bSelectAll)
	{
		super(target instanceof Component ? SwingUtilities.getWindowAncestor((Component) target) : (Window) null);
		m_target = target;
		m_project = project;
		m_sMethod = sMethod;
		setUndecorated(true);
		setModal(false);
		m_text = new JTextField(defaultText, iColumns);
		getContentPane().add(m_text, BorderLayout.CENTER);
		setSize(width, height);
		if (target instanceof Component && ((Component) target).isShowing())
		{
			final Point p = ((Component) target).getLocationOnScreen();
			setLocation(p.x + x, p.y + y);
		}
		if (bSelectAll)
			m_text.selectAll();
		m_text.addActionListener(e -> validateText());
		m_text.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		m_text.getActionMap().put("close", new javax.swing.AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{ dispose(); }
		});
	}

	private void validateText()
	{
		final String text = m_text.getText();
		dispose();
		if (m_target == null || m_sMethod == null)
			return;
		final IRvProject project = m_project != null ? m_project : RvSelectionManager.getActiveProject();
		try
		{
			for (Method m : m_target.getClass().getMethods())
			{
				if (!m.getName().equals(m_sMethod))
					continue;
				final Class<?>[] p = m.getParameterTypes();
				if (p.length == 2 && p[0] == String.class && p[1].isAssignableFrom(IRvProject.class))
				{
					m.invoke(m_target, text, project);
					return;
				}
				if (p.length == 1 && p[0] == String.class)
				{
					m.invoke(m_target, text);
					return;
				}
			}
			Rvlog.logger.error("No method " + m_sMethod + " taking the text in " + m_target.getClass().getSimpleName());
		}
		catch (ReflectiveOperationException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
}
