package converter.e57;

import io.files.E57Reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.function.ToIntFunction;

import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * Points of an E57 file as a spatial indexing provider: every scan of the file, read scan by
 * scan when the provider loads, each point a record in the file's frame.
 */
public class E57Converter {

	/** A point of a scan, its id given by the callback for that scan. */
	static class Record extends IRvSpatialIndexingRecord.Default {
		Record(double x, double y, double z, float intensity, int id) {
			m_ptCoords.set(x, y, z);
			m_fIntensity = intensity;
			m_id = id;
		}
	}

	/**
	 * @param cbScanId	id given to the points of each scan
	 * @param iChunkSize	number of points read between two progress logs
	 */
	public static IRvSpatialIndexingProvider initReader(E57Reader reader, ToIntFunction<E57Reader.PointsPrototype> cbScanId, int iChunkSize) {
		return new IRvSpatialIndexingProvider() {
			private final List<IRvSpatialIndexingRecord> m_records = new ArrayList<>();
			private boolean m_bLoaded = false;

			@Override
			public boolean isLoaded() {
				return m_bLoaded;
			}

			@Override
			public boolean canLoad() {
				return reader.getFile().isFile();
			}

			@Override
			public synchronized CompletableFuture<Boolean> loadData() {
				if (!m_bLoaded) {
					try {
						for (E57Reader.PointsPrototype p : reader.getAllPointsProto()) {
							double[] xyz = reader.readCartesian(p);
							int iIntensity = p.indexOf("intensity");
							double[] intensity = iIntensity < 0 ? null : reader.readFields(p)[iIntensity];
							int id = cbScanId.applyAsInt(p);
							for (int i = 0; i < xyz.length / 3; i++) {
								m_records.add(new Record(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2], intensity == null ? 0f : (float) intensity[i], id));
								if (iChunkSize > 0 && (i + 1) % iChunkSize == 0)
									Rvlog.logger.debug("E57: " + (i + 1) + " points of " + p.name + " read");
							}
						}
						m_bLoaded = true;
					} catch (IOException e) {
						m_records.clear();
						Rvlog.logger.error(Rvlog.toString(e));
						return CompletableFuture.completedFuture(false);
					}
				}
				return CompletableFuture.completedFuture(true);
			}

			@Override
			public long size() {
				long n = 0;
				for (E57Reader.PointsPrototype p : reader.getAllPointsProto())
					n += p.recordCount;
				return n;
			}

			@Override
			public Iterator<IRvSpatialIndexingRecord> iterator(int stride) {
				loadData();
				int step = Math.max(1, stride);
				return new Iterator<IRvSpatialIndexingRecord>() {
					private int m_index = 0;

					@Override
					public boolean hasNext() {
						return m_index < m_records.size();
					}

					@Override
					public IRvSpatialIndexingRecord next() {
						if (!hasNext())
							throw new NoSuchElementException();
						IRvSpatialIndexingRecord rec = m_records.get(m_index);
						m_index += step;
						return rec;
					}
				};
			}

			@Override
			public String name() {
				return reader.getFile().getName();
			}
		};
	}
}
