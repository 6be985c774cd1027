package io.vector;

/**
 * Vector layers drawn over a site map in the top view. The application state keeps them by key
 * with a use count; this base version has no vector source (RvAppState.getVectorLayers gives
 * none), so no layer is ever read.
 */
public class RvStructureVector {
}
