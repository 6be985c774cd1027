/*
 * Shows one modal warning per project, built from a tagged text file named warn.conf that is read
 * through the resource manager. initializeIfNeeded reads each project's file and, for non-empty
 * text, builds a dialog and calls display. display pulls the title, body and button text out of
 * the tags with the PatternKey regexes. The isShown flag is toggled to show and hide the dialog,
 * and setVisible registers it as a key-event consumer while it is visible.
 */
package main.launch;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import resource.Resource;
import resource.ResourceManager;
import resource.StringDescriptor;

import util.components.RvIconHelper;
import util.gen.RvUtil;

import view.gen.IEventConsumer;

public class WarnDialog extends JDialog implements IEventConsumer {

	private static final String WARN_CONF = "warn.conf";
	private static final long serialVersionUID = 509827798645224058L;

	// Regex patterns extracting the content of each tag of the warn.conf file
	private enum PatternKey {
		/**
		 * Non-greedy with DOTALL, so the first tag pair matches even across line breaks, and
		 * attributes are allowed: <title lang=x>Notice</title> gives Notice.
		 */
		TITLE("<title[^>]*>(.*?)</title>"),
		BODY("<body[^>]*>(.*?)</body>"),
		BUTTON("<button[^>]*>(.*?)</button>");

		Pattern regexPattern;

		private PatternKey(String pattern) {
			this.regexPattern = Pattern.compile(pattern, Pattern.DOTALL);
		}

		public Pattern getRegex() {
			return regexPattern; 
		}
	}

	private boolean isShown;

	public WarnDialog(Window window) {
		// Application-modal, so setVisible(true) blocks, and each project's dialog must be closed
		// before the next one is built.
		super(window, ModalityType.APPLICATION_MODAL);
		this.isShown = false;

		this.setLocationRelativeTo(null);
		this.setModal(true);

		// Closing the window hides the dialog rather than disposing it.
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	}

	public static void initializeIfNeeded(Window window, ArrayList<RvProject> projects) {
		WarnDialog warnDialog = null;
		for (RvProject rvProject : projects) {
			String text = readWarnConf(rvProject);
			if(!RvUtil.isNullOrEmpty(text)) {
				warnDialog = new WarnDialog(window);
				warnDialog.display(text, rvProject);
			}
		}
	}

	private static String readWarnConf(RvProject project) {
		StringDescriptor mySource = StringDescriptor.create(project, Paths.get(WARN_CONF));
		Resource<String> s = ResourceManager.DEFAULT.getString(mySource);
		if(s.exists()){
			return s.tryToLoadNow();
		}
		return null;
	}

	private void display(String txt, RvProject project) {
		JPanel panel = new JPanel(new BorderLayout());
		JLabel label = new JLabel();
		String btnTxt = getHtmlContent(txt, PatternKey.BUTTON);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		// A missing button tag yields an empty string, so the button falls back to OK.
		JButton closeButton = new JButton(!btnTxt.isEmpty() ? btnTxt : "OK");
		// Second toggle of isShown, which turns it false and hides the dialog.
		closeButton.addActionListener(e -> {
			display();
		});

		String title = getHtmlContent(txt, PatternKey.TITLE);
		this.setTitle(!title.isEmpty() ? title : "Title");

		manageLabel(txt, label, project);

		buttonPanel.add(closeButton);

		panel.setBorder(new EmptyBorder(5, 5, 5, 5));

		panel.add(label);
		panel.add(buttonPanel, BorderLayout.PAGE_END);

		this.setContentPane(panel);
		this.pack();
		display();
	}

	private void manageLabel(String txt, JLabel label, RvProject project) {
		String msg = getMsg(txt, project);
		label.setText(msg);

		label.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "warning", 18));
	}

	private String getMsg(String txt, RvProject project) {
		StringBuilder text = new StringBuilder();
		// The html wrapper makes JLabel render the body markup, with the project name first in
		// bold.
		text.append("<html>").append("<body>");
		text.append("<b>").append(project.getName()).append("</b><br>");
		String content = getHtmlContent(txt, PatternKey.BODY);
		text.append(content);
		text.append("</body>").append("</html>");

		return text.toString();
	}

	private String getHtmlContent(String text, PatternKey pattern) {

		Matcher matcher = pattern.getRegex().matcher(text);
		String bodyContent = "";
		// Only the first match is used; with none, the empty string is returned, which callers
		// treat as missing.
		if (matcher.find()) {
			bodyContent = matcher.group(1);
		}

		return bodyContent;
	}

	private void display() {
		isShown = !isShown;
		setVisible(isShown);
	}

	@Override
	public void setVisible(boolean visible) {
		// The consumer is pushed before super.setVisible because a modal show blocks; nothing is
		// registered when there is no current app state.
		RvAppState.ifCurrent(as -> {
			if (visible)
				as.pushConsumer(this);
			else
				as.removeConsumer(this);
		});
		super.setVisible(visible);
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		if(e.getKeyCode()==e.VK_ESCAPE)
			setVisible(false);
		// Every key event counts as consumed while the dialog is registered, not only Escape.
		return true;
	}
}
