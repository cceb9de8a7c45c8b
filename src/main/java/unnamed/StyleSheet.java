package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A CSS style sheet: HtmlFormHandler's built-in default sheet, and the sheet of a page's own
 * style text (HtmlHandler.logSink). It holds rules, each one selector with the declaration block
 * (an Attribute) it sets, and cascades the rules that match an element into its style.
 * <p>
 * Selectors: type, *, .class, #id, [attr], [attr=v], [attr~=v], [attr|=v], [attr^=v],
 * [attr$=v], [attr*=v], :link and :visited, descendant and child combinators. Other
 * pseudo-classes, pseudo-elements and sibling combinators name states or elements the page
 * model does not have, so those rules never match. @media blocks for all, screen or handheld
 * are read; other at-rules are skipped.
 * <p>
 * An element is a String[]: its tag name in lower case, then attribute name/value pairs (names
 * in lower case). A path is the elements from the root down to the one being styled.
 * <p>
 * Order: Attribute keeps its specificity sequence private, so a rule carries specificity, sheet
 * order and rule order in sourceOrder, which Attribute.compareSpecificity compares after
 * importance ("!important").
 */
public final class StyleSheet
{
	private static final int EOF = CssTokenizer.EOF;
	private static final int IDENT = CssTokenizer.IDENT;
	private static final int STRING = CssTokenizer.STRING;
	private static final int HASH = CssTokenizer.HASH;
	private static final int FUNCTION = CssTokenizer.FUNCTION;

	// Last compound selectors of the rules, by tag name (String -> Vector of Part); the rules
	// whose last compound names no tag are in anyTag.
	private Hashtable byTag = new Hashtable();
	private Vector anyTag = new Vector();
	// Rules read so far, for the rule order
	private int count;

	/** One compound selector; a selector is its last compound, linked to the ones before it. */
	private static final class Part
	{
		String tag;          // null for any element
		String id;
		Vector classes;      // String
		Vector conditions;   // String[] {name, operator, value}; operator "" tests presence
		boolean link;        // :link or :visited: an element with an href
		boolean never;       // names a state, element or sibling this model has not
		int combinator;      // between previous and this: ' ' descendant, '>' child
		Part previous;
		Attribute rule;      // on the last compound only
	}

	/**
	 * Reads style text into the sheet. sourceFile is the address url(...) values are resolved
	 * against; order is the place of this text among the page's style texts (later ones win).
	 */
	public final void parse(String sourceFile, String css, int order)
	{
		if ( css == null )
			return;
		// HTML comment marks around style text are not CSS
		CssTokenizer tokenizer = new CssTokenizer(sourceFile, blankOut(blankOut(css, "<!--"), "-->"));
		parseRules(tokenizer, order, false);
	}

	private void parseRules(CssTokenizer t, int order, boolean nested)
	{
		while ( t.type != EOF )
		{
			// Inside an @media block, '}' ends the block; at the top level a stray '}' is skipped.
			if ( t.type == '}' )
			{
				t.nextToken(true);
				if ( nested )
					return;
				continue;
			}
			if ( t.type == ' ' || t.type == ';' )
			{
				t.nextToken(true);
				continue;
			}
			if ( t.type == '@' )
			{
				t.nextToken(false);
				String name = t.type == IDENT ? t.text.toLowerCase() : "";
				boolean forScreen = false;
				// The prelude runs to ';' or '{'. Any one of all, screen or handheld among its
				// words is enough.
				while ( t.type != EOF && t.type != ';' && t.type != '{' )
				{
					if ( t.type == IDENT )
					{
						String medium = t.text.toLowerCase();
						forScreen |= "all".equals(medium) || "screen".equals(medium)
								|| "handheld".equals(medium);
					}
					t.nextToken(false);
				}
				if ( t.type == '{' )
				{
					t.nextToken(true);
					// Only @media for a screen medium is read. Any other block, and @media naming
					// none of those media, is skipped whole.
					if ( "media".equals(name) && forScreen )
						parseRules(t, order, true);
					else
						skipBlock(t);
				}
				else
					t.nextToken(true);
				continue;
			}

			Vector selectors = readSelectors(t);
			// readSelectors stops only at '{' or the end, so this is the end of the text.
			if ( t.type != '{' )
				continue;
			t.nextToken(false);
			Attribute block = new Attribute();
			block.parseBlock(t);
			if ( t.type == '}' )
				t.nextToken(true);
			// Each selector of the list gets its own copy of the block in addRule, with its own
			// rule order.
			for ( int i = 0; i < selectors.size(); i++ )
				addRule((Part)selectors.elementAt(i), block, order);
		}
	}

