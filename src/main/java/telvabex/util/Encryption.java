package telvabex.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Textbook RSA on base-36 numbers, with the key packing of the publish plugin's Encryption:
 * links it encrypts with the server's private key are decrypted here with the public key, and
 * passwords that clients encrypt with a session's public key with its private key.
 */
public class Encryption
{
	/**
	 * A modulus with one exponent; toString gives "n:exponent" in base 36, the form sent to
	 * clients.
	 */
	public static class RSAKey
	{
		public final BigInteger n, exponent;

		public RSAKey(BigInteger n, BigInteger exponent)
		{
			this.n = n;
			this.exponent = exponent;
		}

		@Override
		public String toString()
		{
			return n.toString(36) + ":" + exponent.toString(36);
		}
	}

	public static class RSAKeyPair
	{
		public final RSAKey publicKey, privateKey;

		public RSAKeyPair(BigInteger n, BigInteger e, BigInteger d)
		{
			publicKey = new RSAKey(n, e);
			privateKey = new RSAKey(n, d);
		}

		/**
		 * "n:e:d" in base 36.
		 */
		public RSAKeyPair(String packedKeyPair)
		{
			this(part(packedKeyPair, 0), part(packedKeyPair, 1), part(packedKeyPair, 2));
		}

		private static BigInteger part(String packedKeyPair, int index)
		{
			return new BigInteger(packedKeyPair.split(":")[index], 36);
		}

		@Override
		public String toString()
		{
			return publicKey + ":" + privateKey.exponent.toString(36);
		}
	}

	/**
	 * Decrypts a base-36 number into UTF-8 text. The zero byte the encrypting side puts in front of
	 * text whose first byte is negative is dropped.
	 */
	public static String decrypt(String encrypted, RSAKey key)
	{
		if (encrypted.length() == 0) {
			return "";
		}
		byte[] bytes = new BigInteger(encrypted, 36).modPow(key.exponent, key.n).toByteArray();
		int skip = (bytes[0] == 0 ? 1 : 0);
		return new String(bytes, skip, bytes.length - skip, StandardCharsets.UTF_8);
	}

	/**
	 * Checks a password against the hash stored for a user. The hash of an empty password is 0.
	 */
	public static boolean validatePassword(String password, int hash)
	{
		return passwordHash(password) == hash;
	}

	private static int passwordHash(String password)
	{
		if (password == null || password.length() == 0) {
			return 0;
		}
		int h = password.length();
		for (int i = 0; i < password.length(); i++) {
			h = 11 * h + password.charAt(i) + i;
		}
		return (h == 0 ? 1 : h);
	}
}
