/*
 * Turns the inherited action and state of a plane detection into a translated progress message,
 * adding the approximate area held in m_area; m_action and m_state must be set first, since a
 * switch on a null enum throws.
 */
package algo.detection;

import util.RvTranslation;

public class RvDetectionProgressInfoPlane extends RvDetectionProgressInfo
{
	/**
	 * Approximate plane area, shown in m² with two decimals; it stays 0.0 until setArea is called.
	 */
	private double m_area;

	// affecte la surface approchée du plan
	public void setArea(double val)
	{
		m_area = val;
	}
	
	@Override
	public String getMessage()
	{
		String message = null;
		String msgactionstr = new RvTranslation("Detection.ttc.plane").toString() + ": ";
		switch (m_action)
		{
		case DETECT:		msgactionstr += new RvTranslation("Detection.ttc.actionDetect").toString() + " ";	break;
		case PROPAG:		msgactionstr += new RvTranslation("Detection.ttc.actionPropag").toString() + " ";	break;
		case TEXTURING:		msgactionstr += new RvTranslation("Detection.ttc.actionTexturing").toString() + " ";		break;	
		}

		// PENDING and ABORT match no case, so the method returns null for them.
		switch (m_state)
		{
		// The percentage is appended only when the ratio is positive and is truncated, so 42.7
		// gives "( 42%)".
		case ONGOING:			
			message = msgactionstr;
			message += " " + new RvTranslation("Detection.ttc.actionOngoing").toString();
		 	// log surface actuelle?		texturing pas loggé
			if (m_action != RvDetectionProgressInfo.DetectionAction.TEXTURING)
		 		message += ": Approx. surface " +  String.format("%.2f", m_area) + " m\u00B2";
			// ajout du pct d'avancement?
			if (m_progressRatio > 0)
				message += " ( " + (int)m_progressRatio + "%)";
		 	break;
		case DONE_SUCCESS:			
			message = msgactionstr;
			message += " " + new RvTranslation("Detection.ttc.actionDone").toString();
	 		if (m_action != RvDetectionProgressInfo.DetectionAction.TEXTURING)
	 			message += ": Approx. surface " + String.format("%.2f", m_area) + " m\u00B2";
			break;
		case DONE_FAIL:
			message = msgactionstr;
			message += " " + new RvTranslation("Detection.ttc.actionFailed").toString() + ".";
			break;
		}

		return message;
	}
	
	@Override
	public int getDetectionType()
	{
		return RvDetectionFactory.RvDetectionJob.TYPE_PLANE;
	}
}
