/*
 * Unit tests for the static helpers on Geometry and for its URL objects. The helpers covered are
 * URL resolution and parsing, string splitting and joining, size formatting, URL, Base64 and zlib
 * encoding, classpath resource reads, bit flags, and rectangle hit tests. Each test calls the
 * helpers with fixed inputs and compares the results with literal expected values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.Inflater;

import org.junit.Test;

public class GeometryTest
{
	/**
	 * The base carries both a query and a fragment, so the resolution tests show which parts a
	 * relative reference keeps and which it drops.
	 */
	private static final String BASE = "http://example.test/a/b/page.html?x=1#top";

	@Test
	public void resolvesRelativeAndAbsoluteUrls()
	{
		assertEquals("http://example.test/a/b/c.html", Geometry.resolveUrl(BASE, "c.html"));
		assertEquals("http://example.test/a/b/d/", Geometry.resolveUrl(BASE, "./d/"));
		assertEquals("http://example.test/img.png", Geometry.resolveUrl(BASE, "/img.png"));
		assertEquals("https://other.test/p", Geometry.resolveUrl(BASE, "https://other.test/p"));
		assertEquals("http://cdn.test/s.css", Geometry.resolveUrl(BASE, "//cdn.test/s.css"));
	}

	@Test
	public void resolvesDotSegmentsAndQueries()
	{
		assertEquals("http://example.test/a/e.html", Geometry.resolveUrl(BASE, "../e.html"));
		// From /a/b/ only two levels exist above the file, so the third ".." stops at the root
		// instead of failing.
		assertEquals("http://example.test/e.html", Geometry.resolveUrl(BASE, "../../../e.html"));
		// A query-only reference keeps the base path, replaces the query and drops the base
		// fragment.
		assertEquals("http://example.test/a/b/page.html?q=2", Geometry.resolveUrl(BASE, "?q=2"));
		assertEquals("http://example.test/a/b/f?y=3#n", Geometry.resolveUrl(BASE, "f?y=3#n"));
		// an HTML page: against its base element first, then against the page address
		assertEquals("http://example.test/a/b/g", Geometry.resolveUrl("", BASE, "g"));
		// An empty base element falls back to the page address (line above), while a non-empty one
		// takes its place.
		assertEquals("http://base.test/x/g", Geometry.resolveUrl("http://base.test/x/", BASE, "g"));
	}

	@Test
	public void parsesUrlObjects()
	{
		// The scheme and host come back lowercased, and the port stays in host as well as being
		// parsed into port.
		Geometry url = new Geometry("HTTP://Example.Test:8080/p/q?r=1#s");
		assertEquals("http", url.scheme);
		assertEquals("example.test:8080", url.host);
		assertEquals(8080, url.port);
		assertEquals("http://example.test:8080/p/q?r=1", url.fullHost());
		// Passing false keeps the host's original case, and the fragment is dropped either way.
		assertEquals("http://Example.Test/x", new Geometry("http://Example.Test/x#y", false).fullHost());
		// Both the user info before "@" and the port are stripped.
		assertEquals("example.test", Geometry.hostOf("http://user@example.test:81/"));
		assertArrayEquals(new String[] { "srv.test:8080", "/offline/dl" }, Geometry.splitHostPath("http://srv.test:8080/offline/dl"));
	}

	@Test
	public void splitsAndJoins()
	{
		assertArrayEquals(new String[] { "a", "", "b" }, Geometry.split("a||b", "|"));
		// Unlike String.split, a trailing separator yields one trailing empty element.
		assertArrayEquals(new String[] { "a", "b", "" }, Geometry.split("a||b||", "||"));
		assertArrayEquals(new String[] { "wap.", "www.", "bbs." }, Geometry.split("wap.,www.,bbs.", ","));
		assertNull(Geometry.split(null, ","));
		assertEquals("t:ppff|http://x", Geometry.join("t:ppff", "|", "http://x"));
		assertEquals("ab", Geometry.concat("a", null, "b", null));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Geometry.join(new byte[] { 1 }, new byte[] { 2, 3 }));
		// isEmpty is true only for null or zero length, so a single space is not empty, while
		// isBlank also treats white space as empty.
		assertTrue(Geometry.isEmpty(null) && Geometry.isEmpty("") && !Geometry.isEmpty(" "));
		assertTrue(Geometry.isBlank(" \t") && Geometry.hasText(" "));
	}

	@Test
	public void formatsSizes()
	{
		assertEquals("0B", Geometry.formatSize(0));
		// Sizes below 1024 stay in bytes, and from 1024 up they are scaled with one decimal:
		// 1536/1024 = 1.5K, and 2411725/1048576 is about 2.30000019, which gives 2.3M.
		assertEquals("1023B", Geometry.formatSize(1023));
		assertEquals("1.0K", Geometry.formatSize(1024));
		assertEquals("1.5K", Geometry.formatSize(1536));
		assertEquals("2.3M", Geometry.formatSize(2411725));
	}

	@Test
	public void encodesStandardFormats() throws Exception
	{
		assertEquals("a+b%26c%3D%C3%A9%E4%B8%AD", Geometry.urlEncode("a b&c=\u00c3\u00a9\u4e2d"));
		// Decoded as UTF-8, %C3%A9 is the two-byte form of é and %E4%B8%AD the three-byte form of
		// 中.
		assertEquals("a b&c=\u00e9\u4e2d", Geometry.urlDecode("a+b%26c%3D%C3%A9%E4%B8%AD", "UTF-8"));
		// "Man" Base64-encodes to "TWFu", so unwrapBytes is checked as a Base64 encoder.
		assertEquals("TWFu", new String(Geometry.unwrapBytes("Man".getBytes("US-ASCII")), "US-ASCII"));
		assertEquals("h\u00e9llo", Geometry.decodeBase64(java.util.Base64.getEncoder().encodeToString("h\u00e9llo".getBytes("UTF-8")).toCharArray()));
		assertEquals("\u4e2d", Geometry.toText(Geometry.toBytes("\u4e2d")));
		// 70000 bytes in a pattern that wraps every 256 values, inflated below to check that
		// encodePayload produces a complete zlib stream.
		byte[] body = new byte[70000];
		for ( int i = 0; i < body.length; i++ )
			body[i] = (byte) (i * 7);
		// The default Inflater expects a zlib header, and finished() is true only once the
		// stream's end marker has been read.
		Inflater inflater = new Inflater();
		inflater.setInput(Geometry.encodePayload(body));
		byte[] back = new byte[body.length];
		assertEquals(body.length, inflater.inflate(back));
		assertTrue(inflater.finished());
		assertArrayEquals(body, back);
	}

	@Test
	public void readsJarResources()
	{
		byte[] data = Geometry.readResource("/geometry-test.data", new GeometryTest());
		assertEquals("ua: TestAgent/1.0\r\nbk: Home=http://localhost/\r\n", Geometry.toText(data));
		// A missing resource yields null rather than an exception.
		assertNull(Geometry.readResource("/no-such-resource", new GeometryTest()));
	}

	@Test
	public void testsFlagsAndRectangles()
	{
		assertTrue(Geometry.hasFlag(6, 2));
		assertFalse(Geometry.hasFlag(1, 4));
		assertEquals(7, Geometry.setFlag(1, 6));
		// clearMask removes the bits of 6 from 7, leaving 1.
		assertEquals(1, Geometry.clearMask(7, 6));
		assertTrue(Geometry.contains(5, 5, 0, 0, 10, 10));
		// A point at x = 10 lies outside a box from 0 with width 10, so the right edge is
		// exclusive.
		assertFalse(Geometry.contains(10, 5, 0, 0, 10, 10));
		// The boxes overlap only in the single cell from 9 to 10 on each axis, and that still
		// counts as intersecting.
		assertTrue(Geometry.intersects(0, 0, 10, 10, 9, 9, 5, 5));
	}
}
