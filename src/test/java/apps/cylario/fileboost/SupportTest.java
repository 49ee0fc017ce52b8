/*
 * Fixes the output of SupportFB's static helpers: size and time text, extension parsing and icon
 * choice, image detection and hex conversion.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SupportTest extends AppTest {

	@Test
	public void sizesNamesHexAndTypeIcons() {
		// Zero reads as unknown and 999 stays in bytes, while 1999 and 2500000 are cut down to
		// whole units, giving 1 Kb and 2 Mb.
		assertEquals("Unknown size", SupportFB.formatSize("0"));
		assertEquals("999 bytes", SupportFB.formatSize("999"));
		assertEquals("1 Kb", SupportFB.formatSize("1999"));
		assertEquals("2 Mb", SupportFB.formatSize("2500000"));
		// Only the text after the last dot counts; a name with no dot comes back whole.
		assertEquals("gz", SupportFB.getExtension("a.tar.gz"));
		assertEquals("README", SupportFB.getExtension("README"));
		assertTrue(SupportFB.isImage("Photo.JPeG"));
		assertFalse(SupportFB.isImage("photo.jpg.txt"));
		// toHex always gives 40 digits, left-padded with zeros; é becomes its two UTF-8 bytes, c3
		// and a9.
		assertEquals("000000000000000000000000000000000000c3a9", SupportFB.toHex("\u00e9"));
		assertEquals("0000000000000000000000000000000000000000", SupportFB.toHex(""));
		assertEquals(R.drawable.type_image, SupportFB.getExtensionDrawable("GIF"));
		assertEquals(R.drawable.type_audio, SupportFB.getExtensionDrawable("mp3"));
		assertEquals(R.drawable.type_video, SupportFB.getExtensionDrawable("mp4"));
		assertEquals(R.drawable.type_text, SupportFB.getExtensionDrawable("pdf"));
		assertEquals(R.drawable.type_archive, SupportFB.getExtensionDrawable("zip"));
		assertEquals(R.drawable.type_other, SupportFB.getExtensionDrawable("xyz"));
	}

	@Test
	public void timesReadAsSpans() {
		// Spans under 60 seconds, negative ones included, read as Now. The trailing spaces are
		// part of the expected text: "1 minute" and "2 months" have none.
		assertEquals("Now", SupportFB.formatTime(59));
		assertEquals("Now", SupportFB.formatTime(-300));
		assertEquals("1 minute", SupportFB.formatTime(60));
		assertEquals("5 minutes ", SupportFB.formatTime(5 * 60 + 30));
		assertEquals("1 hour ", SupportFB.formatTime(3600));
		// Minutes are rounded down to tens, so 2h37m gives 30 min.; by 5 hours they are dropped,
		// and by 3 days so are hours.
		assertEquals("2 hours 30 min. ", SupportFB.formatTime(2 * 3600 + 37 * 60));
		assertEquals("5 hours ", SupportFB.formatTime(5 * 3600 + 20 * 60));
		assertEquals("1 day 2 hours ", SupportFB.formatTime(86400 + 2 * 3600 + 5 * 60));
		assertEquals("3 days ", SupportFB.formatTime(3 * 86400 + 3600));
		assertEquals("1 month ", SupportFB.formatTime(31 * 86400));
		assertEquals("2 months", SupportFB.formatTime(70 * 86400));
		long now = System.currentTimeMillis() / 1000;
		// Both helpers count seconds from now in epoch time; 150 seconds ago gives 2 minutes, and
		// -1 means Never.
		assertEquals("2 minutes ", SupportFB.getTimePast("" + (now - 150)));
		assertEquals("2 hours 10 min. ", SupportFB.getTimeFuture("" + (now + 2 * 3600 + 15 * 60)));
		assertEquals("Never", SupportFB.getTimePast("-1"));
		assertEquals("Never", SupportFB.getTimeFuture("-1"));
	}
}
