package util.config;

// SKELETON
public class CloudVisParams
{
}
