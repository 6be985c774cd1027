package util.components;

import properties.IRvPropertyProvider;

/**
 * Implemented by property providers that can describe themselves as popup content.
 */
public interface IRvPopupProvider extends IRvPropertyProvider {
    /**
     * Create popup content that the popup menu system is able to use to create tooltips.
     *
     * @param sourceProvider provider the popup content is created for
     * @return the popup content
     */
    RvPopupContent createPopupContent(IRvPropertyProvider sourceProvider);
}
