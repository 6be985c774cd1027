package util.indexation;

public class RvSpatialIndexingRecord_legacy
{
}
