/*
 * Builds Swing popup menus from IRvMenuItem lists and runs their default entries. An RvPopupMenu
 * wraps an IRvMenuProvider, and both show and executeDefaultItem ask it for a fresh list, so the
 * menu follows the provider's state at that moment. Each item renders its own component:
 * RvMenuItem an action entry, RvMenuItemGroup a submenu of its rendered children, Separator a
 * divider, RvMenuTitleItem a bold heading, and Toggle an entry whose text and check icon follow a
 * state supplier.
 */
package util.components.popup;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import rv3D.Nullable;

import util.RvDebug;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

/**
 * Simplifie la gestion des menus et sous-menus contextuels. Les menus sont construits &agrave; l'aide de la classe
 * {@link RvMenuItemGroup} qui permet d'ajouter des menus et des sous-menus ainsi que des s&eacute;parateurs et
 * des &eacute;l&eacute;ments actifs.
 */
public class RvPopupMenu 
{
	/**
	 * Entry that keeps no state of its own: it reads a Boolean supplier each time, treats a
	 * missing supplier as false, and reports presses to a consumer.
	 */
	public static class Toggle extends RvPopupMenuItems.Inactive
	{
		private static ImageIcon icon(boolean checked){
			return RvIconHelper.setImageIcon("icons/dialogues/", checked ? "check_ok_small" : "check_cancel_small", 10);
		}

		private final class CBMenuItem extends JMenuItem {
			private CBMenuItem() {
				update();
			}

			private void update()
			{
				setText(Toggle.this.getTitleTranslated());
				setSelected(getCurrentValue());
				setIcon(icon(getCurrentValue()));
			}

			@Override
			protected void processMouseEvent(MouseEvent e)
			{
				// A single left press passes the negated supplier value to the consumer, then
				// refreshes from the supplier, so the display shows whatever the supplier reports
				// after the consumer runs. Releases are dropped so JMenuItem's own release
				// handling, which would fire the item and close the popup, never runs.
				if(e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount()==1 && e.getButton() == MouseEvent.BUTTON1)
				{
					boolean value = !getCurrentValue();
					if(m_boolGobbler != null)
						m_boolGobbler.accept(value);
					update();
				}
				else if(e.getID()!= MouseEvent.MOUSE_RELEASED)
					super.processMouseEvent(e);
			}
		}

		/**
		 * Variant used after noCheck: shows the toggle's own icon rather than the check images,
		 * and resets icon, selection and text after each press.
		 */
		private final class NoCBMenuItem extends JMenuItem {
			private NoCBMenuItem() {
				setIcon(Toggle.this.getIcon());
				setText(Toggle.this.getTitleTranslated());
			}
			@Override
			protected void processMouseEvent(MouseEvent e)
			{
				if(e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount()==1 && e.getButton() == MouseEvent.BUTTON1)
				{
					boolean value = !getCurrentValue();

					if(m_boolGobbler != null)
						m_boolGobbler.accept(value);

					setIcon(Toggle.this.getIcon());
					setSelected(getCurrentValue());
					setText(Toggle.this.getTitleTranslated());
				}
				else if(e.getID()!= MouseEvent.MOUSE_RELEASED)
					super.processMouseEvent(e);

			}
		}

		/**
		 * Chooses which component render builds, so noCheck must be called before render.
		 */
		private boolean m_noCheck;

		public Toggle(RvTranslation textWhenTrue, RvTranslation textWhenFalse) {

			// The base title is the false-state text; getTitleTranslated swaps in m_textWhenTrue
			// while the supplier reports true.
			super(textWhenFalse, (Icon) null);
			m_textWhenTrue = textWhenTrue;
		}

		private RvTranslation m_textWhenTrue;

		@Override
		public String getTitleTranslated()
		{
			if(!getCurrentValue())
				return super.getTitleTranslated();
			else
				return m_textWhenTrue.toString();
		}

		private Consumer<Boolean> m_boolGobbler;
		private Supplier<Boolean> m_boolGiver;

		public Toggle setActionWhenToggled(Consumer<Boolean> whatToDo)
		{
			m_boolGobbler = whatToDo;
			return this;
		}

