/*
 * Builds a notification panel with a bold uppercase title, an exit button, wrapping text and an
 * action button in its lower right corner. Unlike Message, the panel itself is the rendered
 * component: render returns this instance. Callers attach behaviour through setAction, which
 * forwards clicks with the notification as the event source, and may relabel the action button.
 * Text and title changes call notifyUpdate, which repaints locally and asks the manager to
 * refresh.
 */
package components.notification;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import util.components.RvIconHelper;
import util.orga.RvMessageManager;

public class MessageWithAction extends JPanel implements IRvNotification {

	private static final long serialVersionUID = -6785104035489165107L;
	private RvNotificationsManager m_manager;
	private int m_id = -1;
	private JLabel m_title;
	private JTextArea m_textPane;

	private static final StandardNotificationType m_type = StandardNotificationType.MESSAGEWITHACTION;

	private JButton m_btnAction;
	/**
	 * Refers to this same instance; render returns it, and it is set as the source of forwarded
	 * action events.
	 */
	private MessageWithAction m_message;
	private JButton m_btnExit;
	private List<String> m_tags = new ArrayList<String>();

	private JPanel m_panel;

	public MessageWithAction(RvNotificationsManager manager) {
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		m_manager = manager;
		m_message = this;
		m_tags.add("Message");
		m_tags.add("En attente");

		// Two columns (growing content, narrow buttons) and three rows (title bar, text, action
		// button); the title and action rows are at least 25 pixels high.
		this.setLayout(new MigLayout("", "[grow][]", "[25px:n][grow][25px:n]"));
		m_panel = new JPanel();
		m_panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		m_panel.setOpaque(false);
		this.add(m_panel, "cell 0 0,growy");
		m_panel.setLayout(new MigLayout("ins 1", "[997.00,grow,fill]", "[grow]"));

		m_title = new JLabel("NOTIFICATION");
		m_title.setFont(new Font("Tahoma", Font.BOLD, 11));
		m_panel.add(m_title, "cell 0 0,growy");

		m_btnExit = new JButton("X");
		this.add(m_btnExit, "cell 1 0,grow");
		m_btnExit.addActionListener(manager.getExitAction(this));

		m_textPane = new JTextArea();
		m_textPane.setMinimumSize(new Dimension(150, (int) m_message.getSize().getHeight()));

		m_textPane.setWrapStyleWord(true);
		m_textPane.setLineWrap(true); 
		m_textPane.setText("Default text");
		m_textPane.setOpaque(false);
		// The text spans both columns of the middle row.
		this.add(m_textPane, "cell 0 1 2 1,growx,aligny top");

		m_btnAction = new JButton("");
		m_btnAction.addActionListener(event -> {
		});
		m_btnAction.setIcon(new ImageIcon(MessageWithAction.class.getResource("/PROGRAMDATA/RESOURCES/icons/components/subscriptionPanel/localize.png")));
		m_btnAction.setSelectedIcon(new ImageIcon(MessageWithAction.class.getResource("/PROGRAMDATA/RESOURCES/icons/components/subscriptionPanel/localize.png")));
		this.add(m_btnAction, "cell 1 2,growx");
	}

	@Override
	public void setId(int id) {
		m_id = id;
	}

	@Override
	public int getId() {
		return m_id < 0 ? -1 : m_id;
	}
	
	@Override
	public StandardNotificationType getType() {
		return m_type;
	}

	@Override
	public void setText(String myText) {
		m_textPane.setText(myText);
		// Clearing the fixed preferred size lets the next layout compute it from the new text;
		// doLayout then pins the new value again.
		this.setPreferredSize(null);
		this.notifyUpdate();
	}

	@Override
	public void setTitle(String myTitle) {
		// The title is cut to its first 25 characters, with no suffix, and then uppercased:
		// "Survey results are ready for review" becomes "SURVEY RESULTS ARE READY ".
		if (myTitle.length() > 25)
			myTitle = myTitle.substring(0, 25);
		m_title.setText(myTitle.toUpperCase());
		this.notifyUpdate();
	}

	@Override
	public String getTitle() {
		return m_title.getText();
	}

	/**
	 * Each call adds another listener, so actions accumulate rather than replace one another. The
	 * wrapper changes the event source from the button to this notification before delegating, so
	 * the listener can tell which notification was clicked.
	 */
	public void setAction(ActionListener theAction) {
		ActionListener theNewAction = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				e.setSource(m_message);
				theAction.actionPerformed(e);

			}
		};
		m_btnAction.addActionListener(theNewAction);
	}

	@Override
	public JPanel render(NotificationsUtil.RenderContext context) {
		switch (context) {
		case HOVER:
			this.getExitButton().setText("X");
			this.getExitButton().setIcon(null);
			break;

		case LIST:
			this.getExitButton().setText("");
			this.getExitButton().setIcon(RvIconHelper.setImageIcon("icons/components/subscriptionPanel/", "pouby_16.png", 16));

			break;

		default:

			break;

		}
		this.getPreferredSize();
		return m_message;
	}
	
	@Override
	public void notifyUpdate() {
		m_textPane.revalidate();
		m_textPane.repaint();
		m_manager.updateGUI();
		repaint();
	}

	@Override
	public AbstractButton getExitButton() {
		return this.m_btnExit;
	}

	public AbstractButton getActionButton() {
		return this.m_btnAction;
	}

	public void setSubscribeTooltip(String text) {
		m_btnAction.setToolTipText(text);
	}

	public void setButtonText(String text) {
		m_btnAction.setText(text);
	}

	public void setButtonTextAndIcon(String text, Icon icon) {
		m_btnAction.setText(text);
		m_btnAction.setIcon(icon);
	}

	@Override
	public List<String> getTags() {
		// Returns the live list, so changes made by callers affect this notification's tags;
		// "Message" and "En attente" are present from construction until they are removed.
		return m_tags;
	}

	@Override
	public void addTag(String tag) {
		m_tags.add(tag);
	}

	@Override
	public void addTags(String[] tags) {
		for (String tag : tags)
			m_tags.add(tag);
	}

	@Override
	public void removeTag(String tag) {
		m_tags.remove(tag);
	}

	@Override
	public void removeTags(String[] tags) {
		for (String tag : tags)
			m_tags.remove(tag);
	}

	@Override
	public void doLayout() {
		super.doLayout();
		// Freezes the preferred size that the layout just computed, so later queries return it
		// unchanged until setText clears it.
		this.setPreferredSize(this.getPreferredSize());
	}
	
	@Override
	public void hover() {
		m_manager.makeNotificationHover(this);
	}
	
	@Override
	public void addMessage(String string, String sText) {
		
	}

	@Override
	public RvMessageManager getMessages() {
		return null;
	}

}
