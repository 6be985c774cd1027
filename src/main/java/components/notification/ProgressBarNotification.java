/*
 * Implements a progress notification as one Swing panel with a title, a wrapping text area, a
 * progress bar and an exit button, laid out on a MigLayout grid. Every setter changes its
 * component and then calls notifyUpdate, which asks the owning RvNotificationsManager to refresh
 * the GUI. Messages are optional: the first addMessage creates an RvMessageManager and adds a
 * "Details..." button that opens a dialog listing them, and finish and clear show or hide that
 * button. Tags and start time are kept here for the manager to read.
 */
package components.notification;

import IO.DialogResultOfProcess;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.INotificationFactory;
import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.orga.RvMessageManager;

/**
 * Notification component showing a title, a text and a progress bar
 */
public class ProgressBarNotification implements IRvNotifProgress {
	/**
	 * Longest title kept by setTitle; an 80-character title keeps its first 65 characters.
	 */
	public static final int			MAX_CHAR_TITLE		= 65;
	/**
	 * Starts with "Infos" from the constructor; duplicates are allowed because it is a plain list.
	 */
	private List<String>			m_tags				= new ArrayList<String>();
	/**
	 * Milliseconds since the epoch, taken from System.currentTimeMillis when the notification is
	 * built or when setStartTime is called again.
	 */
	protected long					m_iStartTime;

	@NotNull
	private RvNotificationsManager	m_manager;
	/** Optional messages information associated to this notification */
	@Nullable
	private RvMessageManager		m_messages;

	/**
	 * The panel that render returns; every child component is added to it here or in
	 * addButtonMessages.
	 */
	private JPanel					m_notif				= new JPanel();
	private RvProgressBar			m_progressBar;
	private JTextArea				m_textArea;

	private final static StandardNotificationType m_type = StandardNotificationType.PROGRESSBAR;

	/**
	 * Stays -1 until the manager calls setId.
	 */
	private int						m_id				= -1;
	private JButton					m_btnExit;
	@Nullable
	private JButton					m_btnMessages;
	private JLabel					m_title				= new JLabel("Empty title bar_______________________");

	public RvNotificationsManager getManager() {
		return m_manager;
	}

	@Override
	public RvMessageManager getMessages() {
		return m_messages;
	}

	/**
	 * The grid has a growing first column (at least 300px) and a 24-wide second column, and rows
	 * for title, text and progress bar. Column 1 holds the exit button in row 0, and later the
	 * Details button in row 2.
	 */
	public ProgressBarNotification(RvNotificationsManager manager) {
		m_manager = manager;
		m_tags.add("Infos");
		Box buttonPanelExit = Box.createHorizontalBox();
		buttonPanelExit.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		buttonPanelExit.add(m_title);

		m_notif.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		m_textArea = new JTextArea();
		m_textArea.setLineWrap(true);
		m_textArea.setMinimumSize(new Dimension(300, 0));
		m_textArea.setWrapStyleWord(true);
		m_textArea.setText("Texte par défault");
		m_textArea.setOpaque(false);

		m_progressBar = new RvProgressBar();
		m_notif.setLayout(new MigLayout("", "[300px:n,grow,fill][24.00]", "[14px][grow][21px]"));
		m_notif.add(buttonPanelExit, "cell 0 0,growx,aligny top");

		m_btnExit = new JButton();
		m_notif.add(m_btnExit, "cell 1 0");
		// The manager supplies the exit behaviour, so closing is handled by the manager and not by
		// this class.
		m_btnExit.addActionListener(manager.getExitAction(this));
		m_notif.add(m_textArea, "cell 0 1,growx");

		m_notif.add(m_progressBar, "cell 0 2,growx,aligny top");
		setStartTime();
	}

	@Override
	public void setId(int id) {
		m_id = id;
	}

	@Override
	public int getId() {
		// Every negative id is reported as -1, so setId(-5) reads back as -1.
		return m_id < 0 ? -1 : m_id;
	}

	@Override
	public String getTitle() {
		return m_title.getText();
	}

	@Override
	public INotificationFactory getType() {
		return m_type;
	}

	@Override
	public void setText(@Nullable String myText) {
		// A null text is shown as an empty area instead of being passed to the text area.
		if (myText == null) {
			myText = "";
		}
		m_textArea.setText(myText);
		notifyUpdate();
	}

	@Override
	public void setTitle(String myTitle) {
		// Titles up to MAX_CHAR_TITLE characters are kept whole.
		if (myTitle.length() > MAX_CHAR_TITLE) {
			myTitle = myTitle.substring(0, MAX_CHAR_TITLE);
		}

		m_title.setText(myTitle);
		notifyUpdate();
	}

