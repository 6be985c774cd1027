/*
 * Static helpers that append entries for a group or element to a caller-supplied menu list: show
 * or hide in panoramas plus localize, show or hide on the layout plus a layout locate entry,
 * locate, show or hide in 3D, and three behavior-type choices. Each method that adds entries does
 * so in a fixed order and ends with a Separator, so several calls can be chained into one list.
 * The actions are lambdas that capture the element and, where used, the current RvAppState at
 * build time, and nothing runs until an entry is clicked.
 */
package util.components.popup;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItemGroup;

import java.util.List;

import pov.BestVisibleLocatorHelper;

import settings.RvGraphicalSettings;

import util.RvTranslation;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.Separator;

import view.threed.RvPanel3D;

public class ContextualMenuHelper {
	public static final String		NOICON_PNG	= "noicon.png";

	/**
	 * Adds show, hide and localize entries for panoramas, then a separator; with no current app
	 * state the list is left untouched. Localize is the only entry here built with isDefault true,
	 * so executeDefaultItem can pick it when no earlier entry is default and enabled.
	 */
	public static void addEntriesGroupView360(List<IRvMenuItem> contextualMenuItems, RvDEElement element) {
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return;

		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showinPanos");
		Runnable			showAction	= () -> element.setValue(ElementProperty.DRAWN, true, true);
		IRvMenuItem		menuItem	= new RvMenuItem(itemText, false, "icons/contextmenu/view_on.png", showAction);
		contextualMenuItems.add(menuItem);

		itemText =new RvTranslation("ContextualMenuManager.ttc.hideinPanos");
		Runnable			hideAction	= () -> element.setValue(ElementProperty.DRAWN, false, true);
		menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/view_off.png", hideAction);
		contextualMenuItems.add(menuItem);

		itemText = new RvTranslation("ContextualMenuManager.ttc.localize");
		String	iconPath		= "icons/contextmenu/localize.png";
		// The app state captured above is used at click time and is not read again.
		Runnable	localizeAction	= () ->appState.showElementInPov(element, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
		menuItem	= new RvMenuItem(itemText, true, iconPath, localizeAction);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
	}

	/**
	 * Adds layout show and hide entries, then whatever BestVisibleLocatorHelper.addLocateOnLayout
	 * appends, then a separator; it reads no app state, so it never returns early.
	 */
	public static void addEntriesGroupView2D(List<IRvMenuItem> contextualMenuItems, RvDEElement group) {
		RvTranslation	itemText	= new RvTranslation("ContextualMenuManager.ttc.showOnLayout");
		Runnable			action	= () -> group.setValue(ElementProperty.DRAWN_IN_MAP, true, true);

		IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/keyplan_on.png", action);
		contextualMenuItems.add(menuItem);

		itemText	= new RvTranslation("ContextualMenuManager.ttc.hideOnLayout");
		action		= () -> group.setValue(ElementProperty.DRAWN_IN_MAP, false, true);
		menuItem	= new RvMenuItem(itemText, false, "icons/contextmenu/keyplan_off.png", action);
		contextualMenuItems.add(menuItem);

		BestVisibleLocatorHelper.addLocateOnLayout(group, contextualMenuItems);

		contextualMenuItems.add(new Separator());
	}

	/**
	 * Nothing is added when there is no app state or it cannot display the 3D panel. The locate
	 * entry is added only if a main 3D panel exists at build time, and that panel instance is what
	 * the click uses; the show and hide entries are added either way.
	 */
	public static void addEntriesGroupView3D(List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group) {
		final RvAppState as = RvAppState.getCurrent();
		if (as == null || !as.canDisplay3DPanel()) {
			return;
		}
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localizeIn3D");
		RvPanel3D				panel	= as.getMainPanel3D();
		if (panel != null) {
			Runnable			locateAction	= () -> as.locateGroupItemsOn3DView(group, panel);
			IRvMenuItem		menuItem			= new RvMenuItem(itemText, false, "icons/contextmenu/locate_3D.png", locateAction);
			contextualMenuItems.add(menuItem);
		}
		itemText = new RvTranslation("ContextualMenuManager.ttc.showIn3D");
		Runnable action = () -> group.setValue(ElementProperty.DRAWN_IN_3D, true, true);
		IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/vue3D_on.png", action);
		contextualMenuItems.add(menuItem);

		itemText = new RvTranslation("ContextualMenuManager.ttc.hideIn3D");
		action = () -> group.setValue(ElementProperty.DRAWN_IN_3D, false, true);
		menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/vue3D_off.png", action);
		contextualMenuItems.add(menuItem);

		contextualMenuItems.add(new Separator());
	}

	public static void addEntriesGroupChangeBehaviorType(List<IRvMenuItem> contextualMenuItems,
	    RvDEItemGroup group) {
		final RvAppState as = RvAppState.getCurrent();
		// A null group or missing app state adds nothing.
		if (as == null || group == null) {
			return;
		}
		// Store previous display settings
		Boolean drawnin360 = group.isDrawnOnPovView();
		// These flags are read once, when the menu is built, and the actions below restore these
		// captured values, not those in effect when an entry is clicked.
		Boolean drawn2D = group.isDrawnOnTopView();
		Boolean drawn3D = group.isDrawnOn3DView();
		Boolean displayname = group.isNameOverlayShown();
		Boolean displaycomment = group.isCommentOverlayShown();

		//Entree hoverable only
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.behavior_HoveredOnly");
		// Each behavior action turns off all three views, applies the behavior to every item of
		// the group recursively, then restores the captured views and overlay flags; the three
		// entries differ only in the behavior name passed.
		Runnable hoveredOnlyAction=  () -> {
			group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
			group.forAllItemsRecursive(item -> item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY"));
			group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
		};
		IRvMenuItem menuItem = new RvMenuItem(itemText, NOICON_PNG, hoveredOnlyAction);
		contextualMenuItems.add(menuItem);

		//Entree not hoverable
		itemText = new RvTranslation("ContextualMenuManager.ttc.behavior_NotHoverable");
		Runnable notHoverableAction =  () -> {
			group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
			group.forAllItemsRecursive(item -> item.setGlobalBehaviorType_DUM("BEHAVIOR_NOT_HOVERABLE"));
			group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
		};

		menuItem = new RvMenuItem(itemText, NOICON_PNG, notHoverableAction);
		contextualMenuItems.add(menuItem);

		//Entree Standard
		itemText = new RvTranslation("ContextualMenuManager.ttc.behavior_Standard");
		Runnable standardAction = () -> {
			group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
			group.forAllItemsRecursive(item -> item.setGlobalBehaviorType_DUM(""));
			group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
		};
		menuItem = new RvMenuItem(itemText, NOICON_PNG, standardAction);
		contextualMenuItems.add(menuItem);

		contextualMenuItems.add(new Separator());
	}

}
