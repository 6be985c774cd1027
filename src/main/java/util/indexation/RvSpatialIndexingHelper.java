package util.indexation;

public class RvSpatialIndexingHelper
{
}
