/*
 * Drives HtmlHandler.parseStreamBody directly with a recording subclass, and checks the text of
 * its log against the exact sequence of callbacks expected for small pieces of markup. Each parse
 * builds a fresh page and text source, or takes the page owned by a given CancelToken. It installs
 * one default sheet and a fixed set of block tags before parsing. The recorder also captures the
 * anchor style seen at each p, span and em start, which the inheritance test then inspects.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HtmlHandler's own work under HtmlFormHandler, seen through its callbacks: tags, attributes,
 * character references, comments, raw content, implicit closes, white space, the style each
 * callback sees, and cancel. A recording subclass writes one line per callback. (What a page
 * becomes through HtmlFormHandler is HtmlFormHandlerTest's.)
 */
public class HtmlHandlerTest
{
	private static final int COLOR = 4, FONT_WEIGHT = 10;
	private static final String URL = "http://host.example/dir/page.html";

	/** Records the callbacks; feeds style text to the page's sheet as HtmlFormHandler does. */
	static final class Recorder extends HtmlHandler
	{
		final StringBuffer log = new StringBuffer();
		/**
		 * The flag is set by a style start tag and cleared by any end tag, so only text directly
		 * inside a style element reaches the sheet.
		 */
		private boolean inStyle;
		/**
		 * Each field holds the last element of that tag, so a later p overwrites an earlier one.
		 */
		Attribute styleOfP, styleOfSpan, styleOfEm;

		Recorder(ItemInfo page, CancelToken token, DocumentSource source)
		{
			super(page, token, new RenderState(), source);
		}

		public void handleStartTag(String tag, int tagCode)
		{
			// Tag names arrive lowercased ("<P" logs as "<p"), and tagCode must equal
			// String.hashCode of that name.
			assertEquals(tag.hashCode(), tagCode);
			log.append("<").append(tag);
			// Only these eight attributes are logged, and in this fixed order rather than source
			// order. So type, name and value come out as value, name and type, and an attribute
			// such as checked never shows.
			String[] names = {"href", "src", "alt", "class", "value", "selected", "name", "type"};
			for ( int i = 0; i < names.length; i++ )
				if ( hasAttribute(names[i]) )
					log.append(' ').append(names[i]).append('=').append(getAttribute(names[i]));
			log.append(">\n");
			inStyle = "style".equals(tag);
			if ( "p".equals(tag) )
				styleOfP = anchor;
			if ( "span".equals(tag) )
				styleOfSpan = anchor;
			if ( "em".equals(tag) )
				styleOfEm = anchor;
		}

		public void handleEndTag(String tag, int tagCode)
		{
			log.append("</").append(tag).append(">\n");
			inStyle = false;
		}

		public void handleText(String text)
		{
			if ( inStyle )
				logSink.parse(page.baseUrl, text, logIndex++);
			log.append("[").append(text).append("]\n");
		}

		public void handleUcadComment(String comment)
		{
			log.append("<!").append(comment).append(">\n");
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		assertNotNull(Emulator.startBrowser());
	}

	// The text source and handler as CancelToken sets them up for a direct reply; the style
	// sources and block tags as HtmlFormHandler.parseStream gives them.
	private static Recorder parse(String html, CancelToken token) throws Exception
	{
		// When a token is given, its owner becomes the page, so the cancel test parses into the
		// token's own page.
		ItemInfo page = token != null ? token.owner : ItemInfo.create(0);
		page.setUrl(URL);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(html.getBytes("UTF-8")));
		DocumentSource source = new DocumentSource(GameCanvas.getInstance(), null, page, in, null, Geometry.packInts(0, 1));
		source.cancelToken = token;
		source.charset = "UTF-8";
		source.stream = in;
		Recorder recorder = new Recorder(page, token, source);
		// A default sheet colors links, which the callbacks' styles then inherit beneath the
		// page's own rules.
		recorder.applyStyle(null, new int[] {3213227, 3198432}, "a {color:#0000ff}");
		recorder.blockTags = new int[] {3029410, 112, 99473, 3273};
		recorder.parseStreamBody(in);
		return recorder;
	}

	private static String parse(String html) throws Exception
	{
		return parse(html, null).log.toString();
	}

