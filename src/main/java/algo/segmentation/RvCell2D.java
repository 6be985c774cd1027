package algo.segmentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Collections;

/**
 * A cell of a {@link RvGrid2D}: its indices, the indices of the points falling in it, whether it
 * is active in the topology mask, and the form it belongs to (-1: none).
 */
public class RvCell2D {

	private final int m_ix;
	private final int m_iy;
	private List<Integer> m_points;
	private double m_value;
	private boolean m_active;
	private int m_formIndex = -1;
	private Object m_userData;

	public RvCell2D(int ix, int iy) {
		m_ix = ix;
		m_iy = iy;
	}

	public int ix() {
		return m_ix;
	}

	public int iy() {
		return m_iy;
	}

	/** Indices of the points in this cell (in the list given to the grid); empty when it has none. */
	public List<Integer> getPoints() {
		return m_points == null ? Collections.emptyList() : m_points;
	}

	public int nbPoints() {
		return m_points == null ? 0 : m_points.size();
	}

	void addPoint(int index, double value) {
		if (m_points == null)
			m_points = new ArrayList<>(4);
		m_points.add(index);
		m_value += value;
	}

	/** Sum of the values of the points added. */
	public double getValue() {
		return m_value;
	}

	public boolean isActive() {
		return m_active;
	}

	void setActive(boolean active) {
		m_active = active;
	}

	public int getFormIndex() {
		return m_formIndex;
	}

	void setFormIndex(int formIndex) {
		m_formIndex = formIndex;
	}

	public Object userData() {
		return m_userData;
	}

	public void setUserData(Object userData) {
		m_userData = userData;
	}
}
