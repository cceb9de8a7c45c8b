package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The HTML reader under HtmlFormHandler. It reads the page's characters through the
 * DocumentSource's reader (in the page's charset, which a meta tag may still change through
 * setEncoding), splits them into
 * tags, attributes, character references, comments and text, keeps the stack of open elements
 * (closing the ones HTML lets a page leave open), works out each element's style (the default
 * sheet, the page's style text, the style attribute, then what the parent passes on) and calls
 * the subclass for every start tag, end tag, text and comment, with anchor set to the current
 * element's style.
 * <p>
 * Tag codes are String.hashCode() of the lower-case tag name.
 */
public abstract class HtmlHandler
{
	// tag codes: "p", "li", "ul", "ol", "option", "optgroup", "select", "tr", "td", "th",
	// "table", "tbody", "thead", "tfoot", "dt", "dd", "dl", "a", "pre", "br", "body", "head"
	private static final int P = 112, LI = 3453, UL = 3735, OL = 3549, OPTION = -1010136971,
			OPTGROUP = -80773204, SELECT = -906021636, TR = 3710, TD = 3696, TH = 3700,
			TABLE = 110115790, TBODY = 110157846, THEAD = 110326868, TFOOT = 110277346,
			DT = 3216, DD = 3200, DL = 3208, A = 97, PRE = 111267, BR = 3152, BODY = 3029410, HEAD = 3198432;

	/** Elements without content: area base br col embed hr img input link meta param wbr source frame basefont */
	private static final int[] VOID_TAGS = {3002509, 3016401, 3152, 98688, 96620249, 3338, 104387,
			100358090, 3321850, 3347973, 106436749, 117511, -896505829, 97692013, -1720958304};

	/**
	 * Tags that end a line of text besides blockTags: html head title meta link style script br
	 * hr ul ol li dl dt dd form select option pre blockquote tbody thead tfoot caption address
	 */
	private static final int[] BREAK_TAGS = {3213227, 3198432, 110371416, 3347973, 3321850,
			109780401, -907685685, 3152, 3338, 3735, 3549, 3453, 3208, 3216, 3200, 3148996, -906021636,
			-1010136971, 111267, 1303202319, 110157846, 110326868, 110277346, 552573414, -1147692044};

	/** Named character references that Geometry.unescape leaves alone, and their characters. */

	/** The page being built. */
	public ItemInfo page;
	/** The style of the current element. */
	public Attribute anchor;
	/** Where the characters come from, in the page's charset. */
	public DocumentSource source;
	/** The request this parse belongs to: sub-requests for images and style sheets, cancel. */
	public CancelToken listener;
	public RenderState settings;
	/** The link being read (set by the subclass), null outside a link. */
	public Object linkHandle;
	/** Codes of the block tags: a block start closes an open paragraph, and ends a text line. */
	public int[] blockTags;
	/** Whether the page's own style text and style attributes apply. */
	public boolean logEnabled = true;
	/** The style sheet of the page's own style text. */
	public StyleSheet logSink;
	/** The order the next style text of the page takes in logSink. */
	public int logIndex;

	private StyleSheet defaultSheet;
	// tags that take their parent's style without a cascade of their own
	private int[] plainTags;

	// open elements: {tag name, attribute name, value, ...}, their codes and styles
	private String[][] elements = new String[16][];
	private int[] codes = new int[16];
	private Attribute[] styles = new Attribute[16];
	/**
	 * Only the slots below depth hold open elements; elements and styles at depth and above are
	 * null outside startTag.
	 */
	private int depth;
	// the element getAttribute reads
	private String[] current;
	private Attribute rootStyle = new Attribute();

	private StringBuffer text = new StringBuffer();
	// the last thing read ended a line, so white space that follows is dropped
	private boolean lineStart = true;
	private int pushback = -1;
	private boolean ended;