	private static void skipBlock(CssTokenizer t)
	{
		// Depth starts at 1 because the opening '{' has already been read; the matching '}' is
		// read too.
		int depth = 1;
		while ( t.type != EOF && depth > 0 )
		{
			if ( t.type == '{' )
				depth++;
			else if ( t.type == '}' )
				depth--;
			t.nextToken(true);
		}
	}

	private void addRule(Part last, Attribute block, int order)
	{
		int ids = 0, classes = 0, tags = 0;
		for ( Part p = last; p != null; p = p.previous )
		{
			if ( p.id != null )
				ids++;
			if ( p.classes != null )
				classes += p.classes.size();
			if ( p.conditions != null )
				classes += p.conditions.size();
			if ( p.link )
				classes++;
			if ( p.tag != null )
				tags++;
		}
		// Ids, classes (attribute conditions and :link count as classes) and tags take 4 bits
		// each, capped at 15. Example: #a .b.c p gives 0x121.
		int specificity = Math.min(ids, 15) << 8 | Math.min(classes, 15) << 4 | Math.min(tags, 15);

		Attribute rule = new Attribute();
		rule.copyFrom(block);
		rule.importance = block.importance;
		// Specificity goes in bits 19 to 30, sheet order 0..127 in bits 12 to 18, and rule order
		// in bits 0 to 11. Rules past the 4096th all get 4095. Example: 0x121, order 2, rule 5
		// gives 0x121 << 19 | 2 << 12 | 5.
		rule.sourceOrder = specificity << 19 | Math.min(Math.max(order, 0), 127) << 12
				| Math.min(count++, 4095);
		last.rule = rule;

		// Filed by the last tag, so apply tests only the rules for the element's tag and the
		// tagless ones.
		if ( last.tag == null )
			anyTag.addElement(last);
		else
		{
			Vector list = (Vector)byTag.get(last.tag);
			if ( list == null )
				byTag.put(last.tag, list = new Vector());
			list.addElement(last);
		}
	}

