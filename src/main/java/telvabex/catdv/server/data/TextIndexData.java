/*
 * Builds a per-clip full-text index: text from a clip, its markers and its source media is split
 * into words, filtered, and mapped to indexed-text IDs. Each distinct word is stored once in the
 * repository with double metaphone phonetic codes. Its ID is cached in a static map shared by all
 * callers, and that map is cleared together with the index tables. indexClip loads the source
 * media, builds the entries with buildClipIndex and replaces the clip's stored entries in one
 * call.
 */
package telvabex.catdv.server.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SIndexedClip;
import telvabex.catdv.shared.SIndexedText;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Metaphone;

public class TextIndexData
{
	/**
	 * Words shorter than 3 or longer than 64 characters are never indexed.
	 */
	private static final int MIN_WORD_LENGTH = 3;
	private static final int MAX_WORD_LENGTH = 64;
	private static final String[] stopWordList = new String[] {"http", "https", "www"};
	
	/**
	 * The word-to-ID cache is shared across threads, and it is read and written only inside the
	 * synchronized getIndexedTextID and clearIndexTables.
	 */
	private static Map<String, Integer> indexedWords = new HashMap<String, Integer>();	
	private static Set<String> stopWords = null;
	
	/**
	 * Clearing the tables and the cache together stops the cache from handing out IDs of rows that
	 * have just been deleted.
	 */
	public static synchronized void clearIndexTables(ServerDataContext context)
	{
		SQLRepository repository = context.getRepository();
		repository.clearIndexTables();
		indexedWords  = new HashMap<String, Integer>();
	}
	
	public static void bulkInsertIndexEntries(ServerDataContext context, List<SIndexedClip> indexEntries)
	{
		SQLRepository repository = context.getRepository();
		repository.bulkInsertIndexEntries(indexEntries.toArray(new SIndexedClip[indexEntries.size()]));
	}

	public static void indexClip(DataContext context, SClip clip, boolean update)
	{
		SQLRepository repository = context.getRepository();
		SSourceMedia sourceMedia = null;
		// Source media is loaded only for a positive ID; otherwise it stays null and no
		// attribute-3 entries are produced.
		if (clip.sourceMediaID > 0) {
			sourceMedia = MediaData.getSourceMediaWithMetadata(context, clip.sourceMediaID, false);
		}
		Collection<SIndexedClip> clipIndexEntries = buildClipIndex(context, clip, sourceMedia, update);
		repository.replaceClipIndexEntries(clip.ID, clipIndexEntries.toArray(new SIndexedClip[clipIndexEntries.size()]), update);
	}
	
	public static Collection<SIndexedClip> buildClipIndex(DataContext context, SClip clip, SSourceMedia sourceMedia, boolean update)
	{
		Map<String,SIndexedClip> clipIndex = new HashMap<String,SIndexedClip>();
		
		// Clip name, notes, notes text, bin, tape and status are tagged with attribute 1, user
		// fields and markers with 2, and source media with 3.
		index(context, clipIndex, clip.ID, (short) 1, clip.name);
		index(context, clipIndex, clip.ID, (short) 1, clip.notes);
		index(context, clipIndex, clip.ID, (short) 1, clip.bigNotes);
		index(context, clipIndex, clip.ID, (short) 1, clip.bin);
		index(context, clipIndex, clip.ID, (short) 1, clip.tape);
		index(context, clipIndex, clip.ID, (short) 1, clip.status);
		if (clip.fields != null) {
			for (SField clipField : clip.fields) {
				index(context, clipIndex, clip.ID, (short) 2, clipField.value);
			}
		}

		SMarker[] markers = clip.markers;
		if (markers != null) {
			for (SMarker marker : markers) {
				index(context, clipIndex, clip.ID, (short) 2, marker.name);
				index(context, clipIndex, clip.ID, (short) 2, marker.description);
				index(context, clipIndex, clip.ID, (short) 2, marker.category);
				if (marker.fields != null) {
					for (SField markerField : marker.fields) {
						index(context, clipIndex, clip.ID, (short) 2, markerField.value);
					}
				}
			}
		}
		
		if (sourceMedia != null) {
			index(context, clipIndex, clip.ID, (short) 3, sourceMedia.file);
			if (sourceMedia.fields != null) {
				for (SField sourceMediaField : sourceMedia.fields) {
					// Source media field values that start with an XML header or a UID-style
					// prefix are skipped.
					if (sourceMediaField.value != null && !excludeField(sourceMediaField.fieldDefinition, sourceMediaField.value)) {
						index(context, clipIndex, clip.ID, (short) 3, sourceMediaField.value);
					}
				}
			}
		}
		// There is one entry per distinct word and attribute pair.
		return clipIndex.values();
	}