	public HtmlHandler(ItemInfo page, CancelToken listener, RenderState settings, DocumentSource source)
	{
		this.page = page;
		this.listener = listener;
		this.settings = settings;
		this.source = source;
		this.logSink = new StyleSheet();
	}

	public abstract void handleStartTag(String tag, int tagCode);

	public abstract void handleEndTag(String tag, int tagCode);

	public abstract void handleText(String text);

	/** Called with the text of each comment. */
	public abstract void handleUcadComment(String comment);

	/** Value of an attribute of the current element, null if it has none. */
	public final String getAttribute(String name)
	{
		if ( current != null )
		{
			// The loop starts at 1 and steps by 2 over the names. Names are stored in lower case,
			// so name must be lower-case to match.
			for ( int i = 1; i + 1 < current.length; i += 2 )
			{
				if ( name.equals(current[i]) )
					return current[i + 1];
			}
		}
		return null;
	}

	public final boolean hasAttribute(String name)
	{
		return getAttribute(name) != null;
	}

	/** Number of open elements. */
	public final int currentDepth()
	{
		return depth;
	}

	/**
	 * Sets the style sources of the parse: the default sheet, the tags that take their
	 * parent's style, and style text of the client (font size, link colour) that the page's
	 * own style text comes after.
	 */
	public final void applyStyle(StyleSheet sheet, int[] tags, String css)
	{
		defaultSheet = sheet;
		plainTags = tags;
		if ( logSink == null )
			logSink = new StyleSheet();
		// The client's style text takes the order logIndex, so the page's own style text, read
		// afterwards, gets later numbers.
		logSink.parse(page.baseUrl, css, logIndex++);
	}

	/** Releases what the parse holds. */
	public void reset()
	{
		for ( int i = 0; i < elements.length; i++ )
		{
			elements[i] = null;
			styles[i] = null;
		}
		depth = 0;
		current = null;
		anchor = null;
		text.setLength(0);
		lineStart = true;
		pushback = -1;
		ended = false;
		defaultSheet = null;
		logSink = null;
		logIndex = 0;
	}

	/**
	 * Hands the decoder one byte per read and reports none available, so that a decoder reads
	 * no byte beyond the character it returns: a charset a meta tag names (setEncoding on this
	 * same stream) then starts at the very next byte.
	 */
	private static final class ByteByByte extends InputStream
	{
		private final InputStream in;
		private final byte[] buffer = new byte[512];
		private int position;
		private int length;

		ByteByByte(InputStream in)
		{
			this.in = in;
		}

		public int read() throws IOException
		{
			if ( position == length )
			{
				length = in.read(buffer, 0, buffer.length);
				position = 0;
				// A read of 0 bytes is also taken as the end of input.
				if ( length <= 0 )
				{
					length = 0;
					return -1;
				}
			}
			return buffer[position++] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			if ( len == 0 )
				return 0;
			int c = read();
			if ( c < 0 )
				return -1;
			b[off] = (byte)c;
			return 1;
		}

		public int available()
		{
			return 0;
		}

		public void close() throws IOException
		{
			in.close();
		}
	}

	/** Reads the whole page from in and closes what the page left open. */
	public final void parseStreamBody(InputStream in)
	{
		// The decoder gets one byte per read and sees none available, so a charset that a meta tag
		// sets later through setEncoding takes effect at the very next byte rather than after a
		// buffered block.
		source.stream = new ByteByByte(in);
		try
		{
			source.setEncoding(source.stream, Geometry.isEmpty(source.charset) ? "UTF-8" : source.charset);
		}
		catch ( UnsupportedEncodingException e )
		{
			try
			{
				source.setEncoding(source.stream, "UTF-8");
			}
			catch ( UnsupportedEncodingException e2 )
			{
				// If UTF-8 is refused too, nothing is read and no handler is called.
				return;
			}
		}
		anchor = rootStyle;

		int c;
		while ( (c = read()) != -1 )
		{
			if ( c == '<' )
			{
				// Cancel is checked only at a '<', so a long run of text is read to its end first.
				// After the break, the text is still flushed and the open elements are closed.
				if ( listener != null && listener.isCanceled() )
					break;
				readMarkup();
			}
			else
				text.append((char)c);
		}
		flushText(true);
		// Each element the page left open gets its handleEndTag, innermost first.
		while ( depth > 0 )
			closeTop();
	}