		public Toggle setStateProvider(Supplier<Boolean> whatToDo)
		{
			m_boolGiver = whatToDo;
			return this;
		}

		/**
		 * Each call builds a new component from the current state.
		 */
		@Override
		public JComponent render() {
			if(m_noCheck)
				return new NoCBMenuItem();
			else
				return new CBMenuItem();
		}

		private boolean getCurrentValue()
		{
			if(m_boolGiver != null)
				return m_boolGiver.get();
			else return false;
		}

		public Toggle noCheck()
		{
			m_noCheck = true;
			return this;
		}
	}

	/**
	 * S&eacute;parateur entre les &eacute;l&eacute;ments d'un menu
	 */
	public static class Separator extends RvPopupMenuItems.Inactive
	{
		@Override
		public JComponent render() {
			return new JPopupMenu.Separator();
		}

		public void updateText(String translationID, Object... translationParams) {
			// Un séparateur n'a pas de texte
		}
	}

	/**
	 * Donne un titre au menu ou &agrave; ses sous-menus.
	 */
	public static class RvMenuTitleItem extends RvPopupMenuItems.Inactive
	{
		public RvMenuTitleItem(RvTranslation nameToTranslate)
		{
			this(nameToTranslate,(Icon) null);
		}

		public RvMenuTitleItem(RvTranslation name, String iconPath) {
			this(name, RvIconHelper.setImageIcon("", iconPath, 16));
		}

		public RvMenuTitleItem(RvTranslation name, Icon icon) {
			super(name, icon);
		}

		/**
		 * Renders like a simple item, in bold, and keeps the component in m_latest.
		 */
		@Override
		public JMenuItem render() {
			JMenuItem menuItem = RvPopupMenuItems.simpleRender(this);
	  	menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
	  	m_latest = menuItem;
			return menuItem;
		}

	}

