/*
 * Implements a group-publication subscription notification that is itself the Swing panel it
 * renders. A header row shows an icon, the title, a delete button, a subscribe button, a creation
 * date, the originating user and a details toggle. A collapsible details area holds the group
 * label, validate and ignore buttons and an editable comment. The factory fills it through the
 * setters after construction, and the caller's listeners are attached to the validate, ignore and
 * subscribe buttons. render only adjusts the exit button for the context and returns this panel.
 * getMessages always returns null and addMessage does nothing.
 */
package components.notification;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.INotificationFactory;
import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.NotNull;

import util.components.RvIconHelper;
import util.gen.RvUtilDate;
import util.orga.RvMessageManager;

/**
 * Notification d'abonnement à une publication de groupe, avec des actions pour valider ou ignorer la demande
 */
public class SubscriptionNotification extends JPanel implements IRvNotification {
	private static final long			serialVersionUID			= 7318150672720215839L;
	private static final String			ICONS_COMPONENTS_SUBSCRIPTION_PANEL	= "icons/components/subscriptionPanel/";
	private final static String			INS_0						= "ins 0";
	private List<String>				m_tags						= new ArrayList<String>();
	/**
	 * Holds this panel; the listeners and render use it.
	 */
	private SubscriptionNotification	that;
	private JPanel						m_panelDetails;
	@NotNull
	private RvNotificationsManager		m_manager;

	private int							m_id						= -1;
	private final static StandardNotificationType m_type = StandardNotificationType.SUBSCRIPTIONNOTIFICATION;

	private JLabel						m_title;
	private JLabel						m_groupeNomDu;
	private JButton						m_btnActionValidate;
	private JButton						m_btnActionHide;
	private JButton						m_btnPoubelle;
	private JTextArea					m_commentArea;
	private JLabel						m_lbOriginUser;
	private JButton						m_btnSubscribe;
	/**
	 * The last context passed to render, starting at HOVER; the details toggle checks it.
	 */
	private NotificationsUtil.RenderContext	m_context				= NotificationsUtil.RenderContext.HOVER;

