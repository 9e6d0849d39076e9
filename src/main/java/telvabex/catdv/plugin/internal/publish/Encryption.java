/*
 * Implements raw RSA arithmetic on BigInteger. Each key class holds a modulus and an exponent and
 * can parse from, or print to, colon-separated base-36 strings. encrypt turns a UTF-8 string into
 * a number, raises it to the given key's exponent modulo its modulus, and returns the result in
 * base 36.
 */
package telvabex.catdv.plugin.internal.publish;

import java.math.BigInteger;

/**
 * Basic RSA implementation.
 */
public class Encryption
{
  /**
   * RSA private key
   */
  public static class RSAPrivateKey implements RSAKey
  {
    /**
     * n is the modulus and d the private exponent.
     */
    public BigInteger n, d;

    public RSAPrivateKey(BigInteger n, BigInteger d)
    {
      this.n = n;
      this.d = d;
    }

    /**
     * Expects "n:d" in base 36, the same form that toString produces.
     */
    public RSAPrivateKey(String packedKey)
    {
      String[] keypart = packedKey.split(":");
      this.n = new BigInteger(keypart[0], 36);
      this.d = new BigInteger(keypart[1], 36);
    }

    public BigInteger getModulus()
    {
      return n;
    }

    public BigInteger getExponent()
    {
      return d;
    }

    public String toString()
    {
      return n.toString(36) + ":" + d.toString(36);
    }
  };

  /**
   * RSA public key
   */
  public static class RSAPublicKey implements RSAKey
  {
    /**
     * n is the modulus and e the public exponent.
     */
    public BigInteger n, e;

    public RSAPublicKey(BigInteger n, BigInteger e)
    {
      this.n = n;
      this.e = e;
    }

    public RSAPublicKey(String packedKey)
    {
      String[] keypart = packedKey.split(":");
      this.n = new BigInteger(keypart[0], 36);
      this.e = new BigInteger(keypart[1], 36);
    }

    public BigInteger getModulus()
    {
      return n;
    }

    public BigInteger getExponent()
    {
      return e;
    }

    public String toString()
    {
      return n.toString(36) + ":" + e.toString(36);
    }
  };

  /**
   * Public and private keys combined
   */
  public static class RSAKeyPair
  {
    public RSAPrivateKey privateKey;
    public RSAPublicKey publicKey;

    public RSAKeyPair(RSAPrivateKey privateKey, RSAPublicKey publicKey)
    {
      this.privateKey = privateKey;
      this.publicKey = publicKey;
    }

    /**
     * Expects "n:e:d" in base 36; both keys built here share the same modulus n.
     */
    public RSAKeyPair(String packedKeyPair)
    {
      String[] keypart = packedKeyPair.split(":");
      BigInteger n = new BigInteger(keypart[0], 36);
      BigInteger e = new BigInteger(keypart[1], 36);
      BigInteger d = new BigInteger(keypart[2], 36);
      privateKey = new RSAPrivateKey(n, d);
      publicKey = new RSAPublicKey(n, e);
    }

    public String toString()
    {
      // Writes the same n:e:d order that the string constructor reads; uppercase parses back
      // because base-36 digits are case-insensitive.
      return privateKey.n.toString(36).toUpperCase() + ":" + publicKey.e.toString(36).toUpperCase() + ":" + privateKey.d.toString(36).toUpperCase();
    }
  };

  /**
   * Generic non-private accessor for public and private keys
   */
  public interface RSAKey
  {
    public BigInteger getModulus();

    public BigInteger getExponent();
  };

  /**
   * Encrypts a string then returns a base 36 encoded number as a text string
   */
  public static String encrypt(String plain, RSAKey publicKey) throws Exception
  {
    // Null or empty input returns an empty string without any encryption.
    if (plain == null || plain.length() == 0)
    {
      return "";
    }
    byte[] bytesToEncrypt = plain.getBytes("UTF-8");

    // prefix a zero byte so the number stays positive
    if (bytesToEncrypt[0] < 0)
    {
      // A leading byte with its top bit set would make the two's-complement BigInteger negative,
      // so a zero byte is put in front; an ASCII first character never triggers this.
      byte[] prefixedCopy = new byte[bytesToEncrypt.length + 1];
      System.arraycopy(bytesToEncrypt, 0, prefixedCopy, 1, bytesToEncrypt.length);
      bytesToEncrypt = prefixedCopy;
    }

    // The message must have fewer bytes than the modulus's byte array so that m stays below n;
    // e.g. a 1024-bit modulus gives 129 bytes including its sign byte, allowing up to 128 message
    // bytes.
    if (bytesToEncrypt.length >= publicKey.getModulus().toByteArray().length)
    {
      //maybe we should base64 encode the string so that we encrypt base64 but unlimited length
      //instead of raw text
      throw new IllegalArgumentException("String too long");
    }
    BigInteger m = new BigInteger(bytesToEncrypt);

    // Uses whichever key is passed in, since only its exponent and modulus are read; the callers
    // here pass the private key.
    BigInteger c = m.modPow(publicKey.getExponent(), publicKey.getModulus());

    // Base 36 keeps the number to letters and digits, so it can sit directly in a URL.
    String encrypted = c.toString(36);
    return encrypted;
  }

}
