package util.gen;

// SKELETON
public class RvTriplet<A,B,C>
{
}