	private static void index(DataContext context, Map<String,SIndexedClip> clipIndex, int clipID, short indexedAttribute, String text)
	{
		if (text == null || text.trim().length() == 0) {
			return;
		}
		String[] words = tokenize(text);
		for (String word : words) {
			if (!stopWord(word)) {
				int indexedTextID = getIndexedTextID(context, word);
				// The key combines word and attribute, so a word repeated within one attribute
				// adds one entry, but the same word in a name and in a marker adds two.
				String key = word + '_' + indexedAttribute;
				if (!clipIndex.containsKey(key)) {
					clipIndex.put(key, new SIndexedClip(indexedTextID, indexedAttribute, clipID));
				}
			}
		}
	}

	private static synchronized int getIndexedTextID(DataContext context, String word)
	{
		SQLRepository repository = context.getRepository();
		// Lookup order is the cache, then the repository, then a new row with the next repository
		// ID. Every path records the ID in the cache, so each word reaches the repository at most
		// once until the cache is cleared.
		Integer textIndexID = indexedWords.get(word);
		if (textIndexID == null) {
			SIndexedText textIndex = repository.getIndexedText(word);
			if (textIndex == null) {
				textIndex = new SIndexedText(repository.getNextID(), word);
				String[] metaphones = Metaphone.calculateDoubleMetaphone(word);
				if (metaphones != null) {
					textIndex.phonetic1 = metaphones[0];
					textIndex.phonetic2 = (metaphones.length > 1 ? metaphones[1] : null);
				}
				repository.insertIndexedText(textIndex);
			}
			textIndexID = textIndex.ID;
			indexedWords.put(word, textIndex.ID);
		}
		return textIndexID;
	}

	private static String[] tokenize(String text)
	{
		// The text is lowercased and split on each non-word character, so "Hello, world-2020"
		// gives "hello", "", "world" and "2020". Empty pieces are dropped later by the length
		// check.
		return text.toLowerCase().split("[^\\w]");
	}
	
	private static boolean excludeField(SFieldDefinition fieldDefinition, String value)
	{
		value = value.toLowerCase();
		// Prefixes are compared after lowercasing, so "UUID:" and "uuid:" are both excluded.
		if (value.startsWith("<?xml") || value.startsWith("uid:") || value.startsWith("uuid:") || value.startsWith("xmp.iid:") || value.startsWith("xmp.did:")) {
			return true;
		}
		return false;
	}
	
	private static boolean stopWord(String word)
	{
		// The stop-word set is built from stopWordList on first use.
		if (stopWords == null) {
			stopWords = new HashSet<String>();
			for (String stopWord : stopWordList) {
				stopWords.add(stopWord);
			}
		}

		if (word.length() < MIN_WORD_LENGTH || word.length() > MAX_WORD_LENGTH) {
			return true;
		}
		
		if (stopWords.contains(word)) {
			return true;
		}
		
		// Years are kept before the digit and hex checks reject them. "1999" is indexed, while
		// "3000" and "2abc" are dropped because they start with a digit.
		if (isYear(word)) {
			return false;
		}

		if (Character.isDigit(word.charAt(0)) || isHex(word)) {
			return true;
		}
		
		return false;
	}

	private static boolean isYear(String word)
	{
		// The range is exclusive, so 1001 to 2999 count as years.
		return word.length() == 4 && Character.isDigit(word.charAt(0)) && Character.isDigit(word.charAt(1)) && Character.isDigit(word.charAt(2))
			&& Character.isDigit(word.charAt(3)) && Integer.parseInt(word) > 1000 && Integer.parseInt(word) < 3000;
	}
	
	private static boolean isHex(String word)
	{
		int len = word.length();
		// len & (len - 1) is zero only for powers of two. For example, 8 & 7 = 0 passes, 10 & 9 =
		// 8 fails, and length 12 is allowed as a special case.
		if ((len & (len - 1)) != 0 && len != 12) {
			return false; // length is neither a power of 2 nor 12
		}
		int numDigits = 0;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (Character.isDigit(c)) {
				numDigits++;
			}
			else if (c != 'a' && c != 'b' && c != 'c' && c != 'd' && c != 'e' && c != 'f') {
				return false;
			}
		}
		// Integer division decides the outcome. "a1b2c3d4" gives 4 * 100 / 8 = 50 and counts as
		// hex, while "deadbeef" gives 0 and is kept as a word.
		return numDigits * 100 / len > 20;
	}
}
