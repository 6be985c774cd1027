package util;

// SKELETON
public class MarkDownUtil
{
}
