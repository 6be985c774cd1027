package components;

public class LanguageSelector {
}
