package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bundled /r.pk, /0.uct, /1.uct and /data, read by the program's own parsers. */
public class ResourcePackTest
{
	@BeforeClass
	public static void emulator()
	{
		Emulator.start();
	}

	@Test
	public void packParsesAsAtStartUp() throws Exception
	{
		// loadResources without a stored pack: the bundled file, parsed with prelaunch = true
		assertTrue(ResourceCache.parseResources(read("/r.pk"), true));
		assertEquals("Settings", ResourceCache.getString(465));
		assertArrayEquals(new String[] { "wap.", "www.", "bbs." }, SidebarStore.subdomainPrefixes); // string 424
		assertEquals(ResourceCache.getString(426), SidebarStore.adviseMenuUrl);
		assertEquals(100, Geometry.loadImage("30").getWidth());
		// Images 0-92, except 39-44, must all load.
		for (int i = 0; i < 93; i++) // the packed images SettingsStore.getImage asks for (39-44 come from themes)
			assertTrue("image " + i, i >= 39 && i <= 44 || Geometry.loadImage(String.valueOf(i)) != null);
		// section 2, the default quick-access list: title, url, hex icon, type, flag
		String[] fields = Geometry.split(ResourceCache.sourceTag, ",");
		// Five fields per entry, so the count is a multiple of 5.
		assertEquals(0, fields.length % 5);
		// Field 2 of the first entry is the icon as hex.
		byte[] icon = Geometry.hexToBytes(fields[2].toCharArray());
		assertNotNull(Geometry.decodeImage(icon, icon.length));
	}

	@Test
	public void eachThemeParsesAndSelects()
	{
		int[] titleBar = { 0x2D5F9A, 0x6396D1 }; // entry 3 of theme0.txt and theme1.txt
		for (int i = 0; i < 2; i++)
		{
			// selectTheme returns the index it selected.
			assertEquals(i, SettingsStore.selectTheme(i));
			assertEquals(titleBar[i], SettingsStore.counters[3]);
			assertTrue(SettingsStore.counters[3] != SettingsStore.counters[4]); // title bar, its text
		}
	}

	@Test
	public void dataIsReadAtStartUp() throws Exception
	{
		Emulator.startBrowser();
		assertEquals("WebClient/8.6 (MIDP-2.0; CLDC-1.1)", Platform.getInstance().userAgent);
		assertEquals("local", GameCanvas.channelCode);
	}

	private static byte[] read(String name) throws Exception
	{
		// A missing resource gives null here, and the read below fails the test.
		InputStream in = ResourcePackTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		return out.toByteArray();
	}
}
