/*
 * Builds and keeps up to date the horizontal toolbar above a generic GC element panel: four
 * view-orientation radios, display toggles, item action buttons, a folder button and a label with
 * the current item's name. The constructor builds all controls once through createToolBar, and
 * their actions call back into the shared panel, which holds the real display and item state.
 * updateToolbar reads the panel's current item and display codes to show, enable, select and
 * relabel controls, and it does nothing until construction has finished. setviewFromButtons turns
 * the selected view radio into display codes for the panel, then refreshes the toolbar so both
 * stay in step.
 */
package orys.view.platines;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import orys.object.RvElementGCItem;

import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.components.RvProgressBar;

/**
 * Keeps a reference to each control so that updateToolbar can change its visibility, enablement,
 * selection and tooltip after the toolbar is built.
 */
public class RvElementGCGenericPanelMenuManager {

	/**
	 * The panel that the toggles flip flags on and the buttons run actions against; it is set once
	 * in the constructor.
	 */
	private RvElementGCGenericPanel m_panel;

	/**
	 * Built once in the constructor and handed out through getToolBar for embedding; it is never
	 * rebuilt.
	 */
	private JToolBar m_toolBar;

	public JToolBar getToolBar() {
		return m_toolBar;
	}
	/**
	 * View radios; setviewFromButtons derives display codes from whichever one is selected, and
	 * updateToolbar selects one to mirror the panel's current display.
	 */
	private JRadioButton m_Button_frontview = null;
	private JRadioButton m_Button_backview = null;
	private JRadioButton m_Button_sideview = null;
	private JRadioButton m_Button_topview = null;

	/**
	 * Display toggles; each action negates the panel's current flag rather than reading the
	 * button's own selected state, so button and flag stay matched only if their initial values
	 * agree.
	 */
	private JRadioButton m_switchShowGridButton = null;
	private JRadioButton m_switchShowTheoricButton = null;
	private JRadioButton m_switchShowImageButton = null;
	private JRadioButton m_switchShowEcartsZButton = null;

	private JRadioButton m_switchWithContrastButton = null;
	private JRadioButton m_preferAsBuiltButton = null;

	/**
	 * Item actions; updateToolbar enables or hides them according to the item's localization,
	 * operation permission, family and real data.
	 */
	private  JButton m_detectButton = null;
	private  JButton m_manualButton = null;
	private  JButton  m_fitToPointCloudButton = null; 
	private  JButton m_eraseAsBuiltVersion = null;
	private JButton m_openFolderButton = null;
	private  JLabel m_labelNomItem = null;
	
	private RvProgressBar m_itemProgressBar = new RvProgressBar() ;

	/**
	 * Set only at the very end of createToolBar; updateToolbar dereferences every control field,
	 * so it returns early while this is false.
	 */
	private  boolean toolbarFullyCreated = false;

	/**
	 * The panel must already answer areEcartsZShown and getItem, because createToolBar calls them
	 * while building.
	 */
	public RvElementGCGenericPanelMenuManager(RvElementGCGenericPanel panel) {
		m_panel = panel;
		m_toolBar = createToolBar();
	}

