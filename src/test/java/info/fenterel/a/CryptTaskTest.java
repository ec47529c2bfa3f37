/*
 * Checks that CryptTask runs to completion without calling either callback, and that AesCipher
 * reverses an encryption made with the same scheme while refusing a wrong key or bad base64.
 */
package info.fenterel.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.solrolor.darkm.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptTaskTest {

	@Test
	public void cryptTaskEndsAtTheStringHiderWithoutCallback() throws Exception {
		final List<String> calls = new ArrayList<String>();
		CryptTask task = new CryptTask(RuntimeEnvironment.getApplication(), new b() {
			public void b(String result) {
				calls.add("b " + result);
			}

			public void c(String error) {
				calls.add("c " + error);
			}
		});
		task.execute("AAAAAAAAAAAAAAAAAAAAAA==", "AAAAAAAAAAAAAAAAAAAAAA==");
		// Drains the background queue and the main looper, so the task's status is final before it
		// is asserted.
		MainActivityTest.settle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertFalse(task.isCancelled());
		// Neither b nor c was called.
		assertEquals(0, calls.size());
	}

	@Test
	public void cipherDecryptsWithTheKeyAndRefusesAWrongOne() throws Exception {
		// Encrypts exactly as AesCipher decrypts: the SHA-256 of "key" as the AES key, a 16-byte
		// IV, and CBC with PKCS5 padding. The plaintext includes non-ASCII characters, which
		// checks the UTF-8 decoding.
		byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
				.digest("key".getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
		final String p0 = Base64.getEncoder().encodeToString(iv);
		final String p1 = Base64.getEncoder().encodeToString(cipher.doFinal("비밀 text".getBytes(StandardCharsets.UTF_8)));

		assertEquals("비밀 text", new AesCipher().decrypt("key", p0, p1));
		// A wrong key has to surface as GeneralSecurityException, the type decrypt declares.
		assertThrows(GeneralSecurityException.class, () -> new AesCipher().decrypt("wrong", p0, p1));
		// The invalid base64 makes Base64.decode throw IllegalArgumentException, which decrypt
		// rethrows as GeneralSecurityException.
		assertThrows(GeneralSecurityException.class, () -> new AesCipher().decrypt("key", "not base64!", p1));
	}
}
