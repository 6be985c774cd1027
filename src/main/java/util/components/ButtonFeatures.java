/*
 * Describes a Swing button, or a popup menu entry, and builds it: the constructors and chained
 * setters fill public fields, then createButton turns them into a button of the chosen class.
 * Icons are named by a list indexed by the STATE_* constants, and createIconStates fills that list
 * up to four entries. The static createButton, createRadioButton and createButtonIconsOnly
 * factories build a borderless, enabled ButtonFeatures and call createButton at once. Fields set
 * after a button is created do not change that button.
 */
package util.components;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JRadioButton;

import properties.IProperty;
import util.RvTranslation;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;

/**
 * How a button looks and acts: caption, tooltip, icons of its four states (normal, selected,
 * hovered, selected and hovered) under a folder, icon size, editable state, border, button class,
 * cursor, action command and action.
 */
public class ButtonFeatures
{
	/**
	 * Indices into the icon list; createIconStates also uses them as list sizes, since the size of
	 * a shorter list is the index of the next state to fill.
	 */
	public static final int STATE_STD = 0, STATE_SELECTED = 1, STATE_HOVERED = 2, STATE_SELECTED_HOVERED = 3;

	public RvTranslation m_trCaption;
	public RvTranslation m_trTooltip;
	public IProperty.EditableState m_editable;
	public Class<? extends AbstractButton> m_class;
	/**
	 * Prefix joined directly to each icon name, so a folder must end with its separator.
	 */
	public String m_sPathIcons = "icons/dialogues/";
	public List<String> m_vIconStates = new ArrayList<>();
	public int m_iSizeIcon;
	public boolean m_bBorder;
	public Cursor m_cursor;
	public String m_sActionCommand;
	public Action m_action;

