/*
 * Declares the callbacks through which listeners learn of changes to the site structure: DE items
 * being added, removed or modified, node selection and nodes, points of view, display parameters,
 * octree and transient-data selections, and metadata. Each of the twenty methods receives an
 * RvSiteStructureEvent describing the change, and an implementer must provide all of them.
 */
package app.site;

import java.util.EventListener;

public interface RvSiteStructureListener extends EventListener
{
    /**
     * The DE item callbacks report changes to an item itself, to its group and to its source
     * locator separately.
     */
    void DEItemAdded ( RvSiteStructureEvent evt );
    void DEItemRemoved ( RvSiteStructureEvent evt );
    void DEItemModified ( RvSiteStructureEvent evt );
    void DEItemGroupModified ( RvSiteStructureEvent evt );
    void DEItemSourceLocatorModified ( RvSiteStructureEvent evt );
    void siteStructureNodeSelectionModified ( RvSiteStructureEvent evt );
    void siteStructureNodeModified ( RvSiteStructureEvent evt );
    void siteStructurePovModified ( RvSiteStructureEvent evt );
    void siteStructureNodeUserNameModified ( RvSiteStructureEvent evt );
    void siteStructureNodePovAdded ( RvSiteStructureEvent evt );
    void siteStructureNodePovRemoved ( RvSiteStructureEvent evt );
    void siteStructureNodeDisplayParametersModified ( RvSiteStructureEvent evt );
    void siteStructureNodeAdded ( RvSiteStructureEvent evt );
    void siteStructureNodeRemoved ( RvSiteStructureEvent evt );
    void pointCloudOctreeSelectionModified ( RvSiteStructureEvent evt );
    void octreeContextSelectionModified ( RvSiteStructureEvent evt );
    void transiantDataManagerSelectionModified ( RvSiteStructureEvent evt );
    void transiantDataSelectionModified ( RvSiteStructureEvent evt );
    void structureModified ( RvSiteStructureEvent evt );
    void metadataSetModified ( RvSiteStructureEvent evt );
}
