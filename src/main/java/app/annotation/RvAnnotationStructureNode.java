package app.annotation;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.swing.ImageIcon;
import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;
import resource.TextureResource;
import rv3D.Nullable;
import tuples.Points.Point2d;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;

/**
 * A kind of annotation (or a folder of kinds): its id is the path of its image under the
 * annotations folder; it has a name, the image shown as the annotation's icon and texture, and
 * the point of the image (from 0 to 1 on each side) that sits on the annotated point.
 */
public class RvAnnotationStructureNode implements IRvTreeTableComponent, IRvTableDisplayable
{
	public static final int ICON_SIZE = 32;
	private static final IOwner<BufferedImage> IMAGE_OWNER = IOwner.permanent();
	private static final IOwner<org.jogamp.java3d.Texture> TEXTURE_OWNER = IOwner.permanent();

	private final RvAnnotationStructure m_structure;
	private final List<RvAnnotationStructureNode> m_children = new ArrayList<>();
	private String m_id = "";
	private @Nullable String m_parentId;
	private String m_name = "";
	private @Nullable ImageResource m_image;
	private @Nullable ImageIcon m_icon;
	private @Nullable TextureResource m_texture;
	private final Point2d m_anchor = new Point2d(0.5, 0.5);

	public RvAnnotationStructureNode(RvAnnotationStructure structure) { m_structure = structure; }

	public RvAnnotationStructure structure() { return m_structure; }

	public String id() { return m_id; }

	public void setId(String id) { m_id = (id == null) ? "" : id; }

	public boolean isSameId(String id) { return Objects.equals(m_id, id); }

	public @Nullable String parentid() { return m_parentId; }

	public void setParentId(@Nullable String parentId) { m_parentId = parentId; }

	public String name() { return m_name; }

	public void setName(String name, boolean bInformWorld)
	{
		m_name = (name == null) ? "" : name;
		if (bInformWorld) fire(l -> l.annotationStructureNodeNameModified(new RvAnnotationStructureEvent(this, m_structure)));
	}

	/** The path of the image, relative to the annotations folder. */
	public Path path() { return Paths.get(m_id); }

	public List<RvAnnotationStructureNode> children() { return m_children; }

	public void addChild(RvAnnotationStructureNode child) { if (child != null && !m_children.contains(child)) m_children.add(child); }

	/** The node of the id under this one, depth first. */
	public @Nullable RvAnnotationStructureNode getChildById(String id)
	{
		for (RvAnnotationStructureNode c : m_children) {
			if (c.isSameId(id)) return c;
			RvAnnotationStructureNode r = c.getChildById(id);
			if (r != null) return r;
		}
		return null;
	}

	/** The image of the node: its icon and texture are made from it when first asked for. */
	public void setIcons(ImageResource image, boolean bInformWorld)
	{
		m_image = image;
		m_icon = null;
		m_texture = null;
		if (bInformWorld) fire(l -> l.annotationStructureNodeIconModified(new RvAnnotationStructureEvent(this, m_structure)));
	}

	private @Nullable BufferedImage readImage()
	{
		if (m_image == null || !m_image.exists()) return null;
		BufferedImage img = m_image.addOwner(IMAGE_OWNER).tryToLoadNow();
		if (img == null) Rvlog.logger.error("couldn't read the annotation image " + m_image);
		return img;
	}

	public @Nullable ImageIcon icon()
	{
		if (m_icon == null) {
			BufferedImage img = readImage();
			if (img != null) m_icon = new ImageIcon(img.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_SMOOTH));
		}
		return m_icon;
	}

	/** The texture of the annotation's image, transparent when there is none; loaded (the items' appearances take only a loaded one). */
	public TextureResource texture()
	{
		if (m_texture == null) {
			m_texture = (m_image == null || !m_image.exists()) ? TextureResource.getTransparent() : ResourceManager.DEFAULT.getTexture(m_image).addOwner(TEXTURE_OWNER);
		}
		if (!m_texture.isReady()) m_texture.tryToLoadNow();
		return m_texture;
	}

	public Point2d getAnchorPosition() { return new Point2d(m_anchor.x, m_anchor.y); }

	public void setAnchorPosition(double x, double y) { m_anchor.set(x, y); }

	private void fire(java.util.function.Consumer<RvAnnotationStructureListener> call)
	{
		for (RvAnnotationStructureListener l : m_structure.getListeners()) call.accept(l);
	}

	@Override
	public Object invoke(String name, String... params)
	{
		switch (name) {
		case "name": return m_name;
		case "id": return m_id;
		default: return null;
		}
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure s = new RvTreeTableUserObjectStructure();
		s.setMe(new RvTreeTableUserObject(this));
		for (RvAnnotationStructureNode c : m_children) s.addSubTree(c.toTreeTableUserObjectStructure(false));
		if (bCalculateSize) s.calculateSize();
		return s;
	}

	@Override
	public String toString() { return m_name; }
}
