/*
 * Builds the user-facing status text for a sphere detection step, and provides two static helpers
 * that publish a finished detection as an event. getMessage combines a translated prefix with the
 * inherited action, state and progress ratio and with the diameter. Each helper creates a fresh
 * instance, sets its fields and passes it to RvDetectionFactory.fireEvent.
 */
package algo.detection;

import util.RvTranslation;

public class RvDetectionProgressInfoSphere extends RvDetectionProgressInfo {

	private double m_diameter;
	
	
	public void setDiameter(double val) { m_diameter = val; }
	
	@Override
	public int getDetectionType() { return 3; }
	
	@Override
	public String getMessage()
	{
		// Action labels exist only for DETECT and TEXTURING; any other action leaves just the
		// translated prefix and its colon.
		String msgactionstr = (new RvTranslation("Detection.ttc.sphere")).toString() + ":";
		switch (m_action)
		{
		case DETECT     : msgactionstr += (new RvTranslation("Detection.ttc.actionDetect")).toString();     break;
		case TEXTURING  : msgactionstr += (new RvTranslation("Detection.ttc.actionTexturing")).toString();  break;
		default: break;
		}
		String message = null;
		
		switch (m_state)
		{
		// A zero diameter is left out. The ratio is truncated, so 42.7 prints as "( 42%)".
		// String.format uses the default locale, so the decimal separator can be a comma.
		case ONGOING:   
			message = msgactionstr; 
			message += (new RvTranslation("Detection.ttc.actionOngoing")).toString();  
			// resultat de detection
			if (m_diameter != 0)
			{
				message += ": ";
				message += "Diametre " + String.format("%.2f", m_diameter) + " m.";
			}
			// Pourcent
			if (m_progressRatio > 0)
				message += " ( " + (int)m_progressRatio + "%)";
			break;
			
			
		case DONE_SUCCESS:  
			message = msgactionstr; 
			message += (new RvTranslation("Detection.ttc.actionDone")).toString() + ": ";  
			message += "Diametre " + String.format("%.2f", m_diameter) + " m.";
			break;
			
		case DONE_FAIL:      
			message = msgactionstr; 
			message += (new RvTranslation("Detection.ttc.actionFailed")).toString () + ".";  
			break;
		// Any other state leaves message null, and that null is returned.
		default: break;		
		}
		
		return message;
	}
	/**
	 * Always reports a DETECT action and sets no diameter.
	 */
	public static void sendMessageFail()
	{
		RvDetectionProgressInfoSphere progressInfo = new RvDetectionProgressInfoSphere();
		progressInfo.setAction(DetectionAction.DETECT);
		progressInfo.setState(DetectionState.DONE_FAIL);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
	}
	public static void sendMessageSuccess(double diameter)
	{
		RvDetectionProgressInfoSphere progressInfo = new RvDetectionProgressInfoSphere();
		progressInfo.setAction(DetectionAction.DETECT);
		progressInfo.setState(DetectionState.DONE_SUCCESS);
		progressInfo.setDiameter(diameter);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
	}
}