	/**
	 * Lays out two bordered sub-toolbars (views plus toggles, then item actions) separated by a
	 * separator, and then horizontal glue that pushes the folder button and the name label to the
	 * right end.
	 */
	private JToolBar createToolBar() {
		JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
		toolbar.setFloatable(false);

		// Relative icon folder shared by all buttons; the cube view icons come from its "cube/"
		// subfolder.
		final String iconPath = "DAC/ICONS/";
		final int iconSize = 26;

		JToolBar viewButtonsBar = new JToolBar();
		viewButtonsBar.setBorder(BorderFactory
				.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));
		{
			{

				// The empty translation gives icon-only buttons, so the tooltip key is the only
				// text that tells the user what a button does.
				RvTranslation tr = RvTranslation.EMPTY;
				String cubeIconPath = iconPath + "cube/";

				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.frontView");
				List<String> radioIconStates = ButtonFeatures.createIconStates("front.png", "front_sel.png",
						"front_hov.png");
				JRadioButton radio = ButtonFeatures.createRadioButton(tr, radioIconStates, cubeIconPath, null, null, tooltip,
						iconSize);
				// All four view radios share this listener instead of having their own Action,
				// because setviewFromButtons inspects all four selection states together.
				radio.addActionListener(e ->{setviewFromButtons();});
				viewButtonsBar.add(radio);
				m_Button_frontview = radio;

				tooltip = new RvTranslation("RvElementGCPanel.ttc.backView");
				List<String> radioIconStates2 = ButtonFeatures.createIconStates("back.png", "back_sel.png", "back_hov.png");
				radio = ButtonFeatures.createRadioButton(tr, radioIconStates2, cubeIconPath, null, null, tooltip, iconSize);
				radio.addActionListener(e ->{setviewFromButtons();});
				// Only the back view gets a dedicated disabled icon, because it is the only view
				// radio that updateToolbar disables (for certain families).
				radio.setDisabledIcon(RvIconHelper.setImageIcon(cubeIconPath, "back_inactive.png", iconSize));
				viewButtonsBar.add(radio);
				m_Button_backview = radio;

				tooltip = new RvTranslation("RvElementGCPanel.ttc.sideView");
				List<String> radioIconStates3 = ButtonFeatures.createIconStates("right.png", "right_sel.png", "right_hov.png");
				radio = ButtonFeatures.createRadioButton(tr, radioIconStates3, cubeIconPath, null, null, tooltip, iconSize);
				radio.addActionListener(e ->{setviewFromButtons();});
				viewButtonsBar.add(radio);
				m_Button_sideview = radio;

				tooltip = new RvTranslation("RvElementGCPanel.ttc.topView");
				List<String> radioIconStates4 = ButtonFeatures.createIconStates("top.png", "top_sel.png", "top_hov.png");
				radio = ButtonFeatures.createRadioButton(tr, radioIconStates4, cubeIconPath, null, null, tooltip, iconSize);
				radio.addActionListener(e ->{setviewFromButtons();});
				viewButtonsBar.add(radio);
				m_Button_topview = radio;
			}

			{
				String iconStd = "grille.png";
				String iconSelected = iconStd;
				String iconHovered = iconStd;
				String iconSelectedHovered = iconStd;
				JRadioButton radio;

				String actionCmd = null;

				RvTranslation tr = RvTranslation.EMPTY;

				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideGrid");

				// Inverts the panel's grid flag and then forces a redraw; the image, deviation and
				// contrast toggles call updateMySupport instead.
				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
						m_panel.setIsGridShown_DUM( ! m_panel.isGridShown());
						m_panel.forcePanelToRedraw();
					}
				};

				radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);
				viewButtonsBar.add(radio);
				m_switchShowGridButton = radio;
				// Grid, theoretical and image buttons start selected without asking the panel,
				// whereas the deviation button below copies the panel's actual value.
				m_switchShowGridButton.setSelected(true);
			}

			{
				String iconStd = "square_gray.png";
				String iconSelected = "square_orange.png";
				String iconHovered = iconSelected;
				String iconSelectedHovered = iconSelected;
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideTheoricalRepresentation");//Affichage applique orange et inclinaisons du plan theorique

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
						// Delegates the whole toggle to showTheoric with the negated current
						// value; no redraw call is made here.
						m_panel.showTheoric(!m_panel.isTheoricShown());		
					}
				};				
				JRadioButton radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);
				viewButtonsBar.add(radio);
				m_switchShowTheoricButton = radio;
				m_switchShowTheoricButton.setSelected(true);
			}

			{
				String iconStd = "img.png";
				String iconSelected = iconStd;
				String iconHovered = iconStd;
				String iconSelectedHovered = iconStd;
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideImage");

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {

						m_panel.setIsImageShown_DUM(!m_panel.isImageShown());
						m_panel.updateMySupport();					}
				};

				JRadioButton radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);

				viewButtonsBar.add(radio);
				m_switchShowImageButton = radio;
				m_switchShowImageButton.setSelected(true);
			}

			{
				String iconStd = "clouddeviation.png";
				String iconSelected = "clouddeviationselect.png";
				String iconHovered = "clouddeviationselect.png";
				String iconSelectedHovered = "clouddeviation.png";
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.afficherEcartsPlaneite");

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {

						m_panel.setAreEcartsZShown_DUM(!m_panel.areEcartsZShown());
						m_panel.updateMySupport();
					}
				};
				JRadioButton radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);
				viewButtonsBar.add(radio);
				m_switchShowEcartsZButton = radio;
				// Initial selection is taken from the panel, so it matches whatever deviation
				// state the panel starts in.
				m_switchShowEcartsZButton.setSelected(m_panel.areEcartsZShown());
			}

			{
				String iconStd = "contrastes.png";
				String iconSelected = iconStd;
				String iconHovered = iconStd;
				String iconSelectedHovered = iconStd;
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.withOrWithoutContrast");

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
						m_panel.setIsContrastAdjusted_DUM(!m_panel.isContrastAdjusted());
						m_panel.updateMySupport();
					}
				};

				JRadioButton radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);

				viewButtonsBar.add(radio);
				// Contrast and as-built buttons start unselected.
				m_switchWithContrastButton = radio;
			}

			{
				String iconStd = "triedre.png";
				String iconSelected = iconStd;
				String iconHovered = iconStd;
				String iconSelectedHovered = iconStd;
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.Asbuilt-theoricPlane");
			
				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
					
						// Only flips the panel's as-built preference; no refresh call follows
						// here.
						m_panel.setPreferAsBuiltWhenRelevant(!m_panel.preferAsBuiltWhenRelevant());
					}
				};

				JRadioButton radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);

				viewButtonsBar.add(radio);
				m_preferAsBuiltButton = radio;
			}
		}

		toolbar.add(viewButtonsBar);
		toolbar.addSeparator();

		viewButtonsBar = new JToolBar();
		viewButtonsBar.setBorder(BorderFactory
				.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));
		{
			viewButtonsBar.addSeparator();

			m_panel.getItem();

			{
				String iconStd = "refresh_blue_big.png";
				String iconSelected = iconStd;
				String iconHovered = iconStd;
				String iconSelectedHovered = iconStd;
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.(re)Detect");

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
						// Runs detection on the panel's current item; updateToolbar disables this
						// button when operation code 2 is not allowed.
						m_panel.performDetectionCurrentItem();
					}
				};

				JButton button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);
				viewButtonsBar.add(button);

				viewButtonsBar.addSeparator();

				m_detectButton = button;
				m_detectButton.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "refresh_inactive", iconSize));
			}

			{
				String iconStd = "manual.png";
				String iconSelected = iconStd;
				String iconHovered = iconStd;
				String iconSelectedHovered = iconStd;
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.manualInput");

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
						// Starts manual input by seeding the real data from the theoretical data
						// of the current item.
						m_panel.initializeRealFromTheoricCurrentItem();
					}
				};

				JButton button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);
				viewButtonsBar.add(button);
				viewButtonsBar.addSeparator();
				m_manualButton = button;
				m_manualButton.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "manual_inactive", iconSize));
			}

			{
				String iconStd = "cloudfit.png";
				String iconSelected = "cloudfitselect.png";
				String iconHovered = "cloudfitselect.png";
				String iconSelectedHovered = "cloudfit.png";
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.fitToPointCloud");

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
						// Enabled by updateToolbar only for an anchor plate that allows operation
						// code 2 and has real data.
						m_panel.fitToPointCloudCurrentItem();
					}
				};

				JButton button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);
				viewButtonsBar.add(button);
				viewButtonsBar.addSeparator();
				m_fitToPointCloudButton = button;
				m_fitToPointCloudButton.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "cloudfit", iconSize));
			}

			{
				String iconStd = "erase.png";
				String iconSelected = "eraseselect.png";
				String iconHovered = "eraseselect.png";
				String iconSelectedHovered = "erase.png";
				String actionCmd = null;
				RvTranslation tr = RvTranslation.EMPTY;
				RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.eraseAsBuilt");

				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent e) {
						// Clears the real data of the current item; updateToolbar never changes
						// this button's state.
						m_panel.clearRealDataCurrentItem();
					}
				};

				JButton button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
						actionCmd, action, tooltip, iconSize);
				viewButtonsBar.add(button);
				viewButtonsBar.addSeparator();
				m_eraseAsBuiltVersion = button;
				m_eraseAsBuiltVersion.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "erase", iconSize));
			}
		}
		toolbar.add(viewButtonsBar);

		{
			String iconStd = "folder.png";
			String iconSelected = iconStd;
			String iconHovered = iconStd;
			String iconSelectedHovered = iconStd;
			String actionCmd = null;
			RvTranslation tr = RvTranslation.EMPTY;
			RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.openTechnicalFolder");

			Action action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					m_panel.openTechnicalFolderCurrentItem();
				}
			};

			JButton button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
					actionCmd, action, tooltip, iconSize);
			// The glue takes all spare width, so the folder button and the label that follows sit
			// flush right.
			toolbar.add(Box.createHorizontalGlue());
			toolbar.add(button);

			m_openFolderButton = button;

		}

		// The run of spaces gives the label a starting width before updateToolbar writes an item
		// name into it.
		m_labelNomItem = new JLabel("                                   .");
		m_labelNomItem.setFont(new Font("Tahoma", Font.BOLD, 14));
		m_labelNomItem.setBorder(new EmptyBorder(5, 20, 5, 10));	

		// Passing true strips the family prefix and any parenthesized suffix, so only the bare
		// item name is copied.
		Copy_ContextMenu(m_labelNomItem, RvTranslation.getString("RvElementGCPanel.ttc.copyName"),true);

		toolbar.add(m_labelNomItem);	

		// Set after every control field is assigned; from here on, updateToolbar calls take
		// effect.
		toolbarFullyCreated = true;
		toolbar.invalidate();

		return toolbar;
	}

	/**
	 * Adds a one-item popup menu whose action reads the label text at click time, so it copies
	 * whatever updateToolbar last wrote rather than the text at creation.
	 */
	private void Copy_ContextMenu(JLabel label, String Menuitemtext, boolean formatDisplayedName) {

		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(label, popupMenu);

		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
		mntmCopierVersPressepapier.addActionListener(event -> {
			String text = label.getText();

			if (formatDisplayedName) {
				// Example: "PLATINE: P12 (x)" cuts after the first ": " to " P12 (x)" (the +1
				// keeps the space), then before the first "(" to " P12 ", and trim gives "P12";
				// text after a "(" inside the name itself is lost too.
				if (text.contains(": ")) text = text.substring(text.indexOf(": ") + 1);
				if (text.contains("(")) text = text.substring(0, text.indexOf("("));
			}
			
			text = text.trim();

			StringSelection stringSelection = new StringSelection(text);
			// The system clipboard is fetched again on each copy and stored in the field; the null
			// owner means no notice when the contents are replaced.
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
		});

		popupMenu.add(mntmCopierVersPressepapier);
	}

	private Clipboard clipboard = null;

	/**
	 * Checks isPopupTrigger on both press and release because platforms differ on which of the two
	 * events is the popup trigger.
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * Runs in passes: first makes every tracked control visible, then returns if there is no item;
	 * otherwise it sets view tooltips and selection, hides controls for non-localized items, and
	 * applies lock and fit rules.
	 */
	public  void updateToolbar() {

		if(!toolbarFullyCreated)return;

		// Always true in this first pass, which restores controls hidden by an earlier call for a
		// non-localized item.
		boolean bdisplayButtons = true;

		RvElementGCItem item = m_panel.getItem();

		m_Button_frontview.setVisible(bdisplayButtons);
		m_Button_backview.setVisible(bdisplayButtons);
		m_Button_sideview.setVisible(bdisplayButtons);
		m_Button_topview.setVisible(bdisplayButtons);

		m_switchShowGridButton.setVisible(bdisplayButtons);
		m_switchShowTheoricButton.setVisible(bdisplayButtons);
		m_switchShowImageButton.setVisible(bdisplayButtons);
		m_switchShowEcartsZButton.setVisible(bdisplayButtons);

		m_switchWithContrastButton.setVisible(bdisplayButtons);
		m_preferAsBuiltButton.setVisible(bdisplayButtons);

		m_detectButton.setVisible(bdisplayButtons);
		m_manualButton.setVisible(bdisplayButtons);
		m_fitToPointCloudButton.setVisible(bdisplayButtons);
		m_openFolderButton.setVisible(bdisplayButtons);

		m_labelNomItem.setVisible(bdisplayButtons);

		// With no item, controls stay visible but their selection, enablement and label keep
		// whatever the previous call left.
		if (item == null) return;

		Vectors.Vector3d theoricCartesianAxisZ = item.getTheoricAxisZ();
		boolean bItemIsHorizontal = false;
		// The comparison is exact: y = -1.0 counts as horizontal, but 0.9999999 does not, and
		// horizontal items get the U/V tooltips on the side and top radios.
		if (Math.abs(theoricCartesianAxisZ.y) == 1 ) bItemIsHorizontal = true;

		if (bItemIsHorizontal) {
			m_Button_sideview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.sideViewU"));
			m_Button_topview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.sideViewTextV"));
		} else {
			m_Button_sideview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.sideViewText"));
			m_Button_topview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.topView"));
		}

		int displaySide = m_panel.displaySide();
		int displayMode = m_panel.displayMode();
		int displayModeUp = m_panel.getDisplayModeUp();
		
		// Mode 1 means a front/back view; anchor plate, rail and sleeve families cannot show the
		// back, so the panel is forced to side 1 (keeping the other two codes) instead of staying
		// on a disabled view.
		if (displayMode == 1) {

			String family = item.detailedFamily();			
			if (!(family.equals("PLATINE ANCRAGE")||family.equals("RAIL")||family.equals("SLEEVE"))) {
				m_Button_backview.setEnabled(true);
			} else {
				m_Button_backview.setEnabled(false);
				if(displaySide!=1) {
					displaySide = 1;
					m_panel.updateDisplay(displayMode, displaySide, displayModeUp);
				}
			}

			if (displaySide ==  1) {
				// setSelected fires no ActionEvent in Swing, so selecting a radio here does not
				// loop back into setviewFromButtons.
				m_Button_frontview.setSelected(true);
			} else {
				m_Button_backview.setSelected(true);
			}
		} else if(displayModeUp == 2) {
			m_Button_sideview.setSelected(true);
		} else {
			m_Button_topview.setSelected(true);
		}


		// Second pass: a non-localized item hides the toggles and the manual, fit and folder
		// buttons, while detection, the view radios and the label stay visible.
		bdisplayButtons = item.isLocalized();				
		m_switchShowGridButton.setVisible(bdisplayButtons);
		m_switchShowTheoricButton.setVisible(bdisplayButtons);
		m_switchShowImageButton.setVisible(bdisplayButtons);
		m_switchShowEcartsZButton.setVisible(bdisplayButtons);
		m_switchWithContrastButton.setVisible(bdisplayButtons);
		m_preferAsBuiltButton.setVisible(bdisplayButtons);

		m_manualButton.setVisible(bdisplayButtons);
		m_fitToPointCloudButton.setVisible(bdisplayButtons);
		m_openFolderButton.setVisible(bdisplayButtons);

		//Text en fonction du verrouillage de l'objet
		String typ = item.family();
		// Label prefix is the raw family, collapsed to "PLATINE" for any family beginning with it,
		// and it is used in both lock branches.
		if (item.family().startsWith("PLATINE"))
			typ = "PLATINE";

		//Si l'objet est verrouillé
		m_manualButton.setMinimumSize(new Dimension(50, 40));
		// Without operation code 2, detection and manual input are disabled with explanatory
		// tooltips, and the label gets a suffix and is shown grey italic; the else branch restores
		// all of these and widens the manual button's minimum size from 50 to 100.
		if (!item.allowsOperation((byte) 2)) {

			m_detectButton.setEnabled(false);
			m_detectButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.objectLocked_impossibleDetection"));
			m_manualButton.setEnabled(false);
			m_manualButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.objectLocked_impossibleInput"));
			m_labelNomItem.setText(typ + ": " + item.getName() + RvTranslation.getString("RvElementGCPanel.ttc.locked"));
			m_labelNomItem.setToolTipText(m_labelNomItem.getText());
			m_labelNomItem.setFont(new Font("Tahoma", Font.ITALIC, 14));
			m_labelNomItem.setForeground(Color.GRAY);

		} else {
			m_detectButton.setEnabled(true);
			m_detectButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.(re)Detect"));
			m_manualButton.setEnabled(true);
			m_manualButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.manualInput"));
			m_labelNomItem.setText(typ + ": " + item.getName());
			m_labelNomItem.setToolTipText(m_labelNomItem.getText());
			m_labelNomItem.setFont(new Font("Tahoma", Font.BOLD, 14));
			m_labelNomItem.setForeground(Color.BLACK);
			m_manualButton.setMinimumSize(new Dimension(100, 40));
		}	

		//Ajustement au nuage de points : platine ancrage non verrouillée avec données réelles
		m_fitToPointCloudButton.setMinimumSize(new Dimension(50, 40));
		String family = item.detailedFamily();
		if(item.allowsOperation((byte) 2)&&item.realDataAvailable()
				&&family.equals("PLATINE ANCRAGE")) {
			m_fitToPointCloudButton.setEnabled(true);
			m_fitToPointCloudButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.fitToPointCloud"));
			m_fitToPointCloudButton.setMinimumSize(new Dimension(100, 40));		
		} else {
			m_fitToPointCloudButton.setEnabled(false);
		}					
	}


	/**
	 * Maps the selected radio to (mode, face, side): front (1,1,2), back (1,2,2), side (2,1,2),
	 * top (2,1,1), and with none selected the defaults give (1,1,2), the same as front.
	 */
	public void setviewFromButtons() {

		int displayMode = 1;
		int displayFace = 1;
		int displaySide = 2;

		if (m_Button_frontview.isSelected()) {
			displayMode = 1;
			displayFace = 1;
		} else if (m_Button_backview.isSelected()) {
			displayMode = 1;
			displayFace = 2;
		} else if (m_Button_sideview.isSelected()) {
			displayMode = 2;
			displaySide = 2;
		} else if (m_Button_topview.isSelected()) {
			displayMode = 2;
			displaySide = 1;
		}
		m_panel.updateDisplay(displayMode, displayFace, displaySide);

		// Re-syncs the toolbar, which may move the panel back to side 1 when the back view was
		// chosen for an anchor plate, rail or sleeve.
		updateToolbar();
	}

}
