/*
 * Builds the column of buttons that floats over a panel's left edge. create turns a list of
 * NavigationItem values into icon buttons or separators, and each button's click runs its item's
 * action on that panel. addNavigationItem appends custom buttons. The container places itself
 * below the panel's key plan and paints a translucent backdrop. While it is visible it registers
 * with the application state as an event consumer, so its buttons receive clicks. A button with a
 * selected predicate is painted highlighted while that predicate holds.
 */
package view.gen;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.ImageIcon;

import pov.RvLocator;

import ui.immediate.ImmediateModeComponent;
import ui.immediate.ImmediateModeHelper;
import ui.immediate.RvContainer;

import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvIconHelper;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.pov.RvPanelPointOfView;

/**
 * The column of buttons drawn over the left side of a panel: reframe, reset, station display,
 * screenshot... Each button acts on the panel it is drawn in.
 */
public class NavigationToolbar extends RvContainer {

	private static final String ICON_PATH = "icons/navigationToolbar/";
	/**
	 * Icon side in pixels. Buttons add 2 pixels on each side, so each button is 28 by 28.
	 */
	private static final int ICON_SIZE = 24;

	/** the buttons a panel may ask for, with their icon and action */
	public enum NavigationItem {
		ZOOM("reframe", p -> p.resetCameraPosition(), null),
		RESET_VIEW("resetView", p -> p.resetView(CanvasMovements.FRONT), null),
		/**
		 * Has no icon, action or state. create turns it into a Separator and reads none of its
		 * fields.
		 */
		SEPARATOR(null, null, null),
		/**
		 * Flips station display from the current getShowStations value. The predicate keeps the
		 * button highlighted while stations are shown, and reports false when no application state
		 * is current.
		 */
		DISPLAY_STATIONS("displayStations", p -> RvAppState.ifCurrent(as -> as.setShowPointsOfViewEnabled(!as.getShowStations())),
				p -> RvAppState.getCurrent() != null && RvAppState.getCurrent().getShowStations()),
		FOREIGN_STATIONS("foreignStations",
				p -> RvAppState.ifCurrent(as -> as.setForceForeignStationsDisplay(!as.forceForeignStationsDisplay(), true)),
				p -> RvAppState.getCurrent() != null && RvAppState.getCurrent().forceForeignStationsDisplay()),
		LOCALIZE_ON_2D("localizeOn2D", NavigationToolbar::localizeOn2D, null),
		SCREENSHOT("screenshot", p -> RvAppState.ifCurrent(as -> as.makeScreenshotPanel(p)), null),
		/**
		 * Acts only on point-of-view panels; on any other panel the click does nothing.
		 */
		SWITCH_STATIONS("switchStations", p -> {
			if (p instanceof RvPanelPointOfView)
				((RvPanelPointOfView) p).switchLocatorSCANUHDMode(null);
		}, null),
		/**
		 * Toggles on the aggregate state. If any project draws its autoload group on the top view,
		 * a click turns it off for all projects; otherwise it turns it on for all.
		 */
		DISPLAY_AUTOLOAD("displayAutoload", p -> setAutoloadDrawnOnTopView(!isAutoloadDrawnOnTopView()),
				p -> isAutoloadDrawnOnTopView());

		/**
		 * Base name of the icon files and of the tooltip key; null only for SEPARATOR.
		 */
		final String icon;
		final Consumer<RvPanel> action;
		/**
		 * Whether the button shows as on for a panel; null for items that have no on state.
		 */
		final java.util.function.Predicate<RvPanel> selected;

		NavigationItem(String icon, Consumer<RvPanel> action, java.util.function.Predicate<RvPanel> selected) {
			this.icon = icon;
			this.action = action;
			this.selected = selected;
		}
	}

	protected NavigationToolbar(RvPanel p) {
		super(p);
	}

	/** A toolbar over the panel with these items, or null for no item. */
	public static NavigationToolbar create(RvPanel panel, List<NavigationItem> items) {
		// Gives null rather than an empty toolbar, so callers must handle null.
		if (panel == null || items == null || items.isEmpty())
			return null;
		NavigationToolbar tb = new NavigationToolbar(panel);
		for (NavigationItem item : items) {
			if (item == NavigationItem.SEPARATOR) {
				tb.addChild(new Separator());
				continue;
			}
			// Here the folder goes into the file name and an empty folder is passed, whereas
			// addNavigationItem passes ICON_PATH as the folder. For ZOOM this gives
			// icons/navigationToolbar/reframe_default.png, and the tooltip key is
			// NavigationToolbar.reframe.
			String icon = ICON_PATH + item.icon;
			// The click ignores its mouse event and acts on the panel given to create. The
			// selected predicate is bound to that same panel.
			tb.addChild(new Button(RvIconHelper.setImageIcon("", icon + "_default.png", ICON_SIZE),
					RvIconHelper.setImageIcon("", icon + "_hover.png", ICON_SIZE),
					new RvTranslation("NavigationToolbar." + item.icon), e -> item.action.accept(panel),
					item.selected == null ? null : () -> item.selected.test(panel)));
		}
		return tb;
	}

	/** Adds a button to the toolbar (a new toolbar over the panel when null) and gives the toolbar back. */
	public static NavigationToolbar addNavigationItem(NavigationToolbar toolbar, RvPanel panel, String translationKey,
			String iconDefault, String iconHover, Consumer<RvPanelMouseEvent> onClick) {
		// To chain calls, pass null first to get a toolbar over the panel, then pass the returned
		// toolbar back to keep adding. These buttons have no selected state.
		NavigationToolbar tb = toolbar != null ? toolbar : new NavigationToolbar(panel);
		tb.addChild(new Button(RvIconHelper.setImageIcon(ICON_PATH, iconDefault, ICON_SIZE),
				RvIconHelper.setImageIcon(ICON_PATH, iconHover, ICON_SIZE), new RvTranslation(translationKey), onClick, null));
		return tb;
	}

