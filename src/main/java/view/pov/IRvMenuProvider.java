/*
 * Lets an object supply popup items for a given context; the default methods build a new
 * RvPopupMenu from this provider on every show or default-item call. The fromList factories wrap
 * fixed items into a provider that ignores the context.
 */
package view.pov;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;

public interface IRvMenuProvider
{
    Collection<IRvMenuItem> getContextualMenuItems (Object from); // Gives a list of items that the user can activate in the given context.

    default RvPopupMenu createMenu        (                           ) { return new RvPopupMenu(this); }
    default void        showPopupMenu     (MouseEvent e               ) { showPopupMenu(e.getComponent(),e.getX(),e.getY()); }
    default void        showPopupMenu     (Component c, int x, int y  ) { createMenu().show(c,x,y); }
    default void        executeDefaultItem(Object from                ) { createMenu().executeDefaultItem(from);}

    /// A bit of syntactic sugar
    static IRvMenuProvider fromList(IRvMenuItem... list)   { return from -> Arrays.asList(list); }
    /**
     * Returns the given collection itself, so later changes to it appear in menus built
     * afterwards.
     */
    static IRvMenuProvider fromList(Collection<IRvMenuItem> list)   { return from -> list; }
}