	@Test
	public void tagsAttributesReferencesCommentsAndRawContent() throws Exception
	{
		// The DOCTYPE gives no callback, entity and numeric references are decoded (&#65; is A,
		// &#x42; is B), and &nbsp; shows as a space. The self-closed img and the void input both
		// get end callbacks.
		assertEquals("<html>\n<body>\n<p class=x>\n[Hello <world> & \u00a9 me AB]\n</p>\n"
				+ "<a href=page.html?a=1&b=2 class=l>\n[link]\n</a>\n[ ]\n"
				+ "<img src=i.png alt=a pic>\n</img>\n"
				+ "<input value=1 name=c type=checkbox>\n</input>\n</body>\n</html>\n",
				parse("<!DOCTYPE html><HTML><body>\n<P CLASS=x>Hello &lt;world&gt; &amp; &copy;&nbsp;me &#65;&#x42;</P>\n"
						+ "<a href=\"page.html?a=1&amp;b=2\" class='l'>link</a> <img src=i.png alt=\"a pic\"/>"
						+ "<input type=checkbox name=c value=1 checked></body></html>"));
		// The UCAD comment arrives without its comment markers, and script content is passed
		// through raw, tags included. Inside p the runs of white space collapse to single spaces
		// and are trimmed, while pre keeps its leading space and line breaks.
		assertEquals("<!UCAD[v=1;ad=7]>\n<script>\n[if (a<b) document.write(\"<p>x</p>\")]\n</script>\n"
				+ "<p>\n[a b c]\n</p>\n<pre>\n[ x\n  y]\n</pre>\n",
				parse("<!--UCAD[v=1;ad=7]--><script>if (a<b) document.write(\"<p>x</p>\")</script>"
						+ "<p>\n  a   b\n\tc  </p>\n<pre> x\n  y</pre>"));
		// A bracketed marker that is not CDATA is passed over; the page goes on after it.
		assertEquals("[a]\n<p>\n[x]\n</p>\n", parse("<![CDATA[a]]><![if !IE]><p>x</p><![endif]>"));
	}

	@Test
	public void openElementsAreClosedWhereHtmlImpliesIt() throws Exception
	{
		// A new p closes the open one, a new li closes the previous li, and a td or tr closes the
		// cell or row before it.
		assertEquals("<p>\n[one]\n</p>\n<p>\n[two]\n</p>\n", parse("<p>one<p>two"));
		assertEquals("<ul>\n<li>\n[a]\n</li>\n<li>\n[b]\n</li>\n</ul>\n", parse("<ul><li>a<li>b</ul>"));
		assertEquals("<table>\n<tr>\n<td>\n[1]\n</td>\n<td>\n[2]\n</td>\n</tr>\n<tr>\n<td>\n[3]\n</td>\n</tr>\n</table>\n",
				parse("<table><tr><td>1<td>2<tr><td>3</table>"));
		// A div closes both the open b and the enclosing p.
		assertEquals("<p>\n<b>\n[x]\n</b>\n</p>\n<div>\n</div>\n", parse("<p><b>x<div></div>"));
		assertEquals("<p>\n[a]\n<br>\n</br>\n[b]\n</p>\n", parse("<p>a<br>b</p>"));
		// A bare selected attribute reads back with its own name as its value.
		assertEquals("<select name=s>\n<option value=1>\n[One]\n</option>\n"
				+ "<option value=2 selected=selected>\n[Two]\n</option>\n</select>\n",
				parse("<select name=s><option value=1>One<option selected value=2>Two</select>"));
	}

	@Test
	public void styleAttributeAndInheritance() throws Exception
	{
		Recorder r = parse("<html><head><style>p {color:red} .b {color:#00f}</style></head><body>"
				+ "<p>red <span>inherits</span></p><p class=b style=\"font-weight:bold\"><em>x</em></p>"
				+ "</body></html>", null);
		// styleOfP is the second p, so its blue comes from class b overriding the red p rule, and
		// the inline style sets the weight.
		assertEquals(0xff0000ff, r.styleOfP.getValueOrDefault(COLOR));
		assertTrue(r.styleOfP.isSet(FONT_WEIGHT));
		assertEquals(0xff0000ff, r.styleOfEm.getValueOrDefault(COLOR));
		// The span sits in the first p and inherits its red.
		assertEquals(0xffff0000, r.styleOfSpan.getValueOrDefault(COLOR));
	}

	@Test
	public void canceledRequestStopsTheParse() throws Exception
	{
		CancelToken token = new CancelToken(ItemInfo.create(0));
		token.cancel();
		// A token canceled before the parse stops it ahead of any callback, so the log stays
		// empty.
		assertEquals("", parse("<p>a</p><p>b</p>", token).log.toString());
	}
}
