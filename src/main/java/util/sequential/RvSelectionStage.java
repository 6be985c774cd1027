package util.sequential;

public class RvSelectionStage
{
}
