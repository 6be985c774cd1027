/*
 * Runs the deviation analysis on a single item or on every eligible item under a group, and wraps
 * that run in a background task. Items that are point-like or are themselves deviation-analysis
 * results are skipped in both paths. The task shows the main progress bar with a cancel action and
 * runs the analysis with a progress range of 100. It then reports 100 percent and hides the bar.
 */
package deviation;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import tasks.RvTask;

import util.RvMutable;
import util.RvTranslation;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RvDeviationAnalysisHelper
{
	/**
	 * Runs the deviation analysis on an item, or on all compatible items of a group
	 * @param progressRange progress range shared among the analysed items
	 */
	public static void doDeviationAnalysis(RvDEElement elem, float voxelSize,
			double deviationTolerance, double deviationLimit, RvTask task, float progressRange, boolean bFireEvent)
	{
		// The first pass only counts eligible items so that the range can be shared evenly; for
		// example, 100 spread over 4 items gives each item 25.
		RvMutable.Int nbCompatibleItems = new RvMutable.Int();
		if (elem instanceof RvDEItemGroup)
		{
			RvDEItemGroup group = (RvDEItemGroup) elem;
			group.forAllItemsRecursive(item ->
			{
				if (!item.isDeviationAnalysisResult() && !item.isPointLike())
					nbCompatibleItems.increment();
			});
			int nbItems = nbCompatibleItems.get();
			// With no eligible items the second pass is skipped, so the range is never divided by
			// zero.
			if (nbItems>0)
			{
				float fProgressPerItem = progressRange / nbItems;
				RvMutable.Int currItemsProcessed = new RvMutable.Int();
				group.forAllItemsRecursive(item ->
				{
					if (item.isPointLike())
						return;
					if (item.isDeviationAnalysisResult())
						return;
					
					item.doDeviationAnalysis(voxelSize, deviationTolerance, deviationLimit,
							task, fProgressPerItem, bFireEvent);
					currItemsProcessed.increment();
				});
			}
		}
		else
		{
			// Any element that is not a group must be an RvDEItem, otherwise this cast throws
			// ClassCastException.
			RvDEItem item = (RvDEItem) elem;
			if (!item.isPointLike() && !item.isDeviationAnalysisResult())
				item.doDeviationAnalysis(voxelSize, deviationTolerance, deviationLimit,
						task, progressRange, bFireEvent);
		}
	}
	
	/**
	 * Creates a task (not executed)
	 */
	public static RvTask createDeviationAnalysisTask(RvDEElement elem, float precision, 
			double deviationTolerance, double deviationLimit)
	{
		RvAppState appState = RvAppState.getCurrent();
		RvTask task = new RvTask(appState != null ? appState.mainProgressBar() : null)
		{
			@Override
			public Integer doInBackground()
			{
				super.doInBackground();

				int progress = 0;
				publish(progress);

				if (m_progressBar != null)
				{
					m_progressBar.setMyComponentsVisible(true, true, true,
							RvTranslation.getString("RvDeviationAnalysisHelper.ttc.progressAnalysis"), 0);
					Action action = new AbstractAction("")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							// The bar's cancel action cancels this same task.
							cancel(true);
						}
					};
					m_progressBar.setCancelAction(action);
				}
				RvDeviationAnalysisHelper.doDeviationAnalysis(elem, precision, deviationTolerance,
						deviationLimit, this, 100, true);
				// Progress is set to 100 after the analysis regardless of how much the items
				// reported.
				progress = 100;

				setPercent(Math.min(progress, 100));
				publish(Math.min(progress, 100));

				if (m_progressBar != null)
				{
					m_progressBar.setMyComponentsVisible(false);
				}
				return null;
			}
		};
		return task;

	}
}
