package util.model;

import java.util.ArrayList;
import java.util.List;

/**
 * List of {@link RvIndexedFace} sharing the same name, represented by a String.
 * 
 */
public class RvIndexedGroup
{
	/**
	 * {@link String} specifying the name of this group.
	 */
	public String	name;
	
	/**
	 * <code>TRUE</code> if the group is smooth (lighting interpolation).
	 */
	public boolean	smooth;
	
	/**
	 * List of {@link RvIndexedFace} that compose this group.
	 */
	public List<RvIndexedFace> faces;

	/**
	 * Overrides the group name to <code>newName</code>.
	 * @param newName
	 */
	public void setName(final String newName)
	{
		this.name = newName;
	}
	
	/**
	 * Empties the face list for this Group.
	 */
	public void removeAllFaces()
	{
		// Clearing first also empties any list handed out earlier by getFaces. After that the
		// group holds a fresh empty list.
		faces.clear();
		faces = new ArrayList<RvIndexedFace>();
	}

	/**
	 * Constructs an empty Group with the given name.
	 * @param name
	 */
	public RvIndexedGroup(final String name) 
	{
		this.name = name; 
		faces = new ArrayList<RvIndexedFace>();
	}

	/**
	 * Returns the name of this group.
	 * @return A String
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * Sets this group smoothing attribute.
	 * @param smooth
	 */
	public void setSmooth(final boolean smooth)
	{
		this.smooth = smooth;
	}

	/**
	 * @return TRUE if faces within this group are smoothed (lighting interpolation across edges)
	 */
	public boolean isSmooth() 
	{
		return smooth;
	}

	/**
	 * Adds a face to this group.
	 * @param face
	 */
	public void addFace(final RvIndexedFace face)
	{
		faces.add(face);
	}

	/**
	 * @return the List of Faces belonging to this group.
	 */
	public List<RvIndexedFace> getFaces()
	{
		return faces; 
	}

	// each face of n vertices counts as n - 2 triangles
	public int nbTriangles()
	{
		// faces is public and may have been set to null, which counts as zero triangles.
		if (faces == null) return 0;
		
		int nbTri = 0;
		for (RvIndexedFace face : faces)
		{
			// Example: a triangle adds 1, a quad 2 and a pentagon 3.
			nbTri += face.vertexIndices.size() - 2;
		}
		
		return nbTri;
	}

}