	/**
	 * Permet d'ajouter des sous-menus.
	 */
	public static class RvMenuItemGroup extends RvPopupMenu.RvMenuItem
	{
		/**
		 * Children in insertion order; duplicates and nulls are accepted, and render skips nulls.
		 */
		private final List<IRvMenuItem> m_items;
		/**
		 * Routes a double left click on the submenu header to this group's actionPerformed.
		 */
		private final MouseListener			m_mouseAdapter = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
				{
					RvPopupMenu.RvMenuItemGroup.this.actionPerformed(null);
				}
			}
		};
		@Override
		public Runnable	getActionWhenClicked() {
			if(isEnabled())
			{
				for(IRvMenuItem it : m_items) {
					if (it.isDefault() && it.isEnabled()) { // Premier élément par défaut et actif
						return it.getActionWhenClicked();
					}
				}
			}
			return RvPopupMenuItems.DO_NOTHING;
		}

		public RvMenuItemGroup(RvTranslation tTitle)
		{
			this(tTitle, (Icon) null);
		}

		public RvMenuItemGroup(RvTranslation tTitle, String iconPath)
		{
			this(tTitle, RvIconHelper.setImageIcon("", iconPath, 16));
		}

		public RvMenuItemGroup(RvTranslation tTitle, Icon icon)
		{
			super(tTitle,false,icon ,null);
			m_items  = new ArrayList<>();
		}

		/**
		 * Appends all entries and returns this, so creation and filling can be chained.
		 */
		public RvMenuItemGroup add(IRvMenuItem...menuEntries)
		{
			 return add(Arrays.asList(menuEntries));
		}

		public boolean isEmpty()
		{
			return m_items.isEmpty();
		}

		public RvMenuItemGroup add(List<IRvMenuItem> subMenuEntries)
		{
			m_items.addAll(subMenuEntries);
			return this;
		}

		@Override
		public JMenu render()
		{
			// A new JMenu is built on each call, each non-null child rendered anew, bold when the
			// group is default.
			JMenu menu = new JMenu(getTitleTranslated());
			menu.setIcon(getIcon());
			menu.setEnabled(isEnabled());
			for(IRvMenuItem item : m_items)
			{
				if(item!=null)
					menu.add(item.render());
			}

			menu.addMouseListener(m_mouseAdapter);

			if(isDefault())
			{
				menu.setFont(menu.getFont().deriveFont(Font.BOLD));
			}
			return menu;
		}
	}
	
	/**
	 * Permet d'ajouter des &eacute;l&eacute;ments de menus contenant un texte et une ic&ocirc;ne optionnelle.
	 */
	public static class RvMenuItem extends RvPopupMenuItems.Active
	{
		/**
		 * Construit l'&eacute;l&eacute;ment &agrave; partir d'un identifiant de traduction et de ses param&egrave;tres.
		 */
		@Deprecated
		protected RvMenuItem(String nameToTranslate, boolean isDefault, Icon icon, Runnable callWhenClicked, Object ...translationParams)
		{
			super(new RvTranslation(nameToTranslate, translationParams), isDefault,icon,callWhenClicked);
		}
		@Deprecated
		public RvMenuItem(String nameToTranslate, boolean isDefault, String iconPath, Runnable callWhenClicked) {
			this(nameToTranslate, isDefault, RvIconHelper.setImageIcon("", iconPath, 16), callWhenClicked);
		}
		@Deprecated
		public RvMenuItem(String nameToTranslate, Runnable callWhenClicked) {
			this(nameToTranslate, false, (Icon) null, callWhenClicked);
		}

		public RvMenuItem(RvTranslation tr, Runnable callWhenClicked) {
			this(tr, false, (Icon) null, callWhenClicked);
		}

		public RvMenuItem(RvTranslation tr, String iconPath) {
			this(tr, false, iconPath, null);
		}
		
		public RvMenuItem(RvTranslation tr, boolean b, Icon icon, Runnable callWhenClicked) {
			super( tr,b,icon,callWhenClicked);
		}

		@Deprecated
		public RvMenuItem(String nameToTranslate, String pathIcon, Runnable callWhenClicked) {
			this(nameToTranslate, false, pathIcon, callWhenClicked);
		}
		
		public  RvMenuItem(RvTranslation tr, @Nullable String pathIcon, Runnable callWhenClicked) {
			this(tr, false, pathIcon, callWhenClicked);
		}

		public RvMenuItem(RvTranslation tr, boolean isDefault, @Nullable String iconPath, Runnable callWhenClicked) {
			this(tr, isDefault, RvIconHelper.setImageIcon("", iconPath, 16), callWhenClicked);
		}

		/**
		 * The icon is the row size minus HEIGHT_GAP_DEF, so 24 gives 20 pixels. m_iSize is set
		 * after the delegated constructor has run its field initializer, so it ends as 24, not
		 * ROW_HEIGHT_DEF.
		 */
		public RvMenuItem(RvTranslation tr, boolean isDefault, String pathIcon, Runnable callWhenClicked ,int iSize) {
			this(tr, isDefault, RvIconHelper.setImageIcon("", pathIcon, iSize - HEIGHT_GAP_DEF), callWhenClicked);
			m_iSize =iSize;
		}
		private int m_iSize = ROW_HEIGHT_DEF;

		@Override
		public void setRowHeight(int iSize)
		{
			m_iSize =iSize;
		}
		@Override
		public int getRowHeight()
		{
			return m_iSize;
		}

		@Override
		public JMenuItem render() {
			JMenuItem menuItem = RvPopupMenuItems.simpleRender(this);
			// The item listens to its own rendered component, so choosing it in the menu reaches
			// this item's actionPerformed.
			menuItem.addActionListener(this);
			return menuItem;
		}

		/**
		 * Adapts an existing Swing item; render returns that same instance on every call.
		 */
		public static IRvMenuItem wrap(JMenuItem item) {
			return new RvPopupMenuItems.Inactive() {
				@Override
				public JComponent render() {
					return item;
				}
			};
		}

	}
	/**
	 * Queried anew on each show and executeDefaultItem.
	 */
	private IRvMenuProvider m_provider = null;
	private PopupContext m_context;

	/**
	 * Utilisé par l'item sur lequel on a fait clic droit
	 */
	public static class PopupContext
	{
		/**
		 * The argument is not kept.
		 */
		public PopupContext(Object fromThisComponent)
		{

		}
	}
	
	@Deprecated
	public RvPopupMenu(IRvMenuProvider concernedObject, Object fromThisComponent) {
		this(concernedObject, new PopupContext(fromThisComponent));
	}
	@Deprecated
	public RvPopupMenu(IRvMenuProvider concernedObject, PopupContext context) {
		m_provider = concernedObject;
		m_context = context;
	}

	public RvPopupMenu(IRvMenuProvider concernedObject) {
		this(concernedObject, new PopupContext(null));
	}
	public RvPopupMenu(IRvMenuItem...items) {
		this(IRvMenuProvider.fromList(items), new PopupContext(null));
	}

	public RvPopupMenu(Collection<IRvMenuItem> items)
	{
		this(IRvMenuProvider.fromList(items), new PopupContext(null));
	}

	/**
	 * Builds a new popup from the provider for this component and shows it at x, y in the
	 * component's coordinates.
	 */
	public JPopupMenu show(Component component,int x,int y)
	{
		JPopupMenu menu = createMenu(component);
		menu.show(component, x, y);
		return menu;
	}
	private JPopupMenu createMenu(Object fromThisComponent)
	{
		JPopupMenu menu = new JPopupMenu();

		// A null or empty list gives an empty popup; null entries are skipped and the rest keep
		// the provider's order.
		Collection<IRvMenuItem> contextualMenuItems  = m_provider.getContextualMenuItems(fromThisComponent);
		if(RvUtil.isNullOrEmpty(contextualMenuItems))
			return menu;

		for(IRvMenuItem item : contextualMenuItems)
		{
			if(item!=null)
				menu.add(item.render());
		}

		return menu;
	}



	public void executeDefaultItem()
	{
		executeDefaultItem(m_context);
	}
	
	/**
	 * Runs the first item, in list order, that is default and enabled; later matches are ignored
	 * and logged only in a development environment. With A default but disabled, then B and C
	 * default and enabled, B runs and C is reported. With no match DO_NOTHING runs.
	 */
	public void executeDefaultItem(Object fromThisComponent) {
		Collection<IRvMenuItem> contextualMenuItems  = m_provider.getContextualMenuItems(fromThisComponent);
		if(RvUtil.isNullOrEmpty(contextualMenuItems))
			return;

		IRvMenuItem toRun = null;
		for(IRvMenuItem item : contextualMenuItems)
		{
			if(item!=null && item.isDefault() && item.isEnabled())
			{
				if(toRun==null)
				{
					// on garde le PREMIER élément par défaut
					toRun = item;
				} else if (RvDebug.isDevelopmentEnvironment()) {
					Rvlog.logger.warn(MessageFormat.format("[Context Menus] {0} a plusieurs items par défaut. on garde le premier.", m_provider));
				}
			}
		}

		Runnable run = Optional.ofNullable(toRun).map(IRvMenuItem::getActionWhenClicked).orElse(RvPopupMenuItems.DO_NOTHING);
		run.run();
	}

	public static RvMenuItemGroup createGroup(RvTranslation tTitle,Icon icon, IRvMenuItem... items)
	{
		return new RvMenuItemGroup(tTitle, icon).add(items);
	}
	
	public static RvMenuItemGroup createGroup(RvTranslation tTitle,String icon, IRvMenuItem... items)
	{
		return new RvMenuItemGroup(tTitle, icon).add(items);
	}

	public static Separator createSeparator()
	{
		return new Separator();
	}

	/**
	 * Sets both callbacks before returning; with a null consumer a press only refreshes, and with
	 * a null supplier the state reads as false.
	 */
	public static Toggle createToggle(RvTranslation textWhenTrue, RvTranslation textWhenFalse, Consumer<Boolean> whatToDoWhenToggled, Supplier<Boolean> howToGet)
	{
		return new Toggle(textWhenTrue, textWhenFalse).setActionWhenToggled(whatToDoWhenToggled).setStateProvider(howToGet);
	}


}
