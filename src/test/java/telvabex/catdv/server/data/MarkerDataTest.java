/*
 * Round-trips one marker through the legacy marker text at 25 for the timecode format, checking
 * that a multi-line description and a missing out point survive parsing.
 */
package telvabex.catdv.server.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import telvabex.catdv.shared.SMarker;
import telvabex.util.ByRef;
import telvabex.util.Timecode;

public class MarkerDataTest
{
	@Test
	public void markerWithMultiLineDescriptionAndNoOutPointSurvivesTheLegacyText()
	{
		short fmt = 25;
		String text = MarkerData.packEvents(Arrays.asList(new SMarker(1, "Intro", "B-roll", 250, null, "wide\nshot")), fmt);
		ByRef<String> rejected = new ByRef<String>();
		// Anything parseEvents can't read goes into rejected, so an empty string means the whole
		// text parsed.
		SMarker[] markers = MarkerData.parseEvents(1, text, Timecode.newTimecode(0, fmt), Timecode.newTimecode(1000, fmt), rejected);

		assertEquals(1, markers.length);
		assertEquals("Intro", markers[0].name);
		assertEquals("B-roll", markers[0].category);
		// The newline comes back as the return symbol U+23CE.
		assertEquals("wide\u23ceshot", markers[0].description);
		assertEquals("", rejected.value);
	}
}
