package util.indexation;

public class RvSpatialIndexingPointFormats
{
}
