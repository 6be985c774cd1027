package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import tasks.RvTask;
import util.components.RvIconHelper;
import util.components.RvProgressBar;
import view.gen.IEventConsumer;

/**
 * A window showing the progress of a long operation: a message, the bar (as a fraction from 0 to
 * 1), a line of details and, when asked, a cancel button. While shown it takes the key events of
 * the application.
 */
public class RvProgressDialog extends JDialog implements IEventConsumer
{
	private static final long serialVersionUID = 1L;

	private final JLabel m_label = new JLabel();
	private final RvProgressBar m_progress = new RvProgressBar(true);

	/**
	 * @param bShowProgress whether the bar is shown
	 * @param bShowCancel whether the cancel button is shown
	 * @param iconPath icon of the message
	 */
	public RvProgressDialog(Window owner, ModalityType modality, String title, boolean bShowProgress, boolean bShowCancel, String iconPath)
	{
		super(owner, title, modality);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		m_label.setText(title);
		if (iconPath != null)
			m_label.setIcon(RvIconHelper.setImageIcon("", iconPath, 32));
		m_progress.setMyComponentsVisible(bShowProgress, bShowCancel, true, "", 0);
		getContentPane().setLayout(new BorderLayout(8, 8));
		getContentPane().add(m_label, BorderLayout.NORTH);
		getContentPane().add(m_progress, BorderLayout.CENTER);
		setSize(420, 140);
		setLocationRelativeTo(owner);
	}

	public RvProgressBar getProgressBar() { return m_progress; }

	public JLabel get_additionalInfoLabel() { return m_progress.infoLabel(); }

	public void setLabelMessage(String s) { m_label.setText(s); }

	public void setAdditionalInfo(String s) { m_progress.setInfoLabel(s); }

	/**
	 * @param fraction done, from 0 to 1
	 */
	public void setProgress(float fraction) { m_progress.setProgress(fraction * 100f); }

	public void setProgress(Float fraction)
	{
		if (fraction != null)
			setProgress(fraction.floatValue());
	}

	/**
	 * Runs the task in the background while the window is shown; the window closes when the
	 * task ends.
	 */
	public void execute(RvTask task)
	{
		m_progress.setTask(task);
		task.addPropertyChangeListener(e -> {
			if ("state".equals(e.getPropertyName()) && e.getNewValue() == SwingWorker.StateValue.DONE)
				SwingUtilities.invokeLater(() -> setVisible(false));
		});
		task.execute();
		if (!task.isDone())
			setVisible(true);
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{ return isVisible(); }
}
