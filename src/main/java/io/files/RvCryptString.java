package io.files;

/**
 * Crypted licence links of launch files (project security). This build holds no cipher: both
 * ways refuse, so no crypted link is written or read.
 */
public class RvCryptString {

	public static String encrypt(String key, String salt, String clearString) throws RvCryptoException {
		throw new RvCryptoException("Crypting is not available in this build");
	}

	public static String decrypt(String key, String salt, String crypted) {
		throw new UnsupportedOperationException("Crypted launch file data can't be read by this build");
	}
}
