/*
 * Builds the user-facing status text for a piping detection step. It uses the inherited action,
 * state and progress ratio plus the total length and section count set by the caller. Unlike the
 * sphere variant, it also labels the PROPAG action and has no event-publishing helpers.
 */
package algo.detection;

import util.RvTranslation;

public class RvDetectionProgressInfoTube extends RvDetectionProgressInfo {

	
	private int    m_nbPipeFound;
	private double m_pipingLength;
	
	public void setNbPipes(int    val) { m_nbPipeFound = val; }
	public void setLength (double val) { m_pipingLength = val; }
	
	@Override
	public int getDetectionType() { return 1; }
	
	@Override
	public String getMessage()
	{
		String msgactionstr = (new RvTranslation("Detection.ttc.piping")).toString() + ":";
		switch (m_action)
		{
		case DETECT     : msgactionstr += (new RvTranslation("Detection.ttc.actionDetect")).toString();     break;
		case PROPAG     : msgactionstr += (new RvTranslation("Detection.ttc.actionPropag")).toString();     break;
		case TEXTURING  : msgactionstr += (new RvTranslation("Detection.ttc.actionTexturing")).toString();  break;
		default: break;
		}
		String message = null;
		
		switch (m_state)
		{
		// The partial result appears only when both length and count are non-zero: 12.345 m over 4
		// sections gives "Longueur 12.35 m.  ( 4 sections)". A truncated percentage follows if the
		// ratio is positive.
		case ONGOING:   
			message = msgactionstr; 
			message += (new RvTranslation("Detection.ttc.actionOngoing")).toString();  
			// resultat de detection
			if (m_pipingLength != 0 && m_nbPipeFound != 0)
			{
				message += ": ";
				message += "Longueur " + String.format("%.2f", m_pipingLength) + " m.  ( " + 
						m_nbPipeFound + " sections)"; 					
			}
			// Pourcent
			if (m_progressRatio > 0)
				message += " ( " + (int)m_progressRatio + "%)";
			break;
			
			
		// Here the result is printed even when the length or the count is zero.
		case DONE_SUCCESS:  
			message = msgactionstr; 
			message += (new RvTranslation("Detection.ttc.actionDone")).toString() + ": ";  
			message += "Longueur " + String.format("%.2f", m_pipingLength) + " m.  ( " + 
					m_nbPipeFound + " sections)"; 					
			break;
			
		case DONE_FAIL:      
			message = msgactionstr; 
			message += (new RvTranslation("Detection.ttc.actionFailed")).toString () + ".";  
			break;
		// Unhandled states return null.
		default: break;		
		}
		
		return message;
	}

}
