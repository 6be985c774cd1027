package util.indexation;

public class RvOctreeSpatialIndexingHelper
{
}
