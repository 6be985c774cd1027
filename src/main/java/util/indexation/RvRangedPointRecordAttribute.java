package util.indexation;

public class RvRangedPointRecordAttribute
{
}
