/*
 * Makes RSA key pairs by drawing two random 1024-bit probable primes, retrying until they differ
 * and 65537 is coprime with their phi.
 */
package telvabex.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RSAKeyPairGenerator
{
	private static final SecureRandom random = new SecureRandom();
	private static final BigInteger E = BigInteger.valueOf(65537);

	/**
	 * A new 2048-bit key pair with public exponent 65537.
	 */
	public static Encryption.RSAKeyPair generateKeys()
	{
		for (;;) {
			BigInteger p = BigInteger.probablePrime(1024, random);
			BigInteger q = BigInteger.probablePrime(1024, random);
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			if (!p.equals(q) && phi.gcd(E).equals(BigInteger.ONE)) {
				// d is the inverse of e modulo phi, which makes the two exponents undo each other
				// under Encryption's modPow.
				return new Encryption.RSAKeyPair(p.multiply(q), E, E.modInverse(phi));
			}
		}
	}
}
