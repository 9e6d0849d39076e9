/*
 * Orders arbitrary objects in a human-friendly way: nulls first, ordinary Comparable values by
 * their own compareTo, numbers of different classes by double value, and everything else by
 * splitting its string form into number and text chunks compared numerically or through a shared
 * Collator. pathCompare applies the same ordering segment by segment, compareVersions orders
 * dotted version strings, and main runs randomized sorts to check the ordering is consistent
 * enough for Arrays.sort.
 */
package telvabex.util;

import java.io.File;
import java.math.BigInteger;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

public class SmartComparator implements Comparator<Object>
{
	private boolean ignoreCase;

	public SmartComparator()
	{
		this(false);
	}

	public SmartComparator(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	public int compare(Object o1, Object o2)
	{
		int cmp = compare(o1, o2, ignoreCase, false);
		if (debug) {
			System.out.println("compare '"+o1+"' with '"+o2+"' -> "+cmp);
		}
		return cmp;
	}

	public static void main(String[] args)
	{
		for (int i=0; i<1000; i++) {
			System.out.println(i);
			sortTest();
		}
		System.out.println("Seems ok");
	}

	private static void sortTest()
	{
		String[] orig = new String[100];
		for (int i=0; i<orig.length; i++) {
			orig[i] = randomString();
		}

		String[] values = orig.clone();
		try {
			// Arrays.sort may throw when a comparator breaks its contract; the partially sorted
			// values are then rechecked with tracing switched on.
			Arrays.sort(values, new SmartComparator());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.err.flush();

			for (int i=0; i<values.length; i++) {
				System.out.println(values[i]);
			}
			SmartComparator.debug = true;
			perfectSort(values);
			System.out.println("Second time ok");
			System.exit(0);
		}
		perfectSort(orig);
	}

	private static String randomString()
	{
		if (Math.random()<0.005) {
			return null;
		}
		
		StringBuilder buff = new StringBuilder();
		String chars = "X. 012. ";
		// Each step picks one of the eight fixed characters, stops on 9 or at eight characters, or
		// on 8 adds a random UTF-16 code unit.
		for(;;) {
			int r = (int)(Math.random()*10);
			if (r==9 || buff.length()==8) {
				break;
			}
			if (r<chars.length()) {
				buff.append(chars.charAt(r));
			}
			else {
				buff.append((char)(int)(Math.random()*0x10000));
			}
		}
		return buff.toString();
	}

	private static void perfectSort(String[] values)
	{
		String[] sorted = new String[values.length];
		for (int i=0; i<values.length; i++) {
			String toAdd  = values[i];
			int insertionPoint = -1;
			for (int j=0; j<i; j++) {
				String comparand = sorted[j];				
				int cmp = Util.compare(toAdd, comparand);
				int cmp2 = Util.compare(comparand, toAdd);
				if ((cmp<0 && cmp2<=0) || (cmp>0 && cmp2>=0) || (cmp==0 && cmp2!=0)) {	
					System.out.println("A = '"+toAdd+"'");
					System.out.println("B = '"+comparand+"'");
					System.out.println(cmp+" "+cmp2);											
					throw new RuntimeException("compare(A,B) != -compare(B,A)");
				}
				if (cmp<0) {
					if (insertionPoint<0) {
						insertionPoint = j;
					}
				}
				else {
					// Once toAdd sorted below sorted[insertionPoint], it must also sort below
					// every later, larger entry; otherwise the ordering is not transitive.
					if (insertionPoint>=0) {
						String a = toAdd;
						String b = sorted[insertionPoint];
						String c = comparand;
						System.out.println("A = '"+a+"'");
						System.out.println("B = '"+b+"'");
						System.out.println("C = '"+c+"'");
						int c1 = compare(a, b, true, true);
						int c2 = compare(b, c, true, true);
						int c3 = compare(c, a, true, true);
						System.out.println(c1+" "+c2+" "+c3);
						throw new RuntimeException("A < B < C < A");
					}
				}
			}
			if (insertionPoint<0) {
				insertionPoint = i;
			}
			System.arraycopy(sorted, insertionPoint, sorted, insertionPoint+1, i-insertionPoint);
			sorted[insertionPoint] = toAdd;
		}
	}

	public static int pathCompare(String val1, String val2, char separator)
	{
		if (val1 == val2) { // handles nulls
			return 0;
		}
		if (val1 == null) {
			return -1;
		}
		if (val2 == null) {
			return 1;
		}
	
		int p1 = val1.indexOf(separator);
		int p2 = val2.indexOf(separator);
		String head1 = (p1<0 ? val1 : val1.substring(0, p1));
		String head2 = (p2<0 ? val2 : val2.substring(0, p2));
		// Segments use the full object ordering, and a missing tail sorts first: a/b against a
		// ties on the heads, then b against null gives 1.
		int cmp = compare(head1, head2, false, false);
		if (cmp!=0) {
			return cmp;
		}

		String tail1 = (p1<0 ? null : val1.substring(p1+1));
		String tail2 = (p2<0 ? null : val2.substring(p2+1));
		return pathCompare(tail1, tail2, separator);
	}

	
	private static boolean isDigit(char c)
	{
		return (c>='0' && c<='9');
	}

	private static String[] versionComponents(String ver)
	{
		String[] comps = new String[8];
		int count = 0;
		// At most eight components are kept; one '.' or '_' separator is skipped per component and
		// a space ends parsing, so 1.10b_2 gives 1, 10, b, 2.
		for (int p=0; count<comps.length && p<ver.length(); ) {
			if (ver.charAt(p)=='.' || ver.charAt(p)=='_') {
				p++;
			}
			if (p>=ver.length() || ver.charAt(p)==' ') {
				break;
			}
			int s = p;
			while (p<ver.length() && isDigit(ver.charAt(p))) {
				p++;
			}
			if (p==s) {
				p++;
			}
			comps[count++] = ver.substring(s, p);
		}
		return comps;
	}

	public static String combineVersionComponents(String ver) {
		StringBuffer tmp = new StringBuffer();
		String[] comps = versionComponents(ver);
		for (int i=0; i<comps.length && comps[i]!=null; i++) {
			if (i>0) {
				tmp.append(" ");
			}
			tmp.append(comps[i]);
		}
		return tmp.toString();
	}

	public static int compareVersions(String ver1, String ver2)
	{
		String[] comps1 = versionComponents(ver1);
		String[] comps2 = versionComponents(ver2);
		for (int i=0; i<comps1.length; i++) {
			boolean isNull1 = (comps1[i]==null);
			boolean isNull2 = (comps2[i]==null);

			boolean isDigit1 = (isNull1==false && isDigit(comps1[i].charAt(0)));
			boolean isDigit2 = (isNull2==false && isDigit(comps2[i].charAt(0)));

			boolean isPlus1 = (isNull1==false && comps1[i].charAt(0)=='+');
			boolean isPlus2 = (isNull2==false && comps2[i].charAt(0)=='+');

			int cmp = 0;
			if (isNull1 && isNull2) {
				break;
			}
			else if (isNull1 && !isNull2) {
				// A missing component sorts below a number or + but above text, so 1.2 < 1.2.1 and
				// 1.2 < 1.2+, while 1.2b < 1.2.
				cmp = ((isDigit2 || isPlus2) ? -1 : 1);
			}
			else if (!isNull1 && isNull2) {
				cmp = ((isDigit1 || isPlus1) ? 1 : -1);
			}
			else if (isDigit1 && !isDigit2) {
				cmp = 1;
			}
			else if (isDigit2 && !isDigit1) {
				cmp = -1;
			}
			else if (!isDigit1 && !isDigit2) {
				cmp = comps1[i].compareTo(comps2[i]);
			}
			else {
				cmp = new BigInteger(comps1[i]).compareTo(new BigInteger(comps2[i]));
			}
			if (cmp!=0) {
				return cmp;
			}
		}
		return 0;
	}

	private static Collator collator = Collator.getInstance();

	public static int compare(Object val1, Object val2, boolean ignoreCase, boolean debug)
	{
		if (val1 == val2) { // handles nulls
			return 0;
		}
		if (val1 == null) {
			return -1;
		}
		if (val2 == null) {
			return 1;
		}
	
		// Strings and Files fall through to chunk comparison, and numbers of differing classes are
		// excluded because compareTo between, say, Integer and Long throws ClassCastException.
		if (val1 instanceof Comparable && !(val1 instanceof String) && !(val1 instanceof File)
				&& !(val1 instanceof Number && val2 instanceof Number && val1.getClass()!=val2.getClass())) { 
			return ((Comparable)val1).compareTo(val2);
		}
		if (val1.equals(val2)) {
			return 0;
		}
	
		if (val1 instanceof Number && val2 instanceof Number) {
			double d1 = ((Number)val1).doubleValue();
			double d2 = ((Number)val2).doubleValue();
			return (d1<d2 ? -1 : (d1==d2 ? 0 : 1));
		}
		
		String str1 = val1.toString();
		String str2 = val2.toString();
	
		if (str1==str2) {
			return 0;
		}
		if (str1==null) {
			return -1;
		}
		if (str2==null) {
			return 1;
		}

		Chunk chunk1 = nextChunk(str1, null);
		Chunk chunk2 = nextChunk(str2, null);
		// Chunks are compared pairwise until one differs: file2 against file10 ties on file, then
		// 2 sorts before 10 numerically; if one string runs out first it sorts first.
		for (; chunk1!=null && chunk2!=null; chunk1=nextChunk(str1, chunk1), chunk2=nextChunk(str2, chunk2)) {
			int cmp = compare(chunk1, chunk2, ignoreCase);
			if (cmp!=0) {
				return cmp;
			}
		}
		if (chunk1==chunk2) {
			return 0;
		}
		else if (chunk1==null) {
			return -1;
		}
		else {
			return 1;
		}
	}

	private static int compare(Chunk chunk1, Chunk chunk2, boolean ignoreCase)
	{
		String s1 = chunk1.toString();
		String s2 = chunk2.toString();

		if (s1.equals(s2)) {
			return 0;
		}

		if (chunk1.isNumber && chunk2.isNumber) {
			s1 = s1.trim(); 
			s2 = s2.trim();
			int cmp;
	
			int p1 = s1.indexOf('.');
			int p2 = s2.indexOf('.');
	
			String i1 = (p1<0 ? s1 : s1.substring(0,p1));
			String i2 = (p2<0 ? s2 : s2.substring(0,p2));
	
			// Left-padding with zeros makes a string comparison of digit runs numeric: 7 and 10
			// become 07 and 10.
			while (i1.length()<i2.length()) {
				i1 = "0"+i1;
			}
			while (i2.length()<i1.length()) {
				i2 = "0"+i2;
			}
	
			cmp = i1.compareTo(i2);
			if (cmp<0) {
				return -1;
			}
			else if (cmp>0) {
				return 1;
			}
			else if (p1<0 && p2>=0) {
				return -1;
			}
			else if (p2<0 && p1>=0) {
				return 1;
			}
			else {
				String f1 = s1.substring(p1+1);
				String f2 = s2.substring(p2+1);
				// Fractions are padded on the right, so 1.5 and 1.50 tie here and are split by the
				// length checks below.
				while (f1.length()<f2.length()) {
					f1 = f1+"0";
				}
				while (f2.length()<f1.length()) {
					f2 = f2+"0";
				}
				cmp = f1.compareTo(f2);
				if (cmp<0) {
					return -1;
				}
				else if (cmp>0) {
					return 1;
				}
				else {					
					// Among remaining ties the shorter trimmed text comes first, so 1.5 precedes
					// 1.50; after that the chunk with more leading spaces comes first, so ' 7'
					// precedes '7'.
					cmp = s1.length()-s2.length();
					if (cmp<0) {
						return -1;
					}
					else if (cmp>0) {
						return 1;
					}
					else {
						cmp = chunk1.length()-chunk2.length();
						if (cmp<0) {
							return 1;
						}
						else if (cmp>0) {
							return -1;
						}
					}
				}
			}
		}

		// The Collator is shared and setStrength changes it, so setting strength and comparing
		// must run under one lock; PRIMARY strength ignores case differences.
		synchronized (collator) {
			collator.setStrength((ignoreCase ? Collator.PRIMARY : Collator.TERTIARY));
			return collator.compare(s1, s2);
		}
	}

	/**
	 * Marks a span of original; nextChunk reuses and updates the same object, so a caller cannot
	 * keep an earlier chunk's bounds after advancing.
	 */
	public static class Chunk
	{
	    String original;
	    int start;
	    int end;
	    boolean isNumber;

		public Chunk(String original, int start, int end, boolean isNumber)
		{
			this.original = original;
			this.start = start;
			this.end = end;
			this.isNumber = isNumber;
		}

		public String toString()
		{
			return original.substring(start, end);
		}
		
		public int getStart()
		{
			return start;
		}

		public int getEnd()
		{
			return end;
		}

		public int length()
		{
			return end-start;
		}
	}

	public static Chunk nextChunk(String str, Chunk chunk)
	{
		// The chunk being advanced must come from this same string instance, compared by identity.
		if (str==null || (chunk!=null && chunk.original!=str)) {
			throw new IllegalArgumentException();
		}
		
		int length = str.length();
		int start = (chunk==null ? 0 : chunk.end);
		int p = start;

		boolean foundDigit = false;
		boolean foundNonDigit = false;
		boolean foundPeriod = false;
		for (; p<length; p++) {
			char c = str.charAt(p);

			if (c=='.') {
				// A number may hold one period; a second one ends it, so 1.2.3 splits into 1.2,
				// then a lone period, then 3.
				if (foundDigit && foundPeriod) {
					break;
				}
				else if (!foundDigit) {
					// A period that starts a chunk becomes a one-character chunk; elsewhere it
					// ends a text run.
					if (p==start) {
						p++;
					}
					break;
				}
				
				foundPeriod = true;
			}
			else if (c==' ') {
				// Spaces before any digit stay in the chunk, so ' 12' is one number chunk; after
				// digits a space ends it.
				if (foundDigit) {
					break;
				}
			}
			else if (isDigit(c)) {
				if (foundNonDigit) {
					// Spaces just before the digit are handed to the following number chunk: ab
					// 12 splits into ab and '  12'.
					for (int p2 = p-1; p2>=start; p2--) {
						if (str.charAt(p2)==' ') {
							p = p2;
						}
						else {
							break;
						}							
					}
					break;
				}
				foundDigit = true;
			}
			else {
				if (foundDigit) {
					break;
				}
				foundNonDigit = true;
			}
		}
		
		if (p==start) {
			return null;
		}
		else if (chunk==null) {
			return new Chunk(str, 0, p, foundDigit);
		}
		else {
			chunk.start = start;
			chunk.end = p;
			chunk.isNumber = foundDigit;
			return chunk;
		}
	}

	private static boolean debug = false;
}
