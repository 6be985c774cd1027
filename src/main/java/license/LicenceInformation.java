package license;

import app.project.MySurveyProject;

public class LicenceInformation
{

	// app/project/MySurveyProject.java:699: setSecureLicenceFile(licInfo.getlicenceFile());
	public void getlicenceFile() { }
	// app/project/MySurveyProject.java:700: setSecureWithCode(licInfo.isSecureWithCode());
	public void isSecureWithCode() { }
	// app/project/MySurveyProject.java:701: setSecureCode(licInfo.getSecureCode());
	public void getSecureCode() { }
	// app/project/MySurveyProject.java:702: setSecureWithHDSerial(licInfo.getSecureWithHDSerial());
	public void getSecureWithHDSerial() { }
	// app/project/MySurveyProject.java:703: setSecureWithDomain(licInfo.getSecureWithDomain());
	public void getSecureWithDomain() { }
	// app/project/MySurveyProject.java:704: setSecureString(licInfo.getSecureString());
	public void getSecureString() { }
}
