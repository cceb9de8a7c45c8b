/*
 * Turns CSS text into tokens one at a time: the constructor reads the first token, and each
 * nextToken call skips white space and comments, then picks a reader by the first character (a
 * number, a name, function or url, a hash, a quoted string, or a single character). The readers
 * advance the shared pos and fill text and number. Nothing is read ahead, so the public fields
 * always describe the token last returned.
 */
package unnamed;

/**
 * Splits CSS text into the tokens Attribute.parseBlock and the style sheet read. The current
 * token is in type (one of the constants below, or the character itself, such as ':' or '}'),
 * text and number; nextToken steps to the next one and returns its type.
 */
public final class CssTokenizer
{
	public static final int EOF = -1;
	public static final int IDENT = -2;
	public static final int STRING = -4;
	public static final int HASH = -6;
	public static final int NUMBER = -7;
	public static final int PERCENT = -8;
	public static final int DIMENSION = -9;
	public static final int URL = -10;
	public static final int FUNCTION = -16;

	public int type;
	public String text;
	// Numbers are kept in thousandths: "1.5" is 1500
	public int number;
	// What url(...) values are resolved against
	public String sourceFile;

	private final String input;
	private int pos;

	public CssTokenizer(String sourceFile, String input)
	{
		this.sourceFile = sourceFile;
		this.input = input == null ? "" : input;
		// The first token is read at once, so type is set before any call to nextToken.
		nextToken(false);
	}

	/** With keepSpace, a run of white space between tokens is returned as one ' ' token. */
	public int nextToken(boolean keepSpace)
	{
		// Cleared so that a token of another kind never keeps the previous token's text or number.
		text = null;
		number = 0;
		boolean space = false;
		while ( pos < input.length() )
		{
			char c = input.charAt(pos);
			if ( c <= ' ' )
			{
				pos++;
				space = true;
			}
			else if ( input.startsWith("/*", pos) )
			{
				int end = input.indexOf("*/", pos + 2);
				// An unclosed comment runs to the end of the input.
				pos = end < 0 ? input.length() : end + 2;
				space = true;
			}
			else
				break;
		}
		// White space just before the end is dropped, so EOF comes straight after the last real
		// token.
		if ( space && keepSpace && pos < input.length() )
			return type = ' ';
		if ( pos >= input.length() )
			return type = EOF;

		char c = input.charAt(pos);
		// A sign or dot starts a number only when a digit follows, as in "-.5" or "+3". Otherwise
		// a '-' is read as the start of a name.
		if ( isDigit(c) || ((c == '-' || c == '+' || c == '.') && startsNumber(pos)) )
			return type = readNumber();
		if ( isNameStart(c) )
		{
			text = readName();
			if ( pos < input.length() && input.charAt(pos) == '(' )
			{
				pos++;
				// Only url is matched without regard to case. A FUNCTION token's text is the name
				// without the '('.
				if ( !"url".equals(text.toLowerCase()) )
					return type = FUNCTION;
				text = readUrl();
				return type = URL;
			}
			return type = IDENT;
		}
		if ( c == '#' && pos + 1 < input.length() && isNameChar(input.charAt(pos + 1)) )
		{
			pos++;
			text = readName();
			return type = HASH;
		}
		if ( c == '"' || c == '\'' )
		{
			text = readQuoted(c);
			return type = STRING;
		}
		pos++;
		return type = c;
	}

	private boolean startsNumber(int at)
	{
		if ( input.charAt(at) != '.' )
			at++;
		if ( at < input.length() && input.charAt(at) == '.' )
			at++;
		return at < input.length() && isDigit(input.charAt(at));
	}

	private int readNumber()
	{
		boolean negative = input.charAt(pos) == '-';
		if ( input.charAt(pos) == '-' || input.charAt(pos) == '+' )
			pos++;
		int value = 0;
		while ( pos < input.length() && isDigit(input.charAt(pos)) )
			value = value * 10 + input.charAt(pos++) - '0';
		// Example: "-1.25em" gives 1, then 1000, then adds 2*100 and 5*10 for 1250. number becomes
		// -1250, text "em", and the type DIMENSION. A fourth decimal digit is multiplied by a
		// scale of 0 and adds nothing.
		value *= 1000;
		if ( pos < input.length() && input.charAt(pos) == '.' )
		{
			pos++;
			for ( int scale = 100; pos < input.length() && isDigit(input.charAt(pos)); scale /= 10 )
				value += (input.charAt(pos++) - '0') * scale;
		}
		number = negative ? -value : value;
		if ( pos < input.length() && input.charAt(pos) == '%' )
		{
			pos++;
			return PERCENT;
		}
		if ( pos < input.length() && isNameStart(input.charAt(pos)) )
		{
			text = readName();
			return DIMENSION;
		}
		return NUMBER;
	}

	private String readName()
	{
		int start = pos;
		while ( pos < input.length() && isNameChar(input.charAt(pos)) )
			pos++;
		return input.substring(start, pos);
	}

	private String readQuoted(char quote)
	{
		StringBuffer sb = new StringBuffer();
		pos++;
		while ( pos < input.length() && input.charAt(pos) != quote )
		{
			char c = input.charAt(pos++);
			if ( c == '\\' && pos < input.length() )
				c = input.charAt(pos++);
			sb.append(c);
		}
		// Steps over the closing quote. An unclosed string ends with the input.
		pos++;
		return sb.toString();
	}

	private String readUrl()
	{
		while ( pos < input.length() && input.charAt(pos) <= ' ' )
			pos++;
		String url;
		if ( pos < input.length() && (input.charAt(pos) == '"' || input.charAt(pos) == '\'') )
			url = readQuoted(input.charAt(pos));
		else
		{
			int end = input.indexOf(')', pos);
			end = end < 0 ? input.length() : end;
			url = input.substring(pos, end).trim();
			pos = end;
		}
		// Anything after the value up to the next ')' is skipped, and pos moves past that ')'.
		int end = input.indexOf(')', pos);
		pos = end < 0 ? input.length() : end + 1;
		return url;
	}

	private static boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}

	private static boolean isNameStart(char c)
	{
		// '-' may start a name, which is why nextToken checks for numbers first. Characters above
		// 127 count as name characters, so non-ASCII names are read whole.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '-' || c > 127;
	}

	private static boolean isNameChar(char c)
	{
		return isNameStart(c) || isDigit(c);
	}
}
