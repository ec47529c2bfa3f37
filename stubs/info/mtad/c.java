// Stand-in for the string hider info.mtad.c: it refuses every call, so the hidden strings stay
// hidden; nothing here decodes them.
package info.mtad;

import java.security.GeneralSecurityException;

public class c {
	public static String a(String seed, String text) throws GeneralSecurityException {
		throw new GeneralSecurityException("hidden string not available");
	}

	public static String b(String seed, String text) throws GeneralSecurityException {
		throw new GeneralSecurityException("hidden string not available");
	}
}
