package util.picking;

import view.gen.RvCanvas3D;

/**
 * The elements picked on one item: vertex, edge and face of the scene, vertex of the overlay
 * plane (each -1 when none), the canvas they were picked in and the picking detail.
 */
public class RvPickingItemElements
{
	private int m_iVertex = -1, m_iEdge = -1, m_iFace = -1, m_iOverlayVertex = -1;
	private Object m_detail = null;
	private RvCanvas3D m_srcCanvas = null;

	public void reset()
	{
		m_iVertex = m_iEdge = m_iFace = m_iOverlayVertex = -1;
		m_detail = null;
		m_srcCanvas = null;
	}

	/**
	 * Takes the values of another.
	 */
	public void clone(RvPickingItemElements other)
	{
		if (other == null)
		{
			reset();
			return;
		}
		m_iVertex = other.m_iVertex;
		m_iEdge = other.m_iEdge;
		m_iFace = other.m_iFace;
		m_iOverlayVertex = other.m_iOverlayVertex;
		m_detail = other.m_detail;
		m_srcCanvas = other.m_srcCanvas;
	}

	public int getVertexIndex() { return m_iVertex; }
	public void setVertexIndex(int i) { m_iVertex = i; }
	public int getEdgeIndex() { return m_iEdge; }
	public void setEdgeIndex(int i) { m_iEdge = i; }
	public int getFaceIndex() { return m_iFace; }
	public void setFaceIndex(int i) { m_iFace = i; }
	public int getOverlayVertexIndex() { return m_iOverlayVertex; }
	public void setOverlayVertexIndex(int i) { m_iOverlayVertex = i; }
	public Object getDetail() { return m_detail; }
	public void setDetail(Object detail) { m_detail = detail; }
	public RvCanvas3D getSrcCanvas() { return m_srcCanvas; }
	public void setSrcCanvas(RvCanvas3D canvas) { m_srcCanvas = canvas; }

	public boolean isSomeElementPickedInTheScene()
	{ return m_iVertex != -1 || m_iEdge != -1 || m_iFace != -1; }

	public boolean isSomeElementPickedOnTheOverlayPlane()
	{ return m_iOverlayVertex != -1; }

	public boolean isSomeElementPicked()
	{ return isSomeElementPickedInTheScene() || isSomeElementPickedOnTheOverlayPlane(); }

	/**
	 * The most precise element picked: a vertex of the overlay, else a vertex, an edge, a face of
	 * the scene; null when none.
	 */
	public RvPickElem getBestPickElem()
	{
		if (m_iOverlayVertex != -1)
			return new RvPickElem(RvPickElem.ElemType.VERTEX, RvPickElem.ContainerType.OVERLAY, m_iOverlayVertex);
		if (m_iVertex != -1)
			return new RvPickElem(RvPickElem.ElemType.VERTEX, RvPickElem.ContainerType.SCENE, m_iVertex);
		if (m_iEdge != -1)
			return new RvPickElem(RvPickElem.ElemType.EDGE, RvPickElem.ContainerType.SCENE, m_iEdge);
		if (m_iFace != -1)
			return new RvPickElem(RvPickElem.ElemType.FACE, RvPickElem.ContainerType.SCENE, m_iFace);
		return null;
	}

	/**
	 * Whether this element is among the picked ones.
	 */
	public boolean containsElement(RvPickElem elem)
	{
		if (elem == null || elem.index == -1)
			return false;
		if (elem.containerType == RvPickElem.ContainerType.OVERLAY)
			return elem.type == RvPickElem.ElemType.VERTEX && elem.index == m_iOverlayVertex;
		switch (elem.type)
		{
			case VERTEX: return elem.index == m_iVertex;
			case EDGE: return elem.index == m_iEdge;
			default: return elem.index == m_iFace;
		}
	}
}