	// ------------------------------------------------------------------ reading

	private int read()
	{
		if ( pushback >= 0 )
		{
			int c = pushback;
			pushback = -1;
			return c;
		}
		if ( ended )
			return -1;
		try
		{
			int c = source.reader.read();
			// ended latches. After the end of input or an IOException, the source is not read
			// again until reset.
			ended = c < 0;
			return c;
		}
		catch ( IOException e )
		{
			ended = true;
			return -1;
		}
	}

	private static boolean isSpace(int c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
	}

	private static boolean isLetter(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	// After '<'
	private void readMarkup()
	{
		int c = read();
		if ( c == '!' )
		{
			readDeclaration();
			return;
		}
		if ( c == '?' )
		{
			skipTo('>');
			return;
		}
		if ( c == '/' )
		{
			String name = readName(read());
			skipTo('>');
			if ( name.length() > 0 )
				endTag(name);
			return;
		}
		// This keeps the '<' of text such as "a < b".
		if ( !isLetter(c) )
		{
			// not markup: a '<' of the text
			text.append('<');
			pushback = c;
			return;
		}
		String name = readName(c);
		Vector attributes = new Vector();
		boolean selfClosing = readAttributes(attributes);
		String[] element = new String[1 + attributes.size()];
		element[0] = name;
		for ( int i = 0; i < attributes.size(); i++ )
			element[i + 1] = (String)attributes.elementAt(i);
		startTag(element, selfClosing);
	}

	// Reads a tag name starting with c, in lower case; leaves the character after it pushed back
	private String readName(int c)
	{
		StringBuffer name = new StringBuffer();
		while ( c != -1 && !isSpace(c) && c != '>' && c != '/' )
		{
			name.append(Character.toLowerCase((char)c));
			c = read();
		}
		pushback = c;
		return name.toString();
	}

	// Reads the attributes of a start tag up to its '>'; true if it ends with "/>"
	private boolean readAttributes(Vector attributes)
	{
		boolean selfClosing = false;
		while ( true )
		{
			int c = read();
			while ( isSpace(c) )
				c = read();
			if ( c == -1 || c == '>' )
				return selfClosing;
			// A '/' makes the tag self-closing only when nothing but white space follows it before
			// '>'. "<br/>" is self-closing, "<a / href=x>" is not. An unquoted value keeps a '/',
			// so "<a href=x/>" gets the value "x/" and stays open.
			if ( c == '/' )
			{
				selfClosing = true;
				continue;
			}
			selfClosing = false;

			StringBuffer name = new StringBuffer();
			while ( c != -1 && !isSpace(c) && c != '=' && c != '>' && c != '/' )
			{
				name.append(Character.toLowerCase((char)c));
				c = read();
			}
			while ( isSpace(c) )
				c = read();
			String value;
			if ( c == '=' )
			{
				c = read();
				while ( isSpace(c) )
					c = read();
				StringBuffer sb = new StringBuffer();
				// A quoted value runs to the matching quote or the end of input, so a '>' inside
				// the quotes belongs to the value.
				if ( c == '"' || c == '\'' )
				{
					int quote = c;
					while ( (c = read()) != -1 && c != quote )
						sb.append((char)c);
				}
				else
				{
					while ( c != -1 && !isSpace(c) && c != '>' )
					{
						sb.append((char)c);
						c = read();
					}
					pushback = c;
				}
				value = Geometry.unescape(sb.toString());
			}
			else
			{
				// a name alone stands for name="name" (checked, selected, multiple)
				pushback = c;
				value = name.toString();
			}
			String key = name.toString();
			// Empty names are dropped, and a repeated name keeps its first value. The loop steps
			// over the names only.
			boolean seen = key.length() == 0;
			for ( int i = 0; i < attributes.size() && !seen; i += 2 )
				seen = key.equals(attributes.elementAt(i));
			if ( !seen )
			{
				attributes.addElement(key);
				attributes.addElement(value);
			}
		}
	}

	// After "<!": a comment, a CDATA section or a declaration
	private void readDeclaration()
	{
		int c = read();
		// A "<!-" that is not followed by another '-' is not a comment, and it is skipped up to
		// '>'.
		if ( c == '-' )
		{
			c = read();
			if ( c != '-' )
			{
				pushback = c;
				skipTo('>');
				return;
			}
			String comment = readSection("-->");
			// A comment does not end a line, but the text before it still reaches handleText
			// first.
			flushText(false);
			handleUcadComment(comment);
			return;
		}
		if ( c == '[' )
		{
			for ( int i = 0; i < 6; i++ )
			{
				c = read();
				if ( c != "CDATA[".charAt(i) )
				{
					// When the mismatching character is already '>', the declaration is over and
					// nothing more is skipped.
					if ( c != '>' )
						skipTo('>');
					return;
				}
			}
			text.append(readSection("]]>"));
			return;
		}
		pushback = c;
		skipTo('>');
	}

	// The text up to end ("-->" of a comment, "]]>" of a CDATA section), which is left out
	private String readSection(String end)
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ( (c = read()) != -1 )
		{
			sb.append((char)c);
			int n = sb.length();
			// Both ends are three characters long, which the cut by 3 relies on.
			if ( c == '>' && n >= 3 && endsWith(sb, end) )
			{
				sb.setLength(n - 3);
				break;
			}
		}
		return sb.toString();
	}

