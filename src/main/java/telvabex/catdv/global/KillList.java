package telvabex.catdv.global;

import java.util.HashSet;
import java.util.Set;

/**
 * Server licence codes that have been revoked, in upper case. A code on this list is refused
 * before it is decoded; being absent from it makes no code valid.
 */
public class KillList {

	private static final Set<String> killedServerLicenses = new HashSet<String>();

	public static boolean isKilledServerLicense(String regCode) {
		return regCode != null && killedServerLicenses.contains(regCode.trim().toUpperCase());
	}
}
