/*
 * Adds a copy of a scene item to the 4D planning as a new volume. The copy goes into the
 * planning's group structure and is given an empty linked-activities entry when it has none. The
 * source item is hidden in all three views while the copy is shown half transparent. The volume is
 * then registered with the planning, and the creation is reported.
 */
package planning.my4DElement.volumes;

import app.de.RvDE;
import app.deitem.RvDEItem;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

public class RvMy4DVolumeHelper {

    public static void addVolume4D(RvMy4DModule module, RvDEItem item) {

        if ((module == null) || (item == null))
            return;

        RvMy4DPlanning my4DPlanning = module.getMy4DPlanning();
        if (my4DPlanning == null)
            return;

        // The copy is placed under the 4D group's structure node, so the volume wraps the copy and
        // not the source item.
        RvDEItem itemToAdd = RvDE.copyItem(item, module.getMy4DPlanning().getMy4DGroup().getGroupStructureNode(), null);

        // si c'est null c'est qu'il y a quelque chose d'anormal qui s'est produit
        if (itemToAdd == null)
            return;

        // Missing link metadata is stored as an empty string, so later reads of this key return a
        // String rather than null.
        String linkedActivityIds = (String) itemToAdd.getMetadata("LINKED_ACTIVITIES");
        if (linkedActivityIds == null)
            linkedActivityIds = "";

        itemToAdd.addMetadata("LINKED_ACTIVITIES", linkedActivityIds, false);

        // l'item ne doit plus être visible momentanément
        item.setDrawnOnPovView(false, true);
        item.setDrawnOnTopView(false, true);
        item.setDrawnOn3DView(false, true);

        RvMy4DVolume volume4DCreated = new RvMy4DVolume(my4DPlanning, itemToAdd);

        // The volume's color is taken from the copy's basis color before its transparency is
        // changed to 0.5.
        volume4DCreated.setItemColor(itemToAdd.getBasisColor());

        itemToAdd.setTransparency(0.5f, true);
        itemToAdd.setDrawnOnPovView(true, true);
        itemToAdd.setDrawnOnTopView(true, true);
        itemToAdd.setDrawnOn3DView(true, true);

        // The volume is added to the planning before the creation is acknowledged, so anything
        // reacting to the acknowledgement can already find it there.
        my4DPlanning.addVolume_DUM(volume4DCreated);
        my4DPlanning.acknowledgeVolumeCreated(volume4DCreated);
    }
}
