/*
 * Parses short CSS declaration strings with Attribute.parseDeclaration and reads each property
 * back by its numeric id, checking both the stored value and the unit or kind type beside it.
 * Colours come back as ARGB ints, lengths and percentages as thousandths, keywords as looked-up
 * codes, and url() values resolved against the style-sheet address that parse passes in.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class AttributeTest
{
	// Property ids as Attribute.propertyId gives them
	private static final int BACKGROUND_COLOR = 0, COLOR = 4, WIDTH = 42, HEIGHT = 43, TEXT_ALIGN = 16,
			BACKGROUND_IMAGE = 51, MARGIN_TOP = 22, MARGIN_RIGHT = 23, MARGIN_BOTTOM = 24, MARGIN_LEFT = 25,
			FONT_WEIGHT = 10;

	/**
	 * A fresh Attribute per call keeps one test's declarations out of another's; the style-sheet
	 * URL is the base for relative url() values.
	 */
	private static Attribute parse(String css)
	{
		Attribute a = new Attribute();
		a.parseDeclaration("http://host.example/css/site.css", css);
		return a;
	}

	@Test
	public void coloursParseIntoArgb()
	{
		Attribute a = parse("color: #ff8000; background-color: #abc");
		assertEquals(0xffff8000, a.getValueOrDefault(COLOR));
		assertEquals(17, a.getDefaultType(COLOR));
		// The three-digit form doubles each digit and adds full alpha: #abc gives 0xffaabbcc.
		assertEquals(0xffaabbcc, a.getValueOrDefault(BACKGROUND_COLOR));
	}

	@Test
	public void lengthsAndPercentagesKeepThousandthsAndUnit()
	{
		// Numbers are kept times 1000: 1.5em gives 1500, and 50% gives 50000.
		Attribute a = parse("height: 1.5em; width: 50%");
		assertEquals(1500, a.getValueOrDefault(HEIGHT));
		assertEquals(3, a.getDefaultType(HEIGHT)); // "em" in UNITS
		assertEquals(50000, a.getValueOrDefault(WIDTH));
		assertEquals(1, a.getDefaultType(WIDTH));
	}

	@Test
	public void keywordIsLookedUp()
	{
		// The upper-case keyword still matches, so the lookup ignores case.
		Attribute a = parse("text-align: CENTER");
		assertTrue(a.isSet(TEXT_ALIGN));
		assertEquals(8, a.getValueOrDefault(TEXT_ALIGN));
		assertEquals(16, a.getDefaultType(TEXT_ALIGN));
	}

	@Test
	public void shorthandSpreadsOverFourSides()
	{
		// With two values, top and bottom take the first and right and left the second; 1px gives
		// 1000.
		Attribute a = parse("margin: 1px 2px");
		assertEquals(1000, a.getValueOrDefault(MARGIN_TOP));
		assertEquals(2000, a.getValueOrDefault(MARGIN_RIGHT));
		assertEquals(1000, a.getValueOrDefault(MARGIN_BOTTOM));
		assertEquals(2000, a.getValueOrDefault(MARGIN_LEFT));
		assertEquals(9, a.getDefaultType(MARGIN_LEFT)); // "px"

		// A numeric weight in the font shorthand is kept, at the tokenizer's thousandths scale.
		assertEquals(700000, parse("font: 700 12px serif").getValueOrDefault(FONT_WEIGHT));
	}

	@Test
	public void urlIsResolvedAgainstTheStyleSheet()
	{
		// "../" climbs out of /css/ beside site.css, so the image resolves to /img/bg.png on the
		// same host.
		Attribute a = parse("background-image: url('../img/bg.png')");
		assertEquals("http://host.example/img/bg.png", a.imageUrl);
		assertTrue(a.isSet(BACKGROUND_IMAGE));
	}

	@Test
	public void unknownPropertyAndMissingColonArePassedOver()
	{
		// maxIndex equal to WIDTH shows that neither the unknown property nor the colon-less
		// colour set any id.
		Attribute a = parse("foo-bar: 3px; color blue; width: 2px");
		assertFalse(a.isSet(COLOR));
		assertEquals(2000, a.getValueOrDefault(WIDTH));
		assertEquals(WIDTH, a.maxIndex);
	}
}
