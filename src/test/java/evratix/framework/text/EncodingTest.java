/*
 * Checks that Encoding.GetEncoding finds UTF-8 both by name and by code page 65001, that its
 * conversions agree with the JDK's UTF-8, and that unknown names or code pages give null while an
 * out-of-range code page throws.
 */
package evratix.framework.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EncodingTest {

	/**
	 * Mixes one-, two- and three-byte UTF-8 characters, so byte and char counts differ.
	 */
	static final String TEXT = "h\u00e9llo \u4e16\u754c \u20ac";

	@Test
	public void utf8EncodesAndDecodesByNameOrCodePage() {
		Encoding byName = Encoding.GetEncoding("UTF-8");
		Encoding byCodePage = Encoding.GetEncoding(65001);
		assertEquals(byName, byCodePage);
		assertEquals("utf-8", byName.name());
		assertEquals("Unicode(UTF-8)", byName.displayName());
		assertEquals("Unicode(UTF-8)", byName.toString());

		byte[] expected = TEXT.getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(expected, byName.getBytes(TEXT));
		assertArrayEquals(expected, byName.getBytes(TEXT.toCharArray()));
		assertEquals(expected.length, byName.getByteCount(TEXT));
		// getCharCount counts UTF-16 chars; every char here is a single unit, so the count equals
		// the string length.
		assertEquals(TEXT.length(), byName.getCharCount(expected));
		assertEquals(TEXT, byName.getString(expected));
		assertArrayEquals(TEXT.toCharArray(), byName.getChars(expected));
	}

	@Test
	public void unknownEncodingsGiveNull() {
		assertNull(Encoding.GetEncoding("latin-9"));
		assertNull(Encoding.GetEncoding(""));
		assertNull(Encoding.GetEncoding(1252));
	}

	@Test(expected = IllegalArgumentException.class)
	public void codePageOutOfRangeIsRefused() {
		// Unlike the unknown 1252, which gives null, 70000 throws IllegalArgumentException.
		Encoding.GetEncoding(70000);
	}
}