	/** Constructeur de la notification */
	public SubscriptionNotification(@NotNull RvNotificationsManager manager) {
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		m_manager = manager;
		that = this;
		m_tags.add("Abonnements");
		m_tags.add("En attente");

		// The toggle swaps between these two: a 2px rounded black line while details are open, an
		// etched border otherwise.
		final Border selectedBorder = new LineBorder(new Color(0, 0, 0), 2, true);
		final Border defaultBorder = new EtchedBorder(EtchedBorder.LOWERED, null, null);
		that.setBorder(defaultBorder);

		// One growing column with two rows: the header panel in row 0 and the details panel in row
		// 1.
		this.setLayout(new MigLayout(INS_0, "[grow]", "[][grow]"));

		// Titre de la publication
		JPanel panel = new JPanel();
		panel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		this.add(panel, "cell 0 0,grow");
		// Five header columns: icon or subscribe button, title or date, title or user, a growing
		// spacer, and delete or details buttons.
		panel.setLayout(new MigLayout(INS_0, "[48.00][124.00][90.00][grow][:44.00:40px]", "[grow][grow]"));

		// Icône du titre
		JLabel lb_titleIcon = new JLabel();
		lb_titleIcon.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "share_orange", 14));
		panel.add(lb_titleIcon, "cell 0 0,alignx center,growy");
		m_title = new JLabel("Nom de la Publication");
		m_title.setFont(new Font("Tahoma", Font.BOLD, 11));
		// The title spans header cells 1 and 2 of row 0.
		panel.add(m_title, "cell 1 0 2 1");

		// Bouton permettant de supprimé la notification
		m_btnPoubelle = new JButton();
		m_btnPoubelle.addActionListener((ActionEvent e) -> {
				manager.getExitAction(that);
			});
		m_btnPoubelle.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "pouby_16.png", 16));
		m_btnPoubelle.setMaximumSize(new Dimension(40, 40));
		// The manager's exit action is attached only when a manager was given.
		if (m_manager != null) {
			m_btnPoubelle.addActionListener(m_manager.getExitAction(that));
		}
		panel.add(m_btnPoubelle, "cell 4 0,alignx center,growy");

		// Détails sur la notification
		JLabel lb_date = new JLabel();
		// The date is taken once here, so the label shows when the notification was built.
		String dateStr = RvUtilDate.getDateLongFR();
		m_btnSubscribe = new JButton("");
		// This listener does nothing; setActionSubscribe adds further listeners beside it.
		m_btnSubscribe.addActionListener((ActionEvent e) -> {

			});
		m_btnSubscribe.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "import-file.png", 16));
		m_btnSubscribe.setMaximumSize(new Dimension(40, 40));
		m_btnSubscribe.setMargin(new Insets(0, 0, 0, 0));
		panel.add(m_btnSubscribe, "cell 0 1,alignx center");
		lb_date.setText(dateStr);
		panel.setBackground(null);
		panel.add(lb_date, "cell 1 1");
		m_lbOriginUser = new JLabel("Jean Dupont");
		panel.add(m_lbOriginUser, "cell 2 1");

		JToggleButton btn_details = new JToggleButton();
		btn_details.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "infos_16.png", 16));
		btn_details.setMaximumSize(new Dimension(40, 30));
		btn_details.addActionListener((ActionEvent e) -> {
				// The details area follows the toggle state. In the hover context the panel is
				// re-hovered through the application's current notification manager, not through
				// m_manager.
				m_panelDetails.setVisible(btn_details.isSelected());
				if (btn_details.isSelected()) { // Bordure épaisse si les détails sont affichés sinon bordure fine
					that.setBorder(selectedBorder);
				} else {
					that.setBorder(defaultBorder);
				}
				if (m_context == NotificationsUtil.RenderContext.HOVER) {
					MySurveyAppState.getCurrent().getNotificationManager().makeNotificationHover(that);
				}
			});
		panel.add(btn_details, "cell 4 1,alignx center");

		m_panelDetails = new JPanel();
		// With hidemode 1 the hidden details panel takes zero size while its gaps are kept.
		this.add(m_panelDetails, "hidemode 1,cell 0 1,grow");
		m_panelDetails.setLayout(new MigLayout(INS_0, "[grow,fill]", "[][grow,fill]"));

		JPanel panel_2 = new JPanel();
		m_panelDetails.add(panel_2, "cell 0 0,grow");
		// Columns: group label, growing spacer, validate button, ignore button.
		panel_2.setLayout(new MigLayout(INS_0, "[227.00][grow][::40px][::52.00px,grow]", "[]"));

		m_groupeNomDu = new JLabel("Groupe: /");
		panel_2.add(m_groupeNomDu, "cell 0 0");

		m_btnActionHide = new JButton();
		m_btnActionHide.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "deleted.png", 16));

		m_btnActionValidate = new JButton();

		m_btnActionValidate.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "check.png", 16));
		panel_2.add(m_btnActionValidate, "cell 2 0,alignx center");
		panel_2.add(m_btnActionHide, "cell 3 0,alignx center");
		// Zone commentaire
		JScrollPane scrollPane = new JScrollPane();
		// Paired with line wrap, long comments wrap onto new rows instead of scrolling sideways.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_panelDetails.add(scrollPane, "flowx,cell 0 1,grow");
		m_commentArea = new JTextArea();
		m_commentArea.setRows(1);
		m_commentArea.setColumns(1);
		m_commentArea.setWrapStyleWord(true);
		m_commentArea.setLineWrap(true);
		m_commentArea.setText("Default text");
		m_commentArea.setEditable(true);
		scrollPane.setViewportView(m_commentArea);
		// Fin zone commentaire
		m_commentArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
			}

			@Override
			public void changedUpdate(DocumentEvent arg0) {
			}
		});
		// A plain JButton reports unselected unless set otherwise, so the details area starts
		// hidden.
		m_panelDetails.setVisible(m_btnPoubelle.isSelected());
	}

	@Override
	public void setTitle(String myTitle) {
		// Titles longer than 50 characters are cut to their first 24; a 60-character title becomes
		// 24 characters, while a 50-character one is kept whole. The stored text is upper case, so
		// getTitle returns it upper-cased.
		if (myTitle.length() > 50) {
			myTitle = myTitle.substring(0, 24);
		}

		m_title.setText(myTitle.toUpperCase());
		notifyUpdate();
	}

	@Override
	public String getTitle() {
		return m_title.getText();
	}

	public void setGroupName(String name) {
		// Prefixes the name with "Groupe : ".
		m_groupeNomDu.setText("Groupe : " + name);
	}

	public void setOriginUser(String userName) {
		m_lbOriginUser.setText(userName);
	}

	public void setComment(String content) {
		m_commentArea.setText(content);
	}

	/** Paramètre la fonction à appeler si l'utilisateur accepte la demande d'abonnement de la publication */
	public void setActionValidate(ActionListener action) {
		// Listeners accumulate, so calling this twice makes both run on one click.
		m_btnActionValidate.addActionListener(action);
	}

	/** Ajoute un texte d'aide lorsque la souris est placée au dessus du bouton accepter la notif */
	public void setValidateTooltip(String text) {
		m_btnActionValidate.setToolTipText(text);
	}

	public Component getValidateButton() {
		return m_btnActionValidate;
	}

	/** Paramètre la fonction à appeler si l'utilisateur ignore la notification d'abonnement */
	public void setActionIgnore(ActionListener action) {
		// Adds to any listeners already on the ignore button rather than replacing them.
		m_btnActionHide.addActionListener(action);
	}

	/** Ajoute un texte d'aide lorsque la souris est placée au dessus du bouton ignorer la notif */
	public void setIgnoreTooltip(String text) {
		m_btnActionHide.setToolTipText(text);
	}

	public Component getIgnoreButton() {
		return m_btnActionHide;
	}

	/**
	 * Paramètrer la fonction de la notification si il s'agit d'une notification de lien d'abonnement
	 *
	 * @param action
	 */
	public void setActionSubscribe(ActionListener action) {
		// Joins the empty listener added in the constructor.
		m_btnSubscribe.addActionListener(action);
	}

	public void setSubscribeTooltip(String text) {
		m_btnSubscribe.setToolTipText(text);
	}

	public Component getSubscribeButton() {
		return m_btnSubscribe;
	}

	@Override
	public void setId(int id) {
		m_id = id;
	}

	@Override
	public int getId() {
		// Returned as stored, including -1 before setId.
		return m_id;
	}

	@Override
	public INotificationFactory getType() {
		return m_type;
	}

	@Override
	public Component render(NotificationsUtil.RenderContext context) {
		m_context = context;
		switch (m_context) {
			case LIST:
				getExitButton().setText("");
				getExitButton().setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "pouby_16.png", 16));
				break;
			case HOVER:
				getExitButton().setText("X");
				getExitButton().setIcon(null);
				break;
		}
		setAlignmentX(Component.LEFT_ALIGNMENT);
		this.getPreferredSize();
		// Made non-opaque so the container's background shows through the panel.
		that.setOpaque(false);
		return that;
	}

	@Override
	public void notifyUpdate() {
		m_manager.updateGUI();
	}

	@Override
	public AbstractButton getExitButton() {
		return m_btnPoubelle;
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
		// Appends every tag in order, duplicates included.
		for (String s : tags) {
			m_tags.add(s);
		}
	}

	@Override
	public void removeTags(String[] tags) {
		for (String s : tags) {
			// Removes only the first occurrence of each given tag.
			m_tags.remove(s);
		}
	}

	@Override
	public void removeTag(String tag) {
		m_tags.remove(tag);
	}

	@Override
	public void hover() {
		m_manager.makeNotificationHover(this);
	}

	@Override
	public RvMessageManager getMessages() {
		return null;
	}

	@Override
	public void addMessage(String string, String sText) {

	}

	@Override
	public void setText(String sText) {
		addInfo(sText);
	}
}
