package cysabex;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import java.awt.event.ActionListener;
import preferences.Translation;
import util.components.RvIconHelper;

/** Helpers to put actions in the title bars of the views. */
public final class DF_Helper
{
	private DF_Helper() {}

	/**
	 * Adds a button to the title bar: the icon of this name (titlebars folder, at this size), the
	 * tooltip of this translation key, and the action run on a click.
	 */
	public static SimpleButtonAction addActionBtn(DefaultDockActionSource actions, String iconName, String tooltipKey, int size, ActionListener action)
	{
		SimpleButtonAction btn = new SimpleButtonAction();
		btn.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s" + size + "/", iconName, size));
		btn.setTooltip(Translation.getString(tooltipKey));
		btn.setText(Translation.getString(tooltipKey));
		btn.addActionListener(action);
		actions.add(btn);
		return btn;
	}
}
