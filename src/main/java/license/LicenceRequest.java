package license;

import app.project.MySurveyProject;

public class LicenceRequest
{

	// app/project/MySurveyProject.java:665: setSecureLicenceRequestFile(licRequest.getLicRequestFile());
	public void getLicRequestFile() { }
	// app/project/MySurveyProject.java:668: setSecureWithCode(licRequest.isLichasCode());
	public void isLichasCode() { }
	// app/project/MySurveyProject.java:669: setSecureWithHDSerial(licRequest.getLicHDSerial());
	public void getLicHDSerial() { }
	// app/project/MySurveyProject.java:670: setSecureWithDomain(licRequest.getLicDNS());
	public void getLicDNS() { }
	// app/project/MySurveyProject.java:671: setSecureString(licRequest.getSecureString());
	public void getSecureString() { }
}
