/*
 * Tests CSS selector matching and cascade in StyleSheet, and the shared style table RuleSet. Each
 * element is a String array holding its tag and then attribute name/value pairs. A path of
 * elements runs from the outermost ancestor down to the element being styled. styleOf runs the
 * sheet over the whole path into a fresh Attribute, and the test then reads back the colour,
 * background or width set on it. The RuleSet tests check the index that add gives back, and the
 * write/read/clear cycle.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** StyleSheet: selectors, matching and cascade order; RuleSet: the page's style table. */
public class StyleSheetTest
{
	// Property ids as Attribute gives them
	private static final int BACKGROUND_COLOR = 0, COLOR = 4, WIDTH = 42;
	/**
	 * Colours are 32-bit ARGB with full alpha, so #f00, red and #ff0000 all compare equal to RED.
	 */
	private static final int RED = 0xffff0000, GREEN = 0xff008000, BLUE = 0xff0000ff;

	/**
	 * Builds tag followed by the given pairs; for example el("p", {"class","x"}) gives
	 * {"p","class","x"}.
	 */
	private static String[] el(String tag, String[] attributes)
	{
		String[] e = new String[1 + attributes.length];
		e[0] = tag;
		System.arraycopy(attributes, 0, e, 1, attributes.length);
		return e;
	}

	private static String[] el(String tag)
	{
		return new String[] {tag};
	}

	/**
	 * The length passed to apply is the whole path, so the last entry is the one styled and the
	 * earlier entries serve only as ancestors for combinators.
	 */
	private static Attribute styleOf(StyleSheet sheet, String[][] path)
	{
		Attribute style = new Attribute();
		sheet.apply(path, path.length, style);
		return style;
	}

	private static StyleSheet sheet(String css)
	{
		StyleSheet sheet = new StyleSheet();
		// Every sheet here parses against the same page URL with 0 as the third argument; only
		// laterStyleTextWinsOverEarlierOne varies that argument.
		sheet.parse("http://host.example/a/page.html", css, 0);
		return sheet;
	}

	@Test
	public void typeSelectorMatchesItsTagOnly()
	{
		StyleSheet sheet = sheet("p {color:#f00} div {color:#00f}");
		assertEquals(RED, styleOf(sheet, new String[][] {el("body"), el("p")}).getValueOrDefault(COLOR));
		assertEquals(BLUE, styleOf(sheet, new String[][] {el("div")}).getValueOrDefault(COLOR));
		assertFalse(styleOf(sheet, new String[][] {el("span")}).isSet(COLOR));
	}

	@Test
	public void classIdAndAttributeSelectors()
	{
		StyleSheet sheet = sheet(".note {color:red} #top {background-color:#00f} "
				+ "input[type=\"button\"] {width:auto} a[href^=http] {background-color:red}");
		Attribute note = styleOf(sheet, new String[][] {el("p", new String[] {"class", "big note"})});
		assertEquals(RED, note.getValueOrDefault(COLOR));
		// Class matching is by whole word within the space-separated list: "big note" matches
		// .note but "notes" does not.
		assertFalse(styleOf(sheet, new String[][] {el("p", new String[] {"class", "notes"})}).isSet(COLOR));
		assertEquals(BLUE, styleOf(sheet, new String[][] {el("div", new String[] {"id", "top"})})
				.getValueOrDefault(BACKGROUND_COLOR));
		assertTrue(styleOf(sheet, new String[][] {el("input", new String[] {"type", "button"})}).isSet(WIDTH));
		assertFalse(styleOf(sheet, new String[][] {el("input", new String[] {"type", "text"})}).isSet(WIDTH));
		assertTrue(styleOf(sheet, new String[][] {el("a", new String[] {"href", "http://x.example/"})})
				.isSet(BACKGROUND_COLOR));
		// [href^=http] is a prefix test, so a relative href fails it.
		assertFalse(styleOf(sheet, new String[][] {el("a", new String[] {"href", "/local"})}).isSet(BACKGROUND_COLOR));
	}

	@Test
	public void descendantAndChildCombinators()
	{
		StyleSheet sheet = sheet("div p {color:red} ul > li {color:blue}");
		assertEquals(RED, styleOf(sheet, new String[][] {el("div"), el("span"), el("p")}).getValueOrDefault(COLOR));
		assertFalse(styleOf(sheet, new String[][] {el("body"), el("p")}).isSet(COLOR));
		assertEquals(BLUE, styleOf(sheet, new String[][] {el("ul"), el("li")}).getValueOrDefault(COLOR));
		// ul > li needs li to be a direct child, so a div in between breaks the match, while div p
		// accepts the span between them.
		assertFalse(styleOf(sheet, new String[][] {el("ul"), el("div"), el("li")}).isSet(COLOR));
	}

	@Test
	public void selectorListSetsEveryMember()
	{
		StyleSheet sheet = sheet("b,strong , h1 {color:green}");
		assertEquals(GREEN, styleOf(sheet, new String[][] {el("b")}).getValueOrDefault(COLOR));
		assertEquals(GREEN, styleOf(sheet, new String[][] {el("strong")}).getValueOrDefault(COLOR));
		assertEquals(GREEN, styleOf(sheet, new String[][] {el("h1")}).getValueOrDefault(COLOR));
	}

