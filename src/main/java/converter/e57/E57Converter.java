package converter.e57;

public class E57Converter {

}
