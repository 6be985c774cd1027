package decision;

/**
 * Marks the tree and table nodes (sites, stations, items, analysis rows) that browser filters may
 * keep or drop. A filter reads them through the table interfaces they also implement.
 */
public interface IRvFilterable
{
}
