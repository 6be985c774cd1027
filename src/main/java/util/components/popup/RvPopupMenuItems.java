/*
 * Defines the shared base classes for popup menu items and a helper that turns any item into a
 * Swing menu item. Base holds the state common to all items (enabled and default flags, translated
 * title, icon), and its setters return the item so calls can be chained. Active adds a click
 * action that runs when Swing fires an action event. Inactive reports itself as disabled and
 * non-default and has no action, whatever its flags hold. simpleRender reads an item's title, row
 * height, enabled flag, icon and default flag to build a JMenuItem.
 */
package util.components.popup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvIconHelper;

/**
 *
 * @Description: Class containing menu item base classes and utilitaries
 *
 */
class RvPopupMenuItems
{
	 abstract static class Base implements IRvMenuItem
	 {
		/**
		 * Menu item last built for this entry, if any; setTitle uses it to keep the visible text
		 * in step with a title change.
		 */
		protected JMenuItem m_latest;
		protected boolean m_isEnabled = true;
		protected boolean m_isDefault = false;
		protected RvTranslation m_title;
		protected Icon m_icon;
		
		@Override
		public boolean isDefault()
		{
			return m_isDefault;
		}
		
		@Override
		public boolean isEnabled()
		{
			return m_isEnabled;
		}
		
		@Override
		public IRvMenuItem setEnabled(boolean val)
		{
			m_isEnabled = val;
			return this;
		}
		
		@Override
		public IRvMenuItem noTranslate() {
			// Wraps the current title rather than replacing it, so the same underlying title is
			// still passed to RvNonTranslation.
			m_title = new RvNonTranslation(m_title);
			return this;
		}
		
		@Override
		public IRvMenuItem setDefault(boolean val)
		{
			m_isDefault = val;
			return this;
		}
		

		/**
		 * Declared final, which lets the Active and Inactive constructors call it without a
		 * subclass override running during construction.
		 */
		@Override
		public final Base setTitle(RvTranslation rt) {
			m_title = rt;
			if (m_latest!=null)
			{
				m_latest.setText(getTitleTranslated());
			}
			return this;
		}
		
		@Override
		public String getTitleTranslated() {
			return m_title.toString();
		}
		
		@Override
		public IRvMenuItem setIcon(Icon ico) {
			m_icon = ico;
			return this;
		}
		
		@Override
		public Icon getIcon() {
			return m_icon;
		}
	 }

	public static final Runnable DO_NOTHING = () -> {};

	abstract static class Active extends Base implements ActionListener
	{
		protected Runnable m_runnable = DO_NOTHING;
		Active(RvTranslation title, boolean isDefault,  Icon ico, Runnable runnable) {
			setTitle (title);
			m_isDefault = isDefault;
			m_icon = ico;
			// May be null; getActionWhenClicked then returns DO_NOTHING so actionPerformed still
			// has something to run.
			m_runnable = runnable;
		}
		
		@Override
		public Runnable getActionWhenClicked() {
			if (m_runnable==null) {
				return DO_NOTHING;
			}
			return m_runnable; 
		}
		

		@Override
		public void actionPerformed(ActionEvent e) {
			getActionWhenClicked().run();
		} 

	}
	
	abstract static class Inactive extends Base
	{
		Inactive() {}
		public Inactive(RvTranslation stringID, String iconPath){
			setTitle (stringID);
			setIcon(RvIconHelper.setImageIcon( "", iconPath,16));
		}
		public Inactive(RvTranslation stringID, Icon icon){
			setTitle (stringID);
			setIcon(icon);
		}
		/**
		 * Overrides the stored flag, so setEnabled(true) on an inactive item has no effect on what
		 * callers see.
		 */
		@Override
		public boolean isEnabled() {
			return false;
		}
		
		@Override
		public boolean isDefault() {
			return false;
		}
		
		@Override
		public Runnable getActionWhenClicked() {
			return DO_NOTHING;
		}
	}



	private RvPopupMenuItems() {}

	public static JMenuItem simpleRender(IRvMenuItem item)
	{
		JMenuItem menuItem = new JMenuItem(item.getTitleTranslated());
		Dimension dim = menuItem.getPreferredSize();
		// Height is replaced by the item's row height and width grows by that height, e.g. a
		// preferred 80x20 with row height 24 becomes 104x24.
		dim.height = item.getRowHeight();
		dim.width +=dim.height;
		menuItem.setPreferredSize(dim);
		
		menuItem.setEnabled(item.isEnabled());
		menuItem.setIcon(item.getIcon());
		
		if (item.isDefault())
		{
			menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));	
		}
		return menuItem;
	}
}