	@Override
	public void setPercent(@Nullable Float fPercent) {
		// A null percentage is ignored entirely, with no GUI refresh.
		if (fPercent == null) {
			return;
		}
		boolean bShow;
		// Negative values hide the bar. Values of 100 or more are clamped to 100 and also hide it,
		// so the bar shows only for 0 up to 100 exclusive: 42.5 shows at 42.5, and 150 is stored
		// as 100 and hidden.
		if (fPercent < 0) {
			bShow = false;
		} else if (fPercent >= 100) {
			fPercent = 100f;
			bShow = false;
		} else {
			bShow = true;
		}
		m_progressBar.setVisible(bShow);
		m_progressBar.setProgress(fPercent);
		notifyUpdate();
	}

	@Override
	public void finish() {
		// Runs the interface's default finish first, then hides the bar. The Details button is
		// shown only if at least one message was logged.
		IRvNotifProgress.super.finish();
		m_progressBar.setVisible(false);
		if (m_btnMessages != null && getMessages() != null) {
			m_btnMessages.setVisible(!getMessages().isEmpty());
		}
	}

	@Override
	public JPanel render(NotificationsUtil.RenderContext context) {
		// In the list the exit button shows an icon; in the hover popup it shows a plain "X".
		switch (context) {
			case LIST:
				getExitButton().setText("");
				getExitButton().setIcon(RvIconHelper.setImageIcon("icons/components/subscriptionPanel/", "pouby_16.png", 16));
				break;
			case HOVER:
				getExitButton().setText("X");
				getExitButton().setIcon(null);
				break;
		}
		m_notif.setBorder(new CompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory.createEmptyBorder(1, 5, 0, 5)));
		m_notif.getPreferredSize();
		// Caps the width two pixels below the context width and the height at the current
		// preferred height, so the panel does not stretch vertically in a box layout.
		m_notif.setMaximumSize(new Dimension(context.getWidth() - 2, (int) m_notif.getPreferredSize().getHeight()));
		m_notif.setAlignmentX(0.0f);

		return m_notif;
	}

	@Override
	public void notifyUpdate() {
		m_manager.updateGUI();
	}

	@Override
	public AbstractButton getExitButton() {
		return m_btnExit;
	}

	@Override
	public List<String> getTags() {
		return m_tags;
	}

	@Override
	public void addTag(String tag) {
		m_tags.add(tag);
	}

	@Override
	public void addTags(String[] tags) {
		// Adds every array element in order, duplicates included.
		java.util.Collections.addAll(m_tags, tags);
	}

	@Override
	public void removeTag(String tag) {
		// List.remove(Object) drops only the first matching tag.
		m_tags.remove(tag);
	}

	@Override
	public void removeTags(String[] tags) {
		for (String s : tags) {
			m_tags.remove(s);
		}
	}

	public RvProgressBar getProgressBar() {
		return m_progressBar;
	}

	@Override
	public void hover() {
		m_manager.makeNotificationHover(this);
	}

	@Override
	public void addMessage(String sKey, String sText) {
		// On the first message the manager is created and the button added. The second
		// addButtonMessages call then returns false, because the button already exists.
		if (m_messages == null) {
			m_messages = new RvMessageManager();
			addButtonMessages();
		}
		m_messages.logMessage(sKey, sText);
		addButtonMessages();
	}

	/**
	 * Ajoute un bouton pour voir la liste des messages UNIQUEMENT si il n'est pas déjà visible
	 *
	 * @return Boolean true si le bouton a été ajouter false sinon
	 */
	protected boolean addButtonMessages() {
		// At most one Details button is ever created; later calls are no-ops.
		if (m_btnMessages != null) {
			return false;
		}
		m_btnMessages = new JButton("Details...");
		m_notif.add(m_btnMessages, "cell 1 2");
		// m_messages and the title are read when the button is clicked, so the dialog shows the
		// messages logged up to that moment.
		m_btnMessages.addActionListener((ActionEvent e) -> {
				DialogResultOfProcess dlg = new DialogResultOfProcess(MySurveyAppState.getCurrent().getApplicationFrame(), "Detailed Results",
						m_title.getText(), m_messages.getAllMessagesAsString());
				dlg.setVisible(true);
			});
		return true;
	}

	@Override
	public void clear() {
		// The button is only hidden, not removed. A later addMessage therefore creates a new
		// manager but leaves the button hidden until finish re-checks it.
		m_messages = null;
		if (m_btnMessages != null) {
			m_btnMessages.setVisible(false);
		}
	}

	@Override
	final public void setStartTime() {
		m_iStartTime = System.currentTimeMillis();
	}

	@Override
	public long getStartTime() {
		return m_iStartTime;
	}

	@Override
	public long getTimeElapsed() {
		// Milliseconds since the last setStartTime.
		return System.currentTimeMillis() - m_iStartTime;
	}
}
