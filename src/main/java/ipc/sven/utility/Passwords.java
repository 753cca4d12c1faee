/*
 * Makes random 16-byte salts and derives PBKDF2-HMAC-SHA256 hashes with 10000 iterations. A
 * candidate password is checked by hashing it with the stored salt and comparing the result to the
 * stored hash. Salts and hashes turn into base64 text for storage and back.
 */
package ipc.sven.utility;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes (PBKDF2 with HMAC SHA-256) and their base64 form.
 */
public class Passwords
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int ITERATIONS = 10000;
	private static final int KEY_LENGTH = 256;

	public static byte[] getNextSalt()
	{
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return salt;
	}

	public static byte[] hash(char[] password, byte[] salt)
	{
		// KEY_LENGTH is in bits, so the derived hash is 32 bytes.
		PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH);
		try
		{
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Could not hash the password", e);
		}
		finally
		{
			// Wipes the spec's own copy of the characters, even when hashing failed; the caller's
			// array is left as it was.
			spec.clearPassword();
		}
	}

	public static boolean isExpectedPassword(char[] password, byte[] salt, byte[] expectedHash)
	{
		// MessageDigest.isEqual takes the same time wherever the bytes differ; a stored hash of
		// another length simply compares unequal.
		return MessageDigest.isEqual(hash(password, salt), expectedHash);
	}

	public static String base64Encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] base64Decode(String text)
	{
		// Text that is not valid base64 throws IllegalArgumentException.
		return Base64.getDecoder().decode(text);
	}
}
