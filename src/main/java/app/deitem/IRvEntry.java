package app.deitem;

/**
 * An entry of the data model whose derived fields are computed from its stored geometry.
 */
public interface IRvEntry {

	/** Recomputes the fields derived from the element's geometry and transformation. */
	void calculateInnerFields();
}
