package util.gen;

// SKELETON
public class RvArrayPoint3f extends java.util.ArrayList<tuples.Points.Point3f>
{
}
