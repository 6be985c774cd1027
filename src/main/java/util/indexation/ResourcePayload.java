package util.indexation;

public abstract class ResourcePayload
{
}