	private void skipTo(int end)
	{
		int c;
		while ( (c = read()) != -1 && c != end )
		{
		}
	}

	// The content of script and style (raw) or title and textarea (with character references),
	// up to the end tag of the element
	private void readContent(String name, boolean references)
	{
		StringBuffer content = new StringBuffer();
		String end = "</" + name;
		int n = end.length();
		int c;
		while ( (c = read()) != -1 )
		{
			content.append((char)c);
			int length = content.length();
			// The cheap test on the last character runs before endsWith. The end tag counts only
			// if the next character is '>', white space, '/' or the end of input, so "</scripts"
			// stays content. The pushed-back character is then read again as content.
			if ( length >= n && (c | 0x20) == end.charAt(n - 1) && endsWith(content, end) )
			{
				int next = read();
				if ( next == -1 || next == '>' || isSpace(next) || next == '/' )
				{
					if ( next != '>' )
						skipTo('>');
					content.setLength(length - n);
					break;
				}
				pushback = next;
			}
		}
		String s = content.toString();
		if ( references )
			s = Geometry.unescape(s);
		if ( "title".equals(name) )
			s = s.trim();
		if ( s.length() > 0 )
		{
			// readContent runs only after the element was pushed, so depth is at least 1 here.
			current = elements[depth - 1];
			anchor = styles[depth - 1];
			handleText(s);
		}
		endTag(name);
	}

