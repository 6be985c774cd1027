package io.files;

import java.io.InputStream;

/**
 * Reading of crypted projects (project security tied to a licence). This build holds no
 * decryption: a crypted project is refused, never opened.
 */
public class RvCrypt {

	public static InputStream decryptStreamtoStream(String key, InputStream stream) throws RvCryptoException {
		throw new RvCryptoException("Crypted projects can't be opened by this build");
	}
}