	/** The 2D site view shows the level of the station seen and centres on it. */
	private static void localizeOn2D(RvPanel panel) {
		RvAppState as = RvAppState.getCurrent();
		// Returns silently when any link is missing: application state, site node container,
		// canvas or point of view.
		if (as == null || as.siteNodeContainer() == null || panel.canvas() == null || panel.canvas().getPointOfView() == null)
			return;
		RvLocator loc = panel.canvas().getPointOfView().usedLocator();
		if (loc == null || loc.siteStructurePov() == null)
			return;
		as.siteNodeContainer().displayLevelAndCenterView(loc.getRelatedProject(), loc.siteStructurePov().getParent(),
				loc.position());
	}

	private static boolean isAutoloadDrawnOnTopView() {
		for (IRvProject p : app.project.RvProjectManager.getCurrent().getProjects()) {
			// Projects without DE, or without an autoload group, are skipped.
			RvDEItemGroup g = p.getDE() == null ? null : p.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
			if (g != null && g.isDrawnOnTopView())
				return true;
		}
		return false;
	}

	private static void setAutoloadDrawnOnTopView(boolean val) {
		for (IRvProject p : app.project.RvProjectManager.getCurrent().getProjects()) {
			RvDEItemGroup g = p.getDE() == null ? null : p.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
			// Every existing group gets the same value, so the projects agree after a toggle.
			if (g != null)
				g.setDrawnOnTopView(val, true);
		}
	}

	/** On the left edge of the panel, below the top margin and below the key plan shown there. */
	@Override
	protected Shape getLocalShape(Dimension panelSize) {
		java.awt.Component plan = m_panel.keyplan();
		// The top edge is 48 px, or 8 px below a visible key plan when that reaches further. For
		// example, a plan at y 10 that is 60 px high gives 78.
		int top = plan != null && plan.isVisible() ? Math.max(48, plan.getY() + plan.getHeight() + 8) : 48;
		return new Rectangle(8, top, getWidth(), getHeight());
	}

	/** A shown toolbar gets the mouse events of the panels (through the application's event consumers). */
	@Override
	public boolean setVisible(boolean bVisible) {
		boolean changed = super.setVisible(bVisible);
		// Runs on every call, whether or not the visibility changed. A visible toolbar is pushed
		// onto the consumers and a hidden one is removed, so hidden buttons stop taking clicks.
		app.appstate.RvAppState.ifCurrent(as -> {
			if (bVisible)
				as.pushConsumer(this);
			else
				as.removeConsumer(this);
		});
		return changed;
	}

	@Override
	protected void paint(Graphics2D g, Shape shape, ImmediateModeHelper im) {
		Rectangle r = shape.getBounds();
		// An alpha of 120 out of 255 keeps the scene visible through the backdrop.
		g.setColor(new Color(20, 20, 20, 120));
		g.fill(new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 8, 8));
	}

	/** a thin gap between groups of buttons */
	private static class Separator extends ImmediateModeComponent {
		@Override
		public int getHeight() { return 2; }

		@Override
		protected void paint(Graphics2D g, Shape shape, ImmediateModeHelper im) {
			g.setColor(new Color(200, 200, 200, 120));
			g.fill(shape);
		}
	}

	/** a button that runs its action on a click; it looks pressed while its state is on */
	private static class Button extends ImmediateModeComponent implements IEventConsumer {
		private final ImageIcon m_icon;
		private final ImageIcon m_iconHover;
		private final RvTranslation m_tooltip;
		private final Consumer<RvPanelMouseEvent> m_onClick;
		private final BooleanSupplier m_selected;

		Button(ImageIcon icon, ImageIcon iconHover, RvTranslation tooltip, Consumer<RvPanelMouseEvent> onClick,
				BooleanSupplier selected) {
			m_icon = icon;
			m_iconHover = iconHover;
			m_tooltip = tooltip;
			m_onClick = onClick;
			m_selected = selected;
		}

		@Override
		public int getWidth() { return ICON_SIZE + 4; }

		@Override
		public int getHeight() { return ICON_SIZE + 4; }

		@Override
		public boolean consumeMouseEvent(RvPanelMouseEvent e) {
			// Only clicks are taken, and returning true reports the event as consumed. Presses,
			// drags and moves are left to other consumers.
			if (e.eventType != RvPanelMouseEvent.Type.MOUSE_CLICKED || m_onClick == null)
				return false;
			m_onClick.accept(e);
			return true;
		}

		@Override
		public boolean consumeKeyEvent(KeyEvent e) { return false; }

		@Override
		protected void paint(Graphics2D g, Shape shape, ImmediateModeHelper im) {
			Rectangle r = shape.getBounds();
			Point2D mouse = im.interaction() != null ? im.interaction().mousePosition() : null;
			boolean hovered = mouse != null && shape.contains(mouse);
			// The highlight is filled first so the icon is drawn over it.
			if (m_selected != null && m_selected.getAsBoolean()) {
				g.setColor(new Color(80, 140, 220, 200));
				g.fill(shape);
			}
			// Falls back to the default icon when there is no hover icon.
			ImageIcon icon = hovered && m_iconHover != null ? m_iconHover : m_icon;
			if (icon != null)
				g.drawImage(icon.getImage(), r.x + 2, r.y + 2, null);
			if (hovered) {
				g.setColor(Color.WHITE);
				g.draw(shape);
				if (m_tooltip != null)
					g.drawString(m_tooltip.toString(), r.x + r.width + 6, r.y + r.height / 2 + 4);
			}
		}
	}
}
