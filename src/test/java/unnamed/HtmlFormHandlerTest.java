/*
 * Feeds HTML pages through HtmlFormHandler into an ItemInfo, then checks the flat byte records and
 * the style table the parse leaves behind. The parse helpers wire a CancelToken, a DocumentSource
 * and the handler the way a direct reply is read. Small readers then walk the record tree depth
 * first, decode the header rules of each record, and read back the serialized style table. The
 * browser is started once before any test, and the layout helper lays out and paints a parsed page
 * to show that it renders.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A small page parsed through HtmlFormHandler into an ItemInfo: its records and their styles. */
public class HtmlFormHandlerTest
{
	/**
	 * Ids used as keys into each decoded style's value table.
	 */
	private static final int COLOR = 4, FONT_WEIGHT = 10;

	private static final String PAGE = "<html><head><title>Test page</title>"
			+ "<style>p.note {color:#ff0000}</style></head><body>\n"
			+ "<h1>Heading</h1>\n"
			+ "<p class=\"note\">Para text</p>\n"
			+ "<a href=\"next.html\">Next</a>\n"
			+ "<img src=\"pic.png\" alt=\"pic\">\n"
			+ "<form action=\"/submit\" method=\"post\">\n"
			+ "<input type=\"text\" name=\"user\" value=\"bob\">\n"
			+ "<input type=\"password\" name=\"pw\">\n"
			+ "<input type=\"checkbox\" name=\"c\" value=\"1\" checked>\n"
			+ "<input type=\"radio\" name=\"r\" value=\"a\">\n"
			+ "<select name=\"s\"><option value=\"1\">One<option value=\"2\" selected>Two</select>\n"
			+ "<input type=\"submit\" value=\"Go\">\n"
			+ "</form></body></html>";

	private static final String URL = "http://host.example/dir/page.html";

	@BeforeClass
	public static void start() throws Exception
	{
		assertNotNull(Emulator.startBrowser());
	}

	// The page as CancelToken reads a direct reply: a page of the direct route (PageNavigator.pageFor),
	// its text source, the builder opened in mode 1, the handler, then DocumentSource.finish.
	private static ItemInfo parse(byte[] body, String charset) throws Exception
	{
		return parse(body, charset, 0);
	}