	/**
	 * A null icon leaves the empty list, so applyIcons sets no icons; otherwise the one icon fills
	 * all four states.
	 */
	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String icon, Integer iSizeIcon, IProperty.EditableState editable, boolean bBorder,
		Class<? extends AbstractButton> cls)
	{ this(caption, tooltip, icon == null ? null : createIconStates(icon), iSizeIcon, editable, bBorder, cls); }

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, List<String> vIconStates, Integer iSizeIcon, IProperty.EditableState editable,
		boolean bBorder, Class<? extends AbstractButton> cls)
	{
		m_trCaption = caption;
		m_trTooltip = tooltip;
		if (vIconStates != null)
			m_vIconStates = new ArrayList<>(vIconStates);
		// A null size falls back to 16.
		m_iSizeIcon = iSizeIcon == null ? 16 : iSizeIcon;
		m_editable = editable;
		m_bBorder = bBorder;
		// A null class falls back to JButton, whose no-argument constructor createButton calls.
		m_class = cls == null ? JButton.class : cls;
	}

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String icon, Integer iSizeIcon, IProperty.EditableState editable, boolean bBorder,
		Class<? extends AbstractButton> cls, Cursor cursor, String sActionCommand, Action action)
	{
		this(caption, tooltip, icon, iSizeIcon, editable, bBorder, cls);
		m_cursor = cursor;
		m_sActionCommand = sActionCommand;
		m_action = action;
	}

	/**
	 * @param sPathIcons folder of the icons; null keeps the default one
	 * @param icon one icon for every state
	 */
	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String sPathIcons, String icon, Integer iSizeIcon, IProperty.EditableState editable,
		boolean bBorder, Class<? extends AbstractButton> cls, Cursor cursor, String sActionCommand, Action action)
	{
		// The folder is set after chaining because the constructor it calls keeps the default
		// folder.
		this(caption, tooltip, icon, iSizeIcon, editable, bBorder, cls, cursor, sActionCommand, action);
		if (sPathIcons != null)
			m_sPathIcons = sPathIcons;
	}

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String sPathIcons, List<String> vIconStates, Integer iSizeIcon,
		IProperty.EditableState editable, boolean bBorder, Class<? extends AbstractButton> cls, Cursor cursor, String sActionCommand, Action action)
	{
		this(caption, tooltip, vIconStates, iSizeIcon, editable, bBorder, cls);
		if (sPathIcons != null)
			m_sPathIcons = sPathIcons;
		m_cursor = cursor;
		m_sActionCommand = sActionCommand;
		m_action = action;
	}

	// ------------------------------------------------------------------ chained setters

	public ButtonFeatures action(Action action) { m_action = action; return this; }
	/**
	 * Unlike the constructors, which keep the default folder on null, a null here clears the
	 * prefix to "".
	 */
	public ButtonFeatures pathIcons(String sPath) { m_sPathIcons = sPath == null ? "" : sPath; return this; }
	public ButtonFeatures iconSize(int iSize) { m_iSizeIcon = iSize; return this; }
	public ButtonFeatures caption(RvTranslation tr) { m_trCaption = tr; return this; }
	public ButtonFeatures tooltip(RvTranslation tr) { m_trTooltip = tr; return this; }

	/**
	 * One icon for every state; null removes the icons.
	 */
	public ButtonFeatures icon(String icon)
	{ m_vIconStates = icon == null ? new ArrayList<>() : createIconStates(icon); return this; }

	public Action getAction() { return m_action; }

	// ------------------------------------------------------------------ factories

	/**
	 * The icons of the four states from the ones given: a missing selected icon is the normal
	 * one, a missing hovered icon the normal one, a missing selected-hovered icon the selected
	 * one.
	 */
	public static List<String> createIconStates(String... icons)
	{
		// The list is copied into an ArrayList because Arrays.asList cannot grow. Example: ("a",
		// "b") gives size 2, which adds v.get(0) = "a"; size 3 then takes the default branch and
		// adds v.get(1) = "b", giving [a, b, a, b].
		final List<String> v = new ArrayList<>(Arrays.asList(icons));
		while (v.size() < 4)
		{
			switch (v.size())
			{
				case STATE_SELECTED: v.add(v.get(STATE_STD)); break;
				case STATE_HOVERED: v.add(v.get(STATE_STD)); break;
				default: v.add(v.get(STATE_SELECTED)); break;
			}
		}
		return v;
	}

	/**
	 * An action running this step.
	 */
	public static Action simpleAction(Runnable r)
	{
		return new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{ if (r != null) r.run(); }
		};
	}

	/**
	 * A new button with these features.
	 */
	public AbstractButton createButton()
	{
		AbstractButton btn;
		// Needs a public no-argument constructor; any reflective failure is logged at debug level
		// and falls back to a plain JButton.
		try
		{ btn = m_class.getDeclaredConstructor().newInstance(); }
		catch (ReflectiveOperationException e)
		{
			Rvlog.logger.debug("cannot create " + m_class + ": " + e.getMessage());
			btn = new JButton();
		}
		// setAction copies the action's name, tooltip and command into the button. The action
		// command, text and tooltip set after it therefore replace those copies, so the caption
		// wins over the action's name, even when the caption is empty.
		if (m_action != null)
			btn.setAction(m_action);
		if (m_sActionCommand != null)
			btn.setActionCommand(m_sActionCommand);
		btn.setText(m_trCaption == null ? "" : m_trCaption.toString());
		final String sTooltip = m_trTooltip == null ? null : m_trTooltip.toString();
		// An empty tooltip, such as a missing ".tooltip" key, becomes null so Swing shows no
		// tooltip at all.
		btn.setToolTipText(sTooltip == null || sTooltip.isEmpty() ? null : sTooltip);
		applyIcons(btn, m_vIconStates, m_sPathIcons, m_iSizeIcon);
		// Without a border the content area is not filled either, so only the text or icon is
		// drawn.
		btn.setBorderPainted(m_bBorder);
		btn.setContentAreaFilled(m_bBorder);
		// a borderless button without text is its icon: no margin around it
		if (!m_bBorder && btn.getText().isEmpty())
			btn.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btn.setFocusPainted(false);
		if (m_cursor != null)
			btn.setCursor(m_cursor);
		if (m_editable != null)
		{
			// ENABLED is the only state that enables the button and HIDDEN the only one that hides
			// it; any other state gives a visible but disabled button. A null state keeps Swing's
			// defaults.
			btn.setEnabled(m_editable == IProperty.EditableState.ENABLED);
			btn.setVisible(m_editable != IProperty.EditableState.HIDDEN);
		}
		return btn;
	}

	/**
	 * A menu entry with the caption and first icon of these features, running the action.
	 */
	public RvPopupMenu.RvMenuItem createMenuEntry(Action action)
	{
		// Only the normal-state icon is used; with no icons the entry has none.
		final String icon = m_vIconStates.isEmpty() ? null : m_sPathIcons + m_vIconStates.get(STATE_STD);
		// The entry fires the action passed in, not m_action, with this ButtonFeatures as the
		// event source and m_sActionCommand as the command.
		return new RvPopupMenu.RvMenuItem(m_trCaption == null ? RvTranslation.EMPTY : m_trCaption, false, icon,
			() -> { if (action != null) action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, m_sActionCommand)); });
	}

	private static void applyIcons(AbstractButton btn, List<String> vStates, String sPath, int iSize)
	{
		// Without a non-empty normal icon no icon is set, and the button keeps its text.
		if (vStates == null || vStates.isEmpty() || vStates.get(STATE_STD) == null || vStates.get(STATE_STD).isEmpty())
			return;
		// Refilled here because the list may come from a constructor with fewer than four entries.
		final List<String> v = createIconStates(vStates.toArray(new String[0]));
		final String path = sPath == null ? "" : sPath;
		final ImageIcon std = RvIconHelper.setImageIcon(path, v.get(STATE_STD), iSize);
		btn.setIcon(std);
		btn.setSelectedIcon(RvIconHelper.setImageIcon(path, v.get(STATE_SELECTED), iSize));
		btn.setRolloverIcon(RvIconHelper.setImageIcon(path, v.get(STATE_HOVERED), iSize));
		btn.setRolloverSelectedIcon(RvIconHelper.setImageIcon(path, v.get(STATE_SELECTED_HOVERED), iSize));
		// Needed so that the hovered and selected-hovered icons show under the mouse.
		btn.setRolloverEnabled(true);
	}

	/**
	 * A borderless button showing only its icons.
	 */
	public static JButton createButtonIconsOnly(List<String> iconStates, String iconPath, RvTranslation tooltip, int iconSize, Action action)
	{
		final JButton btn = createButton(null, iconStates, iconPath, null, action, tooltip, iconSize);
		// Clears the "" that createButton sets, so no text takes space beside the icon.
		btn.setText(null);
		return btn;
	}

	public static JButton createButton(RvTranslation caption, String iconStd, String iconSelected, String iconHovered, String iconSelectedHovered,
		String iconPath, String actionCmd, Action action, RvTranslation tooltip, int iconSize)
	{ return createButton(caption, createIconStates(iconStd, iconSelected, iconHovered, iconSelectedHovered), iconPath, actionCmd, action, tooltip, iconSize); }

	public static JButton createButton(RvTranslation caption, List<String> iconStates, String iconPath, String actionCmd, Action action,
		RvTranslation tooltip, int iconSize)
	{ return (JButton) create(JButton.class, caption, iconStates, iconPath, actionCmd, action, tooltip, iconSize); }

	public static JRadioButton createRadioButton(RvTranslation caption, String iconStd, String iconSelected, String iconHovered,
		String iconSelectedHovered, String iconPath, String actionCmd, Action action, RvTranslation tooltip, int iconSize)
	{ return createRadioButton(caption, createIconStates(iconStd, iconSelected, iconHovered, iconSelectedHovered), iconPath, actionCmd, action, tooltip, iconSize); }

	public static JRadioButton createRadioButton(RvTranslation caption, List<String> iconStates, String iconPath, String actionCmd, Action action,
		RvTranslation tooltip, int iconSize)
	{ return (JRadioButton) create(JRadioButton.class, caption, iconStates, iconPath, actionCmd, action, tooltip, iconSize); }

	private static AbstractButton create(Class<? extends AbstractButton> cls, RvTranslation caption, List<String> iconStates, String iconPath,
		String actionCmd, Action action, RvTranslation tooltip, int iconSize)
	{
		// The factories always build borderless, enabled buttons; the boxed iconSize never hits
		// the default of 16.
		final ButtonFeatures ft = new ButtonFeatures(caption, tooltip, iconPath, iconStates, iconSize, IProperty.EditableState.ENABLED, false, cls, null,
			actionCmd, action);
		final AbstractButton btn = ft.createButton();
		// A null caption clears the text that createButton set to "".
		if (caption == null)
			btn.setText(null);
		return btn;
	}
}
