package util.indexation;

public class RvPointRecordMeta
{
}
