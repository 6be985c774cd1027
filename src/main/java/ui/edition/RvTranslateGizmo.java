/*
 * Shows the translate edit mode's gizmo as a red unit sphere in each 3D (POV) panel and moves it
 * when an edit starts. createBranchGroupForPanel builds a detachable group per panel whose user
 * data is the movable TransformGroup holding the sphere; updateWithEditionEvent reads that user
 * data back from every group in m_branchGroups and sets its transform from the event's "MATRIX"
 * entry.
 */
package ui.edition;

import app.appstate.RvAppState;

import java.awt.Graphics2D;
import java.util.Map;
import java.util.Set;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;

import tuples.Col3f;
import tuples.Matrices;

import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

public class RvTranslateGizmo extends RvEditionGizmo {

  public RvTranslateGizmo(RvTranslateEditMode parent) {
    super(parent);
  }

  @Override
  protected BranchGroup createBranchGroupForPanel(RvPanel panel) {

    switch (panel.frameType()) {
      case POV: { // 3D visualization
        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);

        TransformGroup tg = new TransformGroup();
        // Write permission lets updateWithEditionEvent move the sphere while the group is live.
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

        // Stored as user data so the TransformGroup can be fetched later without walking children.
        bg.setUserData(tg);
        bg.addChild(tg);

        Material mat = new Material();
        mat.setDiffuseColor(new Col3f(1.0f, 0.0f, 0.0f));

        Appearance appearance = new Appearance();
        appearance.setMaterial(mat);

        Sphere sph = new Sphere(1.0f, appearance);
        tg.addChild(sph);

        return bg;
      }
      default:
        // Panels other than POV get no gizmo.
        return null;
    }
  }

  @Override
  protected void updateWithEditionEvent(RvEditionEvent event) {
    switch (event.getType()) {
      case EDITION_START -> {
        event.getTarget();
        RvConfigurationManager params = event.getData();
        // The same matrix is applied to every panel's group, so all views show the gizmo at one
        // position.
        Matrices.Mat4d matrix = params.get("MATRIX", Matrices.Mat4d.class);
        Set<Map.Entry<Canvas3D, BranchGroup>> entries = m_branchGroups.entrySet();
        for (Map.Entry<Canvas3D, BranchGroup> entry : entries) {
          BranchGroup bg = entry.getValue();
          TransformGroup tg = (TransformGroup) bg.getUserData();
          Transform3D transform = new Transform3D(matrix);
          tg.setTransform(transform);
        }
      }
    }

  }

  @Override
  public boolean drawOverlay(Graphics2D graphics,
                             RvAppState.FrameType type, RvPanel panel) {
    // Returns false and draws nothing in 2D.
    return false;
  }
}