	/**
	 * Reads a comma-separated selector list up to the '{' of its block and returns the last
	 * compound of each valid selector.
	 */
	private static Vector readSelectors(CssTokenizer t)
	{
		Vector list = new Vector();
		Part current = null;
		int pending = 0;
		boolean valid = true;
		while ( t.type != EOF && t.type != '{' )
		{
			int type = t.type;
			if ( type == ' ' )
			{
				// Whitespace is a descendant combinator only when no other combinator is waiting,
				// so "a > b" stays a child selector.
				if ( current != null && pending == 0 )
					pending = ' ';
				t.nextToken(true);
				continue;
			}
			if ( type == '>' || type == '+' || type == '~' )
			{
				// A combinator with no compound before it makes the selector invalid.
				if ( current == null )
					valid = false;
				pending = type;
				t.nextToken(true);
				continue;
			}
			if ( type == ',' )
			{
				// A selector ending in '>', '+' or '~' is dropped. A bad selector drops only
				// itself, not the rest of the list.
				if ( valid && current != null && pending != '>' && pending != '+' && pending != '~' )
					list.addElement(current);
				current = null;
				pending = 0;
				valid = true;
				t.nextToken(true);
				continue;
			}

			if ( type == IDENT || type == '*' )
			{
				// a type selector only starts a compound
				if ( current != null && pending == 0 )
					valid = false;
			}
			// A new compound starts at the first token and after each combinator, which uses up
			// pending.
			if ( current == null || pending != 0 )
			{
				Part part = new Part();
				part.previous = current;
				part.combinator = pending == 0 ? ' ' : pending;
				// sibling combinators: the path has no siblings
				part.never = pending == '+' || pending == '~';
				current = part;
				pending = 0;
			}

			switch ( type )
			{
			case IDENT:
				current.tag = t.text.toLowerCase();
				t.nextToken(true);
				break;
			case '*':
				t.nextToken(true);
				break;
			case HASH:
				current.id = t.text;
				t.nextToken(true);
				break;
			case '.':
				if ( t.nextToken(true) == IDENT )
				{
					if ( current.classes == null )
						current.classes = new Vector();
					current.classes.addElement(t.text);
					t.nextToken(true);
				}
				else
					valid = false;
				break;
			case '[':
				if ( !readCondition(t, current) )
					valid = false;
				break;
			case ':':
				if ( t.nextToken(true) == ':' )
				{
					// pseudo-element
					current.never = true;
					t.nextToken(true);
				}
				if ( t.type == IDENT )
				{
					String name = t.text.toLowerCase();
					if ( "link".equals(name) || "visited".equals(name) )
						current.link = true;
					else
						current.never = true;
					t.nextToken(true);
				}
				else if ( t.type == FUNCTION )
				{
					current.never = true;
					// A functional pseudo-class is skipped to its ')'. Skipping stops at '{' so
					// the block is not consumed.
					while ( t.type != EOF && t.type != ')' && t.type != '{' )
						t.nextToken(true);
					if ( t.type == ')' )
						t.nextToken(true);
				}
				else
					valid = false;
				break;
			// An unknown token invalidates the selector, but reading goes on to ',' or '{' so the
			// other selectors survive.
			default:
				valid = false;
				t.nextToken(true);
				break;
			}
		}
		if ( valid && current != null && pending != '>' && pending != '+' && pending != '~' )
			list.addElement(current);
		return list;
	}

	// After '[': name, optional operator and value, ']'
	private static boolean readCondition(CssTokenizer t, Part part)
	{
		if ( t.nextToken(false) != IDENT )
			return false;
		String name = t.text.toLowerCase();
		String operator = "";
		String value = null;
		int type = t.nextToken(false);
		// A prefix operator must be followed by '='. The value stays null for a presence test.
		if ( type == '~' || type == '|' || type == '^' || type == '$' || type == '*' )
		{
			operator = String.valueOf((char)type);
			type = t.nextToken(false);
		}
		if ( type == '=' )
		{
			operator = operator + "=";
			type = t.nextToken(false);
			if ( type == IDENT || type == STRING )
				value = t.text;
			else if ( type == CssTokenizer.NUMBER )
				value = String.valueOf(t.number / 1000);
			else
				return false;
			type = t.nextToken(false);
		}
		else if ( operator.length() > 0 )
			return false;
		// Without the closing ']', the condition and its selector are rejected.
		if ( type != ']' )
			return false;
		t.nextToken(true);
		if ( part.conditions == null )
			part.conditions = new Vector();
		part.conditions.addElement(new String[] {name, operator, value});
		return true;
	}

	/**
	 * Cascades the rules that match the element path[length - 1] into style, least specific
	 * first, so that the most specific rule sets a property last.
	 */
	public final void apply(String[][] path, int length, Attribute style)
	{
		Vector found = new Vector();
		// path[length - 1][0] is the element's tag, so length must be at least 1.
		Vector tagged = (Vector)byTag.get(path[length - 1][0]);
		if ( tagged != null )
			collect(tagged, path, length - 1, found);
		collect(anyTag, path, length - 1, found);

		// insertion sort by importance, specificity, order
		for ( int i = 1; i < found.size(); i++ )
		{
			Attribute rule = (Attribute)found.elementAt(i);
			int j = i - 1;
			// Only strictly greater rules move up, so the sort is stable: equal rules keep the
			// order found, tagged before tagless.
			while ( j >= 0 && ((Attribute)found.elementAt(j)).compareSpecificity(rule) > 0 )
			{
				found.setElementAt(found.elementAt(j), j + 1);
				j--;
			}
			found.setElementAt(rule, j + 1);
		}
		for ( int i = 0; i < found.size(); i++ )
			style.copyFrom((Attribute)found.elementAt(i));
	}

