/*
 * Callback contract for per-cycle updates, initialization and state-change notices.
 */
package algo;

public interface IRvUpdatable {

	public boolean  			update			(long cycleNb, long timeNow);
	public boolean  			init			();
	public void     			stateChanged	(IRvState oldState);
	
	
}
