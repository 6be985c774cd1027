package util.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Arrays of indexes, which refer to a RvIndexedModel and RvIndexedMesh, thus describing a 3d face of a mesh.
 * <br>One polygonal face is described by:
 * <ul><li>a {@link List} of <code>int</code> to be indexed for vertices,</li>
 * <li>a {@link List} of <code>int</code> to be indexed for normals,</li>
 * <li>a {@link List} of <code>int</code> to be indexed for textures coordinates,</li>
 * <li>a {@link String} to search in a  material library.</li></ul>
 */
public class RvIndexedFace
{
	/**
	 * Index array for vertices.
	 */
	public List<Integer> vertexIndices;

	/**
	 * Index array for texture coordinates.
	 */
	public List<Integer> textureCoordinateIndices;

	/**
	 * Index array for normals.
	 */
	public List<Integer> normalIndices;
	
	/**
	 * Name of {@link String} material used for this face.
	 */
	public String material;
	
	private Object m_userData;

	/**
	 * Returns a user-specified Object bound to this face, null by default.
	 * @return An Object
	 */
	public Object getUserData()
	{
		return m_userData;
	}
	
	/**
	 * Sets a user-specified Object bound to this face, null by default.
	 * @param data
	 */
	public void setUserData(Object data)
	{
		m_userData = data;
	}

	/**
	 * Leaves every index list and the material null; the add methods create the lists on first
	 * use.
	 */
	public RvIndexedFace()
	{
	}

	/**
	 * Constructs a polygonal face by means of indexed elements: Vertex, TextureCoordinate and Normal.
	 * @param vertexIndices
	 * @param textureCoordinateIndices
	 * @param normalIndices
	 * @param material
	 */
	public RvIndexedFace(final List<Integer> vertexIndices, final List<Integer> textureCoordinateIndices, final List<Integer> normalIndices, final String material)
	{
		// The lists are kept as given, not copied, so later add calls also append to the caller's
		// lists.
		this.vertexIndices = vertexIndices;
		this.textureCoordinateIndices = textureCoordinateIndices;
		this.normalIndices = normalIndices;
		this.material = material;
	}

	/**
	 * Adds <code>ind</code> to the List of Vertex indices for this face.
	 * @param ind
	 */
	public void addVertexIndex(final int ind)
	{
		if (vertexIndices == null)
		{
			// Created on first add, so faces built with the empty constructor or with null lists
			// still accept indices.
			vertexIndices = new ArrayList<Integer>();
		}
		vertexIndices.add(ind); 
	}
	
	/**
	 * Adds <code>ind</code> to the List of Normal indices for this face.
	 * @param ind
	 */
	public void addNormalIndex(final int ind)
	{
		if (normalIndices == null)
		{
			normalIndices = new ArrayList<Integer>();
		}
		normalIndices.add(ind); 
	}
	
	/**
	 * Adds <code>ind</code> to the Lits of Texture Coordinate indices for this face.
	 * @param ind
	 */
	public void addTextureCoordinateIndex(final int ind)
	{
		if (textureCoordinateIndices == null)
		{
			textureCoordinateIndices = new ArrayList<Integer>();
		}
		textureCoordinateIndices.add(ind); 
	}

	/**
	 * Returns TRUE is this face uses texture coordinates indexed elements. 
	 * @return A boolean
	 */
	public boolean hasTextureCoordinateIndices()
	{
		// Only the first entry is checked. A -1 there marks a face without texture coordinates,
		// and so does a null or empty list.
		if (textureCoordinateIndices == null || textureCoordinateIndices.isEmpty() || textureCoordinateIndices.get(0) == -1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Returns TRUE is this face uses normals indexed elements.
	 * @return A boolean
	 */
	public boolean hasNormalIndices()
	{
		// Same rule as for texture coordinates: a null list, an empty list or a leading -1 means
		// the face has no normals.
		if (normalIndices == null || normalIndices.isEmpty() || normalIndices.get(0) == -1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Returns the material id used for this face.
	 * @return A String
	 */
	public String getMaterial()
	{
		return material;
	}
}