	private static void collect(Vector parts, String[][] path, int index, Vector found)
	{
		for ( int i = 0; i < parts.size(); i++ )
		{
			Part part = (Part)parts.elementAt(i);
			if ( matches(part, path, index) )
				found.addElement(part.rule);
		}
	}

	private static boolean matches(Part part, String[][] path, int index)
	{
		if ( !matchesElement(part, path[index]) )
			return false;
		if ( part.previous == null )
			return true;
		// '>' needs the parent, the element just above, to match the previous compound.
		if ( part.combinator == '>' )
			return index > 0 && matches(part.previous, path, index - 1);
		// Descendant: every ancestor is tried, nearest first, so a failed near match can still
		// succeed through a farther one.
		for ( int i = index - 1; i >= 0; i-- )
		{
			if ( matches(part.previous, path, i) )
				return true;
		}
		return false;
	}

	private static boolean matchesElement(Part part, String[] element)
	{
		if ( part.never )
			return false;
		if ( part.tag != null && !part.tag.equals(element[0]) )
			return false;
		// Ids and class names compare case-sensitively; only tag and attribute names were lowered.
		if ( part.id != null && !part.id.equals(valueOf(element, "id")) )
			return false;
		if ( part.link && valueOf(element, "href") == null )
			return false;
		if ( part.classes != null )
		{
			String names = valueOf(element, "class");
			for ( int i = 0; i < part.classes.size(); i++ )
			{
				if ( !containsWord(names, (String)part.classes.elementAt(i)) )
					return false;
			}
		}
		if ( part.conditions != null )
		{
			for ( int i = 0; i < part.conditions.size(); i++ )
			{
				String[] condition = (String[])part.conditions.elementAt(i);
				String value = valueOf(element, condition[0]);
				if ( value == null || !test(value, condition[1], condition[2]) )
					return false;
			}
		}
		return true;
	}

	private static boolean test(String value, String operator, String wanted)
	{
		if ( operator.length() == 0 )
			return true;
		switch ( operator.charAt(0) )
		{
		case '~':
			return containsWord(value, wanted);
		case '|':
			// |= matches the value itself or the value followed by '-'.
			return value.equals(wanted) || value.startsWith(wanted + "-");
		case '^':
			// An empty value for ^=, $= or *= never matches.
			return wanted.length() > 0 && value.startsWith(wanted);
		case '$':
			return wanted.length() > 0 && value.endsWith(wanted);
		case '*':
			return wanted.length() > 0 && value.indexOf(wanted) >= 0;
		default:
			return value.equals(wanted);
		}
	}

	private static String valueOf(String[] element, String name)
	{
		// Pairs start at index 1. A name without a value at the end is ignored, and the first of
		// repeated names wins.
		for ( int i = 1; i + 1 < element.length; i += 2 )
		{
			if ( name.equals(element[i]) )
				return element[i + 1];
		}
		return null;
	}

	// True if the white-space separated list holds word
	private static boolean containsWord(String list, String word)
	{
		if ( list == null || word.length() == 0 )
			return false;
		int from = 0;
		int at;
		while ( (at = list.indexOf(word, from)) >= 0 )
		{
			int end = at + word.length();
			// Word edges are the ends of the list or any char up to ' ', tabs and newlines
			// included. Example: "ab a" holds "a" only at index 3.
			if ( (at == 0 || list.charAt(at - 1) <= ' ') && (end == list.length() || list.charAt(end) <= ' ') )
				return true;
			// Advances by one rather than by the word, so overlapping matches are tried.
			from = at + 1;
		}
		return false;
	}

	private static String blankOut(String s, String mark)
	{
		int at = s.indexOf(mark);
		if ( at < 0 )
			return s;
		StringBuffer sb = new StringBuffer(s);
		// Searches s, which is never changed; sb has the same length, so the indexes line up.
		for ( ; at >= 0; at = s.indexOf(mark, at + mark.length()) )
		{
			for ( int i = 0; i < mark.length(); i++ )
				sb.setCharAt(at + i, ' ');
		}
		return sb.toString();
	}
}
