package app.annotation;

import preferences.AnnotationManagerDialog;
import resource.ImageResource;
import object.obj3d.points.RvAnnotation3DItem;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.graphics.RvUtilModel3D;
import org.jogamp.java3d.TransformGroup;
import java.nio.file.Path;

public class RvAnnotationStructureNode
{

	// app/annotation/RvAnnotationStructure.java:110: if (root.isSameId(idnode))
	public boolean isSameId(String a0) { return false; }
	// app/annotation/RvAnnotationStructure.java:116: return root.getChildById(idnode);
	public Object getChildById(String a0) { return null; }
	// app/annotation/RvAnnotationStructure.java:123: RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean a0) { return null; }
	// app/annotation/RvAnnotationStructure.java:146: node.setAnchorPosition(x, y);
	public void setAnchorPosition(double a0, double a1) { }
	// app/annotation/RvAnnotationStructure.java:177: annotationNode.setId(id); (+3)
	public void setId(String a0) { }
	// app/annotation/RvAnnotationStructure.java:178: annotationNode.setName("annotation", false); (+4)
	public void setName(String a0, boolean a1) { }
	// app/annotation/RvAnnotationStructure.java:186: root.addChild(annotationNode); (+2)
	public void addChild(RvAnnotationStructureNode a0) { }
	// app/annotation/RvAnnotationStructure.java:305: annotationNodeDossier.setIcons(resImg, false); (+3)
	public void setIcons(ImageResource a0, boolean a1) { }
	// app/annotation/RvAnnotationStructure.java:313: annotationNodeDossier.setParentId(parentid); (+2)
	public void setParentId(String a0) { }
	// app/annotation/RvAnnotationStructure.java:324: mapNodes.put(annotationNodeDossier.id(), annotationNodeDossier); (+6)
	public void id() { }
	// app/annotation/RvAnnotationStructure.java:415: if (annotationNode.parentid() == null) (+1)
	public boolean parentid() { return false; }
	// app/annotation/RvAnnotationStructure.java:444: for (int i = 0 ; i < annStruct.children().size(); ++i){ (+4)
	public Object children() { return null; }
	// object/obj3d/points/RvAnnotation3DItem.java:279: TransformGroup squareTG = RvUtilModel3D.createPointLikeShapeTG(getCenter(), annNode.getAnchorPosition(), //
	public Object getAnchorPosition() { return null; }
	// object/obj3d/points/RvAnnotation3DItem.java:367: return annNode.texture();
	public Object texture() { return null; }
	// object/obj3d/points/RvAnnotation3DItem.java:1104: return annNode == null? "" : annNode.name(); (+1)
	public Object name() { return null; }
	// preferences/AnnotationManagerDialog.java:622: Path path = node.path();
	public Path path() { return null; }
	// preferences/AnnotationManagerDialog.java:630: label_image.setIcon(node.icon());
	public void icon() { }
}
