package system;

/** The person using the program: their login on the computer and their name in the program. */
public interface IRvUser
{
	/** The login of the user on this computer. */
	String getOSLogin();

	/** The name the user gave in the program (empty until given). */
	String getMSUserName();
}
