package util.graphics;

import app.de.RvDENode;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

public class RvUtilJava3D
{

    /**
     * Renvoie le BranchGroup enfant de parentTG dont le userData est égal à name.
     * 
     * @param name
     * @param parentTG
     * @return BranchGroup
     */
    public static BranchGroup getBranchGroupByName(String name, TransformGroup parentTG)
    {
        // Only direct children are searched, and the first whose user data equals name is
        // returned. A match that is not a BranchGroup fails the cast with ClassCastException. A
        // null name never matches.
        if (parentTG == null)
        {
            return null;
        }
        Node aNode;

        for (int i = 0; i < parentTG.numChildren(); ++i)
        {
            aNode = parentTG.getChild(i);
            Object obj = aNode.getUserData();
            if (obj != null && obj instanceof String)
            {
                String str = (String) obj;
                if (str.equals(name))
                {
                    return (BranchGroup) aNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first found UserData in the parent nodes (starting with the given Node).
     * 
     * @param aNode
     *            Node
     * @return the first userData in the parent nodes (starting with the given Node)
     */
    public static Object getFirstUserDataFound(Node aNode)
    {
        if (aNode == null)
        {
            return null;
        }
        else
        {
            // Walks from the node up through its parents and returns the first non-null user data,
            // whatever its type. Returns null if none is found up to the root.
            Node currNode = aNode;
            boolean bDone = false;
            do
            {
                if (bDone == true)
                {
                    return null;
                }
                if (currNode.getUserData() != null)
                {
                    return currNode.getUserData();
                }
                else
                {
                    currNode = currNode.getParent();
                }
            }
            while (currNode != null);
            return null;
        }
    }

    /**
     * Returns the first found RvDENode in the parent Nodes (starting with the given Node). If no node found, return
     * null.
     * 
     * @param aNode
     *            Node
     * @return RvDENode
     */
    public static RvDENode getFirstUserDataFoundOfTypeDENode(Node aNode)
    {
        // Unlike getFirstUserDataFound, non-null user data of another type is skipped and the
        // search continues upward. A null node returns null.
        Node currNode = aNode;
        while (currNode != null)
        {
            if (currNode.getUserData() instanceof RvDENode)
            {
                return (RvDENode) currNode.getUserData();
            }
            else
            {
                currNode = currNode.getParent();
            }
        }
        return null;
    }

}
