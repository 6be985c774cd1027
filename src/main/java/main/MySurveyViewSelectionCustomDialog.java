package main;

import cysabex.DF_PovView;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Asks in which station view to open a station: one button per view, named after the station it
 * shows. Modal; {@link #selectedViewIndex()} is -1 when closed without a choice.
 */
public class MySurveyViewSelectionCustomDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private int m_selected = -1;

	public MySurveyViewSelectionCustomDialog(JFrame owner, MySurveyAppState appState)
	{
		super(owner, true);
		setUndecorated(true);
		DF_PovView[] views = (appState.getCore() == null) ? new DF_PovView[0] : appState.getCore().df_PovViews();
		getContentPane().setLayout(new GridLayout(1, Math.max(1, views.length)));
		for (int i = 0; i < views.length; i++) {
			final int index = i;
			String title = views[i].getTitleText();
			JButton b = new JButton("<html><center>" + (i + 1) + "<br/>" + (title == null ? "" : title) + "</center></html>");
			b.addActionListener(e -> {
				m_selected = index;
				dispose();
			});
			getContentPane().add(b);
		}
	}

	public int selectedViewIndex() { return m_selected; }
}
