/*
 * Builds a closable text notification for the notification manager: a title bar with an exit
 * button above a wrapping text area, all inside an inner panel that render hands back. Changes to
 * the title or text call notifyUpdate, which asks the manager to refresh its GUI. The notification
 * also keeps a tag list seeded with "Message" and an id set through setId.
 */
package components.notification;

import java.awt.Component;
import java.util.ArrayList;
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

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import util.components.RvIconHelper;
import util.orga.RvMessageManager;

public class Message extends JPanel implements IRvNotification {

	private static final long serialVersionUID = 2703316629242484504L;
	/**
	 * Tags are kept in insertion order and may repeat; removing a tag drops only the first equal
	 * entry.
	 */
	private List<String> m_tags = new ArrayList<String>();
	private int m_id = -1;
	private static final StandardNotificationType m_type = StandardNotificationType.MESSAGE;
	
	private JTextArea m_textArea;
	private JLabel m_title = new JLabel("Message");
	private RvNotificationsManager m_manager;
	private JButton m_buttonExit;
	private JPanel m_panel;
	private JPanel m_message;

	public Message(RvNotificationsManager manager) {
		
		IRvNotification thisNotif = this;
		
		m_manager = manager;
		m_tags.add("Message");
		m_message = new JPanel();
		m_message.setLayout(new MigLayout("", "[grow]", "[][grow]"));
		m_panel = new JPanel() ;
		m_message.add(m_panel, "cell 0 0,grow");
		m_panel.setLayout(new MigLayout("", "[grow][]", "[]"));
		Component glue = Box.createHorizontalGlue();
		Box buttonPanelExit = Box.createHorizontalBox();
		m_panel.add(buttonPanelExit, "cell 0 0,grow");
		buttonPanelExit.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		buttonPanelExit.add(m_title);
		buttonPanelExit.add(glue);
		m_buttonExit = new JButton("X");
		m_panel.add(m_buttonExit, "cell 1 0");
		// The exit listener comes from the manager and is built for this notification, so closing
		// is handled there.
		m_buttonExit.addActionListener(manager.getExitAction(thisNotif));
		
		m_textArea = new JTextArea();
		m_textArea.setWrapStyleWord(true);
		m_message.add(m_textArea, "flowx,cell 0 1,grow");
		m_textArea.setLineWrap(true); 
		m_textArea.setText("Texte par défaut");
		m_textArea.setOpaque(false);

		m_message.validate();
	}

	@Override
	public void setId(int id) {
		this.m_id = id;
	}

	@Override
	public int getId() {
		// Any negative id reads back as -1, so setId(-7) followed by getId() gives -1.
		return m_id < 0 ? -1 : m_id;
	}

	@Override
	public StandardNotificationType getType() {
		return m_type;
	}

	@Override
	public void setText(String myText) {
		// The text area's maximum size is capped to the manager's message dimension before the new
		// text goes in.
		m_textArea.setMaximumSize(MySurveyNotificationsManager.DIMENSION_OF_MESSAGE_NOTIFICATION);
		m_textArea.setText(myText);		
		
		this.notifyUpdate();
	}

	@Override
	public void setTitle(String myTitle) {
		// Titles longer than 40 characters are cut to their first 40 and given a " ..." suffix, so
		// a 50-character title becomes 44 characters; a title of exactly 40 is kept whole. A null
		// title throws.
		if (myTitle.length()>40)
			myTitle=myTitle.substring(0, 40)+" ...";
		m_title.setText(myTitle);
		
		this.notifyUpdate();
	}

	@Override
	public String getTitle() {
		return m_title.getText();
	}

	@Override
	public JPanel render(NotificationsUtil.RenderContext context) {
		
		// HOVER shows a text X on the exit button and LIST swaps it for a 16-pixel icon; any other
		// context leaves the button as the last render set it.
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
		
		// A fresh border is set on every call, and callers receive the inner panel, not this
		// Message.
		m_message.setBorder(new CompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory.createEmptyBorder(1, 5, 0, 5)));
		m_message.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.getPreferredSize();
		return m_message;
	}
	
	@Override
	public void notifyUpdate() {		
		m_manager.updateGUI();
	}
	
	@Override
	public AbstractButton getExitButton() {
		return m_buttonExit;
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
