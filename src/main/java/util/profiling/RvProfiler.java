package util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.DoubleSummaryStatistics;

import util.logging.Rvlog;

/** Timing of repeated operations. */
public final class RvProfiler
{
	private RvProfiler() {}

	/** One timed run: it ends, and is recorded, when closed. */
	public static final class Sample implements AutoCloseable
	{
		private final Averager m_owner;
		private final long m_start = System.nanoTime();
		private final int m_count;

		Sample(Averager owner, int count)
		{
			m_owner = owner;
			m_count = count;
		}

		@Override
		public void close()
		{
			m_owner.record((System.nanoTime() - m_start) / 1e6, m_count);
		}
	}

	/**
	 * The durations (ms) of the last runs of an operation; with bLog, their mean is logged each
	 * time the window fills up. Safe to use from several threads.
	 */
	public static final class Averager
	{
		private final String m_name;
		private final int m_window;
		private final boolean m_bLog;
		private final Deque<Double> m_samples = new ArrayDeque<>();
		private int m_sinceLog = 0;
		private long m_items = 0;

		private Averager(String name, int window, boolean bLog)
		{
			m_name = name;
			m_window = Math.max(1, window);
			m_bLog = bLog;
		}

		public static Averager make(String name, int window, boolean bLog) { return new Averager(name, window, bLog); }

		/** Starts a run (closing the sample ends it). */
		public Sample start() { return new Sample(this, 1); }

		/** Starts a run that may overlap others. */
		public Sample startAsync() { return new Sample(this, 1); }

		/** Starts a run handling count items. */
		public Sample startAsync(int count) { return new Sample(this, count); }

		synchronized void record(double ms, int count)
		{
			m_samples.addLast(ms);
			m_items += count;
			if (m_samples.size() > m_window)
				m_samples.removeFirst();
			if (m_bLog && ++m_sinceLog >= m_window)
			{
				m_sinceLog = 0;
				DoubleSummaryStatistics s = stats();
				Rvlog.logger.debug(String.format("%s: mean %.2f ms, max %.2f ms over %d runs (%d items in all)", m_name, s.getAverage(), s.getMax(),
						s.getCount(), m_items));
			}
		}

		/** The statistics of the runs in the window. */
		public synchronized DoubleSummaryStatistics stats()
		{
			DoubleSummaryStatistics s = new DoubleSummaryStatistics();
			for (double d : m_samples)
				s.accept(d);
			return s;
		}

		public synchronized void clear()
		{
			m_samples.clear();
			m_sinceLog = 0;
			m_items = 0;
		}
	}
}