	private static ItemInfo parse(byte[] body, String charset, int kind) throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		ItemInfo page = ItemInfo.create(kind);
		// The token is built with the page as owner and the page address, and its current URL is
		// then set to the same address.
		CancelToken token = new CancelToken(canvas, null, page, URL, 0, null, null, null, null, null, 1, null, 0);
		token.currentUrl = URL;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		page.setUrl(URL);
		DocumentSource text = new DocumentSource(canvas, null, page, in, null, Geometry.packInts(0, 1));
		// With charset null, the decoding is left to the page itself, as the meta test relies on.
		text.cancelToken = token;
		text.charset = charset;
		text.stream = in;
		// The page's rule storage must be opened before the handler writes records into it.
		page.initRules(1);
		new HtmlFormHandler(page, token, new RenderState(), text).parseStream(in, URL);
		// finish runs after the parse has consumed the whole stream.
		text.finish();
		return page;
	}

	private static ItemInfo parse(String html) throws Exception
	{
		return parse(html.getBytes("UTF-8"), "UTF-8");
	}

	// Lays the page out at width as releaseBinding does and paints all of it into an image as
	// CardList does (paintItem with one dirty rectangle); returns the content height.
	private static int layOutAndPaint(ItemInfo page, int width)
	{
		page.rootNode.layout(width, 1, page);
		int height = Node.contentHeight(page.rootNode, page);
		assertTrue(height > 0);
		// The image is sized to the page view, not to the width used for layout, so a narrow
		// layout still paints into a full-size image.
		Image image = Image.createImage(page.viewWidth, page.viewHeight);
		Vector rects = new Vector();
		rects.addElement(new int[] {0, 0, page.viewWidth, page.viewHeight});
		page.paintItem(new Painter(image.getGraphics()), rects);
		int[] pixels = new int[page.viewWidth * page.viewHeight];
		image.getRGB(pixels, 0, page.viewWidth, 0, 0, page.viewWidth, page.viewHeight);
		// The first pixel is taken as background, and every pixel that differs from it counts as
		// painted.
		int background = pixels[0], drawn = 0;
		for ( int i = 0; i < pixels.length; i++ )
			if ( pixels[i] != background )
				drawn++;
		assertTrue("something painted", drawn > 0);
		return height;
	}

	// ---------------------------------------------------------------- reading records

	private static void collect(Node node, Vector out)
	{
		// Children that are Nodes are walked recursively, and any other child is a byte[] record,
		// so records come out in tree order.
		for ( int i = 0; i < node.count; i++ )
		{
			if ( node.children[i] instanceof Node )
				collect((Node)node.children[i], out);
			else
				out.addElement(node.children[i]);
		}
	}

	private static Vector records(ItemInfo page)
	{
		Vector out = new Vector();
		collect(page.rootNode, out);
		return out;
	}

	private static int payload(byte[] data)
	{
		// A record starts with a type byte and a two-byte header length, and the header rules
		// begin at offset 3. A header length of 5 puts the payload at 8.
		return 3 + ItemInfo.getShortAt(data, 1);
	}

	// The bytes of a rule in the record header, null if the record has none
	private static byte[] rule(byte[] data, int wanted)
	{
		int end = payload(data);
		int at = 3;
		while ( at < end )
		{
			int id = data[at++];
			// RULE_TYPES gives each rule id its byte width, and a width of 5 marks a
			// variable-length value whose two-byte length comes first. For example, an id with
			// width 2 skips 2 bytes, while a width-5 id followed by length 4 skips 2 + 4 bytes.
			int width = ItemInfo.RULE_TYPES[id];
			int length = width;
			if ( width == 5 )
			{
				length = ItemInfo.getShortAt(data, at);
				at += 2;
			}
			if ( id == wanted )
			{
				// A copy of the value is returned, so callers can't change the record.
				byte[] value = new byte[length];
				System.arraycopy(data, at, value, 0, length);
				return value;
			}
			at += length;
		}
		return null;
	}

	private static int styleIndex(byte[] data)
	{
		byte[] index = rule(data, 0);
		// Rule 0 holds a big-endian two-byte index, so the bytes 0x01 0x02 give 258, and -1 means
		// the record names no style.
		return index == null ? -1 : (index[0] & 0xff) << 8 | index[1] & 0xff;
	}

	private static String text(ItemInfo page, byte[] data)
	{
		// The first short of the payload is an index into the page's string buffer.
		return page.buffer.getString((short)ItemInfo.getShortAt(data, payload(data)));
	}

	private static byte[] textRecord(ItemInfo page, String wanted)
	{
		Vector all = records(page);
		for ( int i = 0; i < all.size(); i++ )
		{
			byte[] data = (byte[])all.elementAt(i);
			// Only type 0 records are searched, and a substring match is enough, so the first
			// record whose text contains wanted is returned.
			if ( data[0] == 0 && text(page, data).indexOf(wanted) >= 0 )
				return data;
		}
		return null;
	}

	// The page's style table as RuleSet.write puts it out: index -> Hashtable(id -> value)
	private static Vector styles(ItemInfo page) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		page.ruleSet.write(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Vector styles = new Vector();
		// The layout read here is an int count of styles, then for each style a byte count of
		// values, each value being an id byte, one skipped byte and an int. After the values comes
		// a flag for an optional UTF string, which is skipped. Each style's position in the Vector
		// matches the index that rule 0 refers to.
		for ( int n = in.readInt(); n > 0; n-- )
		{
			Hashtable values = new Hashtable();
			for ( int m = in.readByte(); m > 0; m-- )
			{
				int id = in.readByte();
				in.readByte();
				values.put(new Integer(id), new Integer(in.readInt()));
			}
			if ( in.readBoolean() )
				in.readUTF();
			styles.addElement(values);
		}
		return styles;
	}

	private static Integer value(Vector styles, byte[] record, int id)
	{
		int index = styleIndex(record);
		// A record whose style index is missing or out of range fails here instead of returning a
		// misleading null.
		assertTrue(index >= 0 && index < styles.size());
		return (Integer)((Hashtable)styles.elementAt(index)).get(new Integer(id));
	}

	// The value a form control starts with (its literal, rule 24)
	private static char[] value(ItemInfo page, byte[] control)
	{
		// The first two bytes of rule 24 index page.literals, and the control's starting value is
		// the first char array of that entry.
		return ((char[][])page.literals.elementAt(ItemInfo.getShortAt(rule(control, 24), 0)))[0];
	}

	private static int countType(Vector records, int type)
	{
		int n = 0;
		for ( int i = 0; i < records.size(); i++ )
			if ( ((byte[])records.elementAt(i))[0] == type )
				n++;
		return n;
	}

	// ---------------------------------------------------------------- tests

	@Test
	public void recordsAndStylesComeOutAsThePageSays() throws Exception
	{
		// PAGE applies its red color through the class selector p.note only, so the link must not
		// pick it up.
		ItemInfo page = parse(PAGE);
		assertEquals("Test page", page.getTitle());

		byte[] heading = textRecord(page, "Heading");
		byte[] para = textRecord(page, "Para text");
		byte[] next = textRecord(page, "Next");
		assertNotNull(heading);
		assertNotNull(para);
		assertNotNull(next);

		Vector styles = styles(page);
		Attribute bold = new Attribute();
		bold.parseDeclaration(null, "font-weight:bold");
		// The expected weight comes from the same declaration parser rather than a fixed number.
		assertEquals(new Integer(bold.getValueOrDefault(FONT_WEIGHT)), value(styles, heading, FONT_WEIGHT));
		// The sheet's #ff0000 is stored with a fully opaque alpha byte.
		assertEquals(new Integer(0xffff0000), value(styles, para, COLOR));
		assertFalse(new Integer(0xffff0000).equals(value(styles, next, COLOR)));

		Vector all = records(page);
		// the link opens a type 14 record holding its address; the image is a type 3 record
		boolean link = false;
		for ( int i = 0; i < all.size(); i++ )
		{
			byte[] data = (byte[])all.elementAt(i);
			// The whole record is read as UTF-8 text so that the address can be found anywhere in
			// it.
			if ( data[0] == 14 && new String(data, "UTF-8").indexOf("next.html") >= 0 )
				link = true;
		}
		assertTrue(link);
		assertEquals(1, countType(all, 3));

		// the form: its row, then text, password, checkbox, radio, select, two options, submit
		assertEquals(2, page.records.size());
		Vector form = (Vector)page.records.elementAt(1);
		// 9 = the form row plus the eight controls listed below.
		assertEquals(9, form.size());
		int[] types = {7, 7, 4, 5, 9, 10, 10, 13};
		String[] names = {"user", "pw", "c", "r", "s", null, null, null};
		for ( int i = 0; i < types.length; i++ )
		{
			byte[] control = (byte[])form.elementAt(i + 1);
			assertEquals("control " + i, types[i], control[0]);
			if ( names[i] != null )
				assertEquals(names[i], new String(rule(control, 20), "UTF-8"));
		}
		byte[] password = (byte[])form.elementAt(2);
		// The password field is told apart from the text field by the byte three places past its
		// payload start, as the value 3 asserted here.
		assertEquals(3, password[payload(password) + 3]);
		assertEquals('1', value(page, (byte[])form.elementAt(3))[0]); // checked
		// The radio button has no checked attribute, so it starts at '0', unlike the checked
		// checkbox above.
		assertEquals('0', value(page, (byte[])form.elementAt(4))[0]);

		// laid out narrower, the page gets taller; both widths paint
		assertTrue(layOutAndPaint(page, 100) > layOutAndPaint(page, page.viewWidth));
	}

	@Test
	public void unclosedTagAndUnknownEntityStillParse() throws Exception
	{
		// The unknown reference &chips; survives as literal text while &amp; is decoded, and the
		// unclosed p, b and div elements still yield their text.
		ItemInfo page = parse("<html><body><p>Fish &chips; and <b>bold text<div>more &amp; more");
		assertNotNull(textRecord(page, "Fish &chips; and"));
		assertNotNull(textRecord(page, "bold text"));
		assertNotNull(textRecord(page, "more & more"));
		layOutAndPaint(page, page.viewWidth);
	}

	@Test
	public void metaContentTypeChangesTheDecodingOfWhatFollows() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"><p>".getBytes("US-ASCII"));
		body.write("\u4e2d\u6587".getBytes("GB2312"));
		body.write("</p>".getBytes("US-ASCII"));
		// The charset is null, so the GB2312 bytes decode correctly only if the meta tag switched
		// the decoding for the bytes that follow it.
		assertNotNull(textRecord(parse(body.toByteArray(), null), "\u4e2d\u6587"));
	}

	// A page of kind 1 (PageNavigator.scopeFor's page for a mode-0 load), laid out while it loads
	// (the image makes checkRefresh lay it out) and then whole: block boxes follow one another and
	// table rows stack; the list item has its bullet.
	@Test
	public void blockBoxesAndTableRowsDoNotOverlap() throws Exception
	{
		ItemInfo page = parse(("<h1>Heading</h1><p><img src=\"pic.png\">A paragraph long enough to wrap</p>"
				+ "<ul><li>One</li></ul><table><tr><td>a</td></tr><tr><td>b</td></tr></table><p>End</p>").getBytes("UTF-8"), "UTF-8", 1);
		// Parsing kind 1 the same markup yields exactly one record of type 31.
		assertEquals(1, countType(records(page), 31));
		layOutAndPaint(page, page.viewWidth);
		Node root = page.rootNode;
		int bottom = 0;
		for ( int i = 0; i < root.count; i++ )
		{
			// Loose records among the root's children are skipped, and only boxes are checked for
			// vertical order.
			if ( !(root.children[i] instanceof Node) )
				continue;
			assertTrue("box " + i + " starts below the box before it", root.ys[i] >= bottom);
			bottom = root.ys[i] + root.heights[i];
			Node box = (Node)root.children[i];
			// For a box whose record type is 19, the second child must begin at or below the first
			// child's bottom.
			if ( box.data[0] == 19 )
				assertTrue("rows stack", box.heights[0] > 0 && box.ys[1] >= box.ys[0] + box.heights[0]);
		}
	}
}
