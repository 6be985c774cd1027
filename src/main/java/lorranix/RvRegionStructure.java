/*
 * Tree structure kept in step with an RvVolListManager: the constructor builds the root, adds the
 * manager's current containers, then starts listening, and the listener callbacks add, repaint or
 * remove nodes as the manager reports volume changes, each carrying its containers as a list under
 * the event key LIST. Subclasses decide how containers become nodes through addVolumesToStructure.
 */
package lorranix;

import app.RvGenericEvent;

import java.util.List;
import java.util.stream.Collectors;

/**
* Abstract class that defines the structure that wraps volumes and items (mesh) 
*/

abstract public class RvRegionStructure extends RvStructure implements IRvLorraNixListener
{
 /**
  * Manager of the items shown at the list.
  */
 protected RvVolListManager m_volListMan;
 
 public RvVolListManager getLorraNix() {return m_volListMan;}
 
 public RvRegionStructure(RvVolListManager lorraNix)
 {
   m_volListMan=lorraNix;
   
   List<RegionContainer> vConts=m_volListMan.getContList();

   // The root is built before the existing containers are added, and listening starts only after
   // that first fill.
   m_root=createNode();
   addVolumesToStructure(vConts);
   startListening();
 }
 
 /** Add new volumes to structure.
  */
 abstract void addVolumesToStructure(List<? extends RegionContainer> conts);

 private void removeVolumesFromStructure(RvGenericEvent event)
 {
   List<? extends RegionContainer> vConts=(List<? extends RegionContainer>)event.getEventData("LIST");
   // Removal works on regions, so each container is mapped to its getRegion() first.
   removeFromStructure(vConts.stream().map(RegionContainer::getRegion).collect(Collectors.toList()));
   
   repaintStructure(event);
 }
 
 @Override 
 public String getBrowserType()
 {return m_volListMan.getBrowserType();} 
 @Override
 public String getBrowserName()
 {return m_volListMan.getBrowserName();} 
 @Override
 public String getBrowserTip()
 {return m_volListMan.getBrowserTip();}
 
 //Funciones listener
 @Override
 public void volumesAdded(RvGenericEvent e)
 {
	List<? extends RegionContainer> vConts=(List<? extends RegionContainer>)e.getEventData("LIST");
	
	addVolumesToStructure(vConts);
 }

 @Override
 public void volumesModified(RvGenericEvent e)
 {
   repaintStructure(e);
 }

 @Override
 public void volumesRemoved(RvGenericEvent e)
 {
   removeVolumesFromStructure(e);
 }
 
}
