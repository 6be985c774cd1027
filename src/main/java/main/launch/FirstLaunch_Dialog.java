package main.launch;

import app.project.MySurveyProject;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import preferences.Translation;
import rv3D.Nullable;
import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

/**
 * The first window of a user who has no project yet (or whose project can't be found): the user
 * gives their name and the folder of the project to open. It is modal and shows when made;
 * {@link #m_Returnstate} tells whether a valid project was chosen.
 */
public class FirstLaunch_Dialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/** True when the user chose a valid project and confirmed. */
	public boolean m_Returnstate = false;

	private final MySurveyConfiguration m_config;
	private final MySurveyUser m_user;
	private final JTextField m_tfUserName = new JTextField(24);
	private final JTextField m_tfProject = new JTextField(32);
	private @Nullable MySurveyProject m_selectedProject;

	public FirstLaunch_Dialog(MySurveyConfiguration config, MySurveyUser user, @Nullable MySurveyProject projectSelected)
	{
		super((java.awt.Frame) null, config.get_ApplicationTitle(false), true);
		m_config = config;
		m_user = user;
		m_selectedProject = projectSelected;
		m_tfUserName.setName("userName");
		m_tfProject.setName("projectPath");
		m_tfUserName.setText(user.getMSUserName().isEmpty() ? user.getOSLogin() : user.getMSUserName());
		if (projectSelected != null) m_tfProject.setText(projectSelected.getPathAsString());
		else if (config.get_LAUNCHPATH() != null) m_tfProject.setText(config.get_LAUNCHPATH());

		JButton browse = new JButton("...");
		browse.addActionListener(e -> browse());
		JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
		fields.add(new JLabel(Translation.getString("FirstLaunch_Dialog.ttc.userName")));
		fields.add(m_tfUserName);
		fields.add(new JLabel(Translation.getString("FirstLaunch_Dialog.ttc.projectFolder")));
		JPanel projectLine = new JPanel(new BorderLayout(4, 0));
		projectLine.add(m_tfProject, BorderLayout.CENTER);
		projectLine.add(browse, BorderLayout.EAST);
		fields.add(projectLine);
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JButton ok = new JButton("OK");
		ok.setName("ok");
		ok.addActionListener(e -> onOk());
		JButton cancel = new JButton(Translation.getString("FirstLaunch_Dialog.ttc.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public @Nullable MySurveyProject getSelectedProject() { return m_selectedProject; }

	private void browse()
	{
		JFileChooser chooser = new JFileChooser(m_tfProject.getText());
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) m_tfProject.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/** The project of the folder (or launch file) given, if it is a valid one. */
	static @Nullable MySurveyProject projectAt(String path)
	{
		if (path == null || path.isBlank()) return null;
		File launchFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath(new File(path.trim()), false);
		if (launchFile == null || !launchFile.exists()) return null;
		MySurveyProject p = MySurveyProject.readProjectAt(launchFile.toPath(), true);
		return (p != null && p.isValidSiteStructurePath()) ? p : null;
	}

	private void onOk()
	{
		MySurveyProject p = projectAt(m_tfProject.getText());
		if (p == null) {
			JOptionPane.showMessageDialog(this, Translation.getString("FirstLaunch_Dialog.ttc.noProject") + "\n" + m_tfProject.getText(),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_user.setMSUserName(m_tfUserName.getText().trim());
		// the user's folder of the project follows the name given
		m_user.addHostConfig(UserHostconfig.create(p, m_config));
		m_selectedProject = p;
		m_Returnstate = true;
		dispose();
	}
}
