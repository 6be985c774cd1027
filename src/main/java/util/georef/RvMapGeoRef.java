package util.georef;

// SKELETON
public class RvMapGeoRef
{
}