	private static boolean endsWith(StringBuffer sb, String lowerCaseEnd)
	{
		int from = sb.length() - lowerCaseEnd.length();
		for ( int i = 0; i < lowerCaseEnd.length(); i++ )
		{
			if ( Character.toLowerCase(sb.charAt(from + i)) != lowerCaseEnd.charAt(i) )
				return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ text

	// Hands the text read so far to handleText, white space collapsed outside pre; endsLine drops
	// the white space before a line end.
	private void flushText(boolean endsLine)
	{
		if ( text.length() == 0 )
			return;
		String s = text.toString();
		text.setLength(0);
		if ( !isOpen(PRE) )
		{
			StringBuffer sb = new StringBuffer(s.length());
			// Starting from lineStart drops the white space at the start of a line. With lineStart
			// true and endsLine set, "  a \n b  " becomes "a b".
			boolean space = lineStart;
			for ( int i = 0; i < s.length(); i++ )
			{
				char c = s.charAt(i);
				if ( isSpace(c) )
				{
					if ( !space )
						sb.append(' ');
					space = true;
				}
				else
				{
					sb.append(c);
					space = false;
				}
			}
			if ( endsLine && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ' )
				sb.setLength(sb.length() - 1);
			s = sb.toString();
		}
		if ( s.length() == 0 )
			return;
		// Character references are resolved after the collapse, so any white space they produce is
		// kept as it is.
		s = Geometry.unescape(s);
		current = depth > 0 ? elements[depth - 1] : null;
		anchor = depth > 0 ? styles[depth - 1] : rootStyle;
		lineStart = s.charAt(s.length() - 1) == ' ';
		handleText(s);
	}

	// ------------------------------------------------------------------ elements

	private static boolean contains(int[] codes, int code)
	{
		if ( codes != null )
		{
			for ( int i = 0; i < codes.length; i++ )
			{
				if ( codes[i] == code )
					return true;
			}
		}
		return false;
	}

	private boolean isBlock(int code)
	{
		return contains(blockTags, code) || contains(BREAK_TAGS, code);
	}

	private boolean isOpen(int code)
	{
		for ( int i = depth - 1; i >= 0; i-- )
		{
			if ( codes[i] == code )
				return true;
		}
		return false;
	}

	private void startTag(String[] element, boolean selfClosing)
	{
		String name = element[0];
		int code = name.hashCode();
		boolean block = isBlock(code);
		// Pending text is handed out before closeImplied, so it still goes to the element it was
		// read in.
		flushText(block);
		closeImplied(code);

		// A full stack doubles all three arrays together, for example from 16 to 32.
		if ( depth == elements.length )
		{
			String[][] e = new String[depth * 2][];
			int[] c = new int[depth * 2];
			Attribute[] s = new Attribute[depth * 2];
			System.arraycopy(elements, 0, e, 0, depth);
			System.arraycopy(codes, 0, c, 0, depth);
			System.arraycopy(styles, 0, s, 0, depth);
			elements = e;
			codes = c;
			styles = s;
		}
		// The new element goes into elements before styleOf runs, because the sheets match the
		// chain of depth + 1 entries that ends with it. An empty element's slot is cleared again
		// once its style is known.
		elements[depth] = element;
		Attribute style = styleOf(element, code);
		boolean empty = selfClosing || contains(VOID_TAGS, code);
		if ( !empty )
		{
			codes[depth] = code;
			styles[depth] = style;
			depth++;
		}
		else
			elements[depth] = null;

		current = element;
		anchor = style;
		handleStartTag(name, code);
		if ( empty )
		{
			// These are set again because handleStartTag may change the public anchor; the end
			// call must see the same element and style as the start call.
			current = element;
			anchor = style;
			handleEndTag(name, code);
		}
		if ( block )
			lineStart = true;

		if ( !empty )
		{
			switch ( code )
			{
			case -907685685: // script
			case 109780401: // style
				readContent(name, false);
				break;
			case 110371416: // title
			case -1003243718: // textarea
				readContent(name, true);
				break;
			default:
				break;
			}
		}
	}

	private void endTag(String name)
	{
		int code = name.hashCode();
		flushText(isBlock(code));
		int i = depth - 1;
		// Code and name must both match, so a tag whose name has the same hash code is never
		// closed by this end tag. Every element above the match is closed as well, so "</ul>" also
		// ends an open li.
		while ( i >= 0 && !(codes[i] == code && name.equals(elements[i][0])) )
			i--;
		if ( i < 0 )
		{
			// an end tag with nothing open to close; "</br>" is read as a line break
			if ( code == BR )
				startTag(new String[] {name}, true);
			return;
		}
		while ( depth > i )
			closeTop();
	}

	private void closeTop()
	{
		// depth drops before handleEndTag, so currentDepth() during that call no longer counts the
		// closing element.
		depth--;
		String[] element = elements[depth];
		int code = codes[depth];
		current = element;
		anchor = styles[depth];
		handleEndTag(element[0], code);
		elements[depth] = null;
		styles[depth] = null;
		current = depth > 0 ? elements[depth - 1] : null;
		anchor = depth > 0 ? styles[depth - 1] : rootStyle;
		if ( isBlock(code) )
			lineStart = true;
	}

	// Closes the open elements a start tag of code ends: a list item the next item, a cell the
	// next cell or row, an option the next option, a link the next link, a paragraph any block
	// but a line break or select.
	private void closeImplied(int code)
	{
		switch ( code )
		{
		case LI:
			// The stops keep the search inside the nearest list, so an li in a nested ul does not
			// close the outer li.
			closeTo(new int[] {LI}, new int[] {UL, OL});
			break;
		case OPTION:
		case OPTGROUP:
			closeTo(new int[] {OPTION}, new int[] {SELECT, OPTGROUP});
			break;
		case TR:
			closeTo(new int[] {TR}, new int[] {TABLE, TBODY, THEAD, TFOOT});
			break;
		case TD:
		case TH:
			closeTo(new int[] {TD, TH}, new int[] {TR, TABLE});
			break;
		case TBODY:
		case THEAD:
		case TFOOT:
			closeTo(new int[] {TBODY, THEAD, TFOOT}, new int[] {TABLE});
			break;
		case DT:
		case DD:
			closeTo(new int[] {DT, DD}, new int[] {DL});
			break;
		case A:
			// There are no stops here: a new a closes any open a at any depth, together with
			// whatever was opened inside it.
			closeTo(new int[] {A}, null);
			break;
		case BODY:
			closeTo(new int[] {HEAD}, null);
			break;
		default:
			break;
		}
		if ( isBlock(code) && code != BR && code != SELECT )
		{
			// The search for an open p stops at the first other block, so a block inside a div
			// does not close a p that lies outside that div.
			for ( int i = depth - 1; i >= 0; i-- )
			{
				if ( codes[i] == P )
				{
					while ( depth > i )
						closeTop();
					return;
				}
				if ( isBlock(codes[i]) )
					return;
			}
		}
	}

	private void closeTo(int[] targets, int[] stops)
	{
		for ( int i = depth - 1; i >= 0; i-- )
		{
			if ( contains(targets, codes[i]) )
			{
				while ( depth > i )
					closeTop();
				return;
			}
			if ( contains(stops, codes[i]) )
				return;
		}
	}

	// The style of element (at elements[depth]): the default sheet, the page's sheet and the
	// style attribute in that order, then what the parent passes on.
	private Attribute styleOf(String[] element, int code)
	{
		Attribute parent = depth > 0 ? styles[depth - 1] : rootStyle;
		// Plain tags share the parent's Attribute object itself.
		if ( contains(plainTags, code) )
			return parent;
		Attribute style = new Attribute();
		if ( defaultSheet != null )
			defaultSheet.apply(elements, depth + 1, style);
		// With logEnabled false, only the default sheet and the parent's style apply.
		if ( logEnabled )
		{
			if ( logSink != null )
				logSink.apply(elements, depth + 1, style);
			current = element;
			String inline = getAttribute("style");
			if ( Geometry.hasText(inline) )
			{
				Attribute declared = new Attribute();
				declared.parseDeclaration(page.baseUrl, inline);
				style.copyFrom(declared);
			}
		}
		style.inheritFrom(parent);
		return style;
	}
}
