package util.gen;

import java.util.List;
import java.util.function.BiPredicate;

/** Statistics on sets of points. */
public final class RvUtilStatistics
{
	private RvUtilStatistics() {}

	/**
	 * Writes into mean (3 values) the mean of the points whose flag in active is not 0 (all of
	 * them when active is null); returns how many points were averaged (mean left 0 if none).
	 */
	public static int getMeanValue(List<?> points, short[] active, double[] mean)
	{
		mean[0] = mean[1] = mean[2] = 0;
		BiPredicate<Object, double[]> parser = RvUtil.getPointParser(points);
		if (parser == null)
			return 0;
		double[] p = new double[3];
		int n = 0;
		for (int i = 0; i < points.size(); i++)
		{
			if (active != null && (i >= active.length || active[i] == 0))
				continue;
			if (!parser.test(points.get(i), p))
				continue;
			mean[0] += p[0];
			mean[1] += p[1];
			mean[2] += p[2];
			n++;
		}
		if (n > 0)
		{
			mean[0] /= n;
			mean[1] /= n;
			mean[2] /= n;
		}
		return n;
	}
}
