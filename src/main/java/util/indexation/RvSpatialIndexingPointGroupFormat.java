package util.indexation;

public enum RvSpatialIndexingPointGroupFormat
{
	UNDEFINED;
}
