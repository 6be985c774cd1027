package util.picking;

/**
 * One picked element of an item: a vertex, an edge or a face, in the 3D scene or on the overlay
 * plane, by its index.
 */
public class RvPickElem
{
	public enum ElemType { VERTEX, EDGE, FACE }

	public enum ContainerType { SCENE, OVERLAY }

	public ElemType type;
	public ContainerType containerType;
	public int index;

	public RvPickElem(ElemType type, ContainerType containerType, int index)
	{ this.type = type; this.containerType = containerType; this.index = index; }

	/**
	 * Same kind, same place and same index.
	 */
	public boolean isSimilar(RvPickElem other)
	{ return other != null && type == other.type && containerType == other.containerType && index == other.index; }

	@Override
	public String toString()
	{ return containerType + " " + type + " " + index; }
}