	@Test
	public void moreSpecificRuleWinsWhateverItsPlace()
	{
		StyleSheet sheet = sheet("#main {color:green} .x {color:blue} p {color:red}");
		String[][] p = {el("p", new String[] {"class", "x"})};
		// The class rule beats the later type rule, and the id rule in turn beats both.
		assertEquals(BLUE, styleOf(sheet, p).getValueOrDefault(COLOR));
		String[][] main = {el("p", new String[] {"class", "x", "id", "main"})};
		assertEquals(GREEN, styleOf(sheet, main).getValueOrDefault(COLOR));
	}

	@Test
	public void laterRuleWinsAtEqualSpecificity()
	{
		StyleSheet sheet = sheet("p {color:red} p {color:blue}");
		assertEquals(BLUE, styleOf(sheet, new String[][] {el("p")}).getValueOrDefault(COLOR));
	}

	@Test
	public void importantBeatsSpecificity()
	{
		StyleSheet sheet = sheet("p {color:red !important} #a {color:blue}");
		assertEquals(RED, styleOf(sheet, new String[][] {el("p", new String[] {"id", "a"})}).getValueOrDefault(COLOR));
	}

	@Test
	public void laterStyleTextWinsOverEarlierOne()
	{
		StyleSheet sheet = new StyleSheet();
		// The text parsed with 2 wins over the one parsed later with 1, so the third argument
		// ranks texts ahead of the order in which they are parsed.
		sheet.parse(null, "p {color:blue}", 2);
		sheet.parse(null, "p {color:red}", 1);
		assertEquals(BLUE, styleOf(sheet, new String[][] {el("p")}).getValueOrDefault(COLOR));
	}

	@Test
	public void statesAndPseudoElementsNeverMatchButLinkDoes()
	{
		StyleSheet sheet = sheet("a:hover {color:red} p::first-line {color:red} a:link {background-color:blue}");
		Attribute a = styleOf(sheet, new String[][] {el("a", new String[] {"href", "x.html"})});
		assertFalse(a.isSet(COLOR));
		assertEquals(BLUE, a.getValueOrDefault(BACKGROUND_COLOR));
		// a:link matches only an anchor that has an href, so the one with just a name gets no
		// background.
		assertFalse(styleOf(sheet, new String[][] {el("a", new String[] {"name", "x"})}).isSet(BACKGROUND_COLOR));
		assertFalse(styleOf(sheet, new String[][] {el("p")}).isSet(COLOR));
	}

	@Test
	public void mediaBlocksForOtherMediaAreSkipped()
	{
		// The comment markers and the @import are passed over, the print block is skipped, and
		// screen/handheld blocks apply.
		StyleSheet sheet = sheet("<!-- @import url(x.css); @media print { p {color:red} } "
				+ "@media screen, handheld { p {color:blue} } div {color:green} -->");
		assertEquals(BLUE, styleOf(sheet, new String[][] {el("p")}).getValueOrDefault(COLOR));
		assertEquals(GREEN, styleOf(sheet, new String[][] {el("div")}).getValueOrDefault(COLOR));
	}

	@Test
	public void brokenRuleIsDroppedAndTheNextOneStillReads()
	{
		// Both malformed rules are dropped without stopping the parser at the valid rule after
		// them.
		StyleSheet sheet = sheet("p > {color:red} %% {color:red} p {color:blue}");
		assertEquals(BLUE, styleOf(sheet, new String[][] {el("p")}).getValueOrDefault(COLOR));
	}

	@Test
	public void equalStylesShareOneIndexAndPixelsAreScaled() throws Exception
	{
		RuleSet set = new RuleSet();
		Attribute a = new Attribute();
		a.parseDeclaration(null, "color:red; width:10px");
		Attribute b = new Attribute();
		b.parseDeclaration(null, "width:10px; color:#ff0000");
		Attribute c = new Attribute();
		c.parseDeclaration(null, "color:blue");
		// Declarations equal in content share an index whatever their order or colour notation.
		assertEquals(0, set.add(a, 256));
		assertEquals(0, set.add(b, 256));
		assertEquals(1, set.add(c, 256));
		// The same style at scale 512 gets a new index 2. A 20px style at 256 then reuses it, so
		// pixel lengths are stored scaled: 10px × 512/256 = 20px.
		assertEquals(2, set.add(a, 512));

		Attribute twenty = new Attribute();
		twenty.parseDeclaration(null, "color:red; width:20px");
		assertEquals(2, set.add(twenty, 256));
	}

	@Test
	public void styleTableIsWrittenAndReadBack() throws Exception
	{
		RuleSet set = new RuleSet();
		Attribute a = new Attribute();
		a.parseDeclaration("http://host.example/s/site.css", "color:red; background:url(bg.png)");
		Attribute b = new Attribute();
		b.parseDeclaration(null, "text-align:center");
		set.add(a, 256);
		set.add(b, 256);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		set.write(new DataOutputStream(bytes));
		// size() reports exactly the number of bytes that write produces.
		assertEquals(bytes.size(), set.size());

		RuleSet loaded = new RuleSet();
		loaded.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(set.size(), loaded.size());
		// After read, the loaded styles keep their indices, so re-adding them finds 1 and 0
		// instead of appending.
		assertEquals(1, loaded.add(b, 256));
		assertEquals(0, loaded.add(a, 256));

		loaded.clear();
		// clear still leaves a size of 4, yet indexing restarts, so the next add gets 0.
		assertEquals(4, loaded.size());
		assertEquals(0, loaded.add(b, 256));
	}
}
