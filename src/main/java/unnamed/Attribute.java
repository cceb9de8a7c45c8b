/*
 * Parses CSS-style declaration text into a sparse table of property values, and fills gaps from a
 * parent's table. parseBlock reads tokens from CssTokenizer and maps property names and keywords
 * through MurmurHash2 hashes to numeric ids and packed (type, value) pairs. It hands each value to
 * expandShorthand, which splits shorthand ids into member ids and stores them through set. A
 * 64-bit mask records which ids hold a value, and minIndex/maxIndex bound the range that
 * inheritFrom, copyFrom and the getters scan. Numbers arrive from the tokenizer scaled by 1000, so
 * 400 is held as 400000 and 50% as 50000.
 */
package unnamed;

public final class Attribute
{
	public static int percentBase = 100;

	/**
	 * Bit n stands for id n, so stored ids must stay below 64; isEmpty reads only this mask.
	 */
	private long setMask; // each bit means if value is set
	/**
	 * Starts above every storable id so the first set lowers it; while nothing is set, min exceeds
	 * max and the range scans run zero times.
	 */
	private int minIndex = 64;
	public int maxIndex;
	/**
	 * Sized for ids below 22; set grows both arrays to 64 entries the first time a higher id
	 * arrives.
	 */
	private int[] values = new int[22];
	private byte[] valueTypes = new byte[22];
	/**
	 * Holds the resolved URL stored for id 13, while fontFamilies collects the names for id 7
	 * joined by commas.
	 */
	private String fontFamily;
	public String imageUrl;
	private StringBuffer fontFamilies;

	/**
	 * Becomes 1000000 when "!important" follows any declaration parsed into this object, and
	 * compareSpecificity checks it before anything else.
	 */
	public int importance;
	public int sourceOrder;

	// Specificity sequence, appended by sourceOrder on compare
	private int[] specificity = EMPTY_INTS;

	// Created before EMPTY_INTS is assigned, so its specificity stays null
	public static final Attribute DEFAULT = new Attribute();

	// Index in this table is the value type of a number with units
	private static final String[] UNITS = {"", "%", "cm", "em", "ex", "in", "mm", "pc", "pt", "px"};

	private static int[] EMPTY_INTS = new int[0];

	/**
	 * Wraps one name and expression in a tokenizer so that a lone declaration goes through the
	 * same block loop.
	 */
	public final void parseDeclaration(String name, String expr)
	{
		parseBlock(new CssTokenizer(name, expr));
	}

	/**
	 * Reads declarations until end of input or '}', leaving the tokenizer on that token; each
	 * declaration is a name, ':', values, an optional "!important", then ';'. An unexpected token
	 * ends the value loop and is skipped up to the next ';' or '}', so one bad declaration does
	 * not stop the rest.
	 */
	public final void parseBlock(CssTokenizer tokenizer)
	{
		block:
		while ( tokenizer.type != -1 && tokenizer.type != '}' )
		{
			// The single-pass loop lets break jump straight to the "!important" check and the skip
			// step.
			do // once
			{
				if ( tokenizer.type != -2 )
					break;

				// Unknown names map to 4660, which set ignores, so their values are still parsed
				// but then dropped.
				int attr = propertyId(MurmurHash2.hash(tokenizer.text));
				tokenizer.nextToken(false);

				// Without a colon the outer loop restarts; if the current token is not a name, the
				// block falls through to the skip-to-';' step.
				if ( tokenizer.type != ':' )
					continue block;

				tokenizer.nextToken(false);
				// i counts every token after the colon, commas included, and expandShorthand uses
				// it as the value's position.
				int i = 0;
				done:
				for (;; tokenizer.nextToken(false), i++)
				{
					switch ( tokenizer.type )
					{
					case -2:
						long packed;
						// Keywords match case-insensitively; the packed long carries the value in
						// its low 32 bits and the type in its high 32 bits.
						if ( (packed = lookupPacked(MurmurHash2.hash(tokenizer.text.toLowerCase())))
								!= -1L )
						{
							// known keyword or color value
							expandShorthand(attr, (int)packed, (byte)(packed >>> 32), i);
							break;
						}
						// unknown identifier is handled like a quoted name
					case -4: // quoted
						// Only ids 7 and 4098 keep the name: it is appended to fontFamilies after
						// a comma, and id 7 gets type 18 as a marker that the names live in the
						// buffer.
						if ( attr == 7 || attr == 4098 )
						{
							if ( fontFamilies == null )
								fontFamilies = new StringBuffer();
							else
								fontFamilies.append(',');
							fontFamilies.append(tokenizer.text);
							set(7, 18, (byte)18);
						}
						break;
					case -6: // color reference
						// The '#' is put back so that setColorValue takes its hex path.
						setColorValue(attr, '#'+tokenizer.text, i);
						break;
					case -10: // URL
						// The URL is resolved against the tokenizer's source file and kept in a
						// field; the id itself only gets type 18 as a marker.
						if ( attr == 4096 || attr == 51 )
						{
							imageUrl = Geometry.resolveUrl(tokenizer.sourceFile, tokenizer.text);
							set(51, 18, (byte)18);
						}
						else if ( attr == 13 )
						{
							fontFamily = Geometry.resolveUrl(tokenizer.sourceFile, tokenizer.text);
							set(13, 18, (byte)18);
						}
						break;
					case -9: // numeric value with units
						// The unit's index in UNITS becomes the type, so "12px" is stored as 12000
						// with type 9.
						byte unit = (byte)indexOf(UNITS, tokenizer.text.toLowerCase());
						expandShorthand(attr, tokenizer.number, unit, i);
						break; // of number with units
					case -8: // percents
						expandShorthand(attr, tokenizer.number, (byte)1, i);
						break;
					case -7: // num(10^3)
						expandShorthand(attr, tokenizer.number, (byte)0, i);
						break;
					case -16: // "rgb"
						// Only rgb is understood; any other function name ends the value list.
						String name = tokenizer.text.toLowerCase();
						if ( !"rgb".equals(name) )
						{
							break done;
						}
						// A percent channel is scaled to 0–255 before the thousandths are dropped:
						// 50% arrives as 50000, becomes 50000*255/100 = 127500, then 127; a plain
						// 128 arrives as 128000 and becomes 128.
						int red = tokenizer.nextToken(false) == -8 ?
								tokenizer.number*255/100 : tokenizer.number;
						red /= 1000; // remove decimals
						tokenizer.nextToken(false); // skip comma
						int green = tokenizer.nextToken(false) == -8 ?
								tokenizer.number*255/100 : tokenizer.number;
						green /= 1000; // remove decimals
						tokenizer.nextToken(false); // skip comma
						int blue = tokenizer.nextToken(false) == -8 ?
								tokenizer.number*255/100 : tokenizer.number;
						blue /= 1000; // remove decimals

						// Alpha is forced to 0xff, as setColorValue does for hex colors.
						int argb = 0xff000000 | (red << 16) | (green << 8) | blue;
						expandShorthand(attr, argb, (byte)17, i);
						tokenizer.nextToken(false); // skip ")"
						// The loop step then moves past ")" and increments i once, so the whole
						// function counts as a single value position.
						continue done;
					case 44: // ','
						break; // ignore
					case 47: // '/', in font shorthand
						// Adding 100 lets the 4098 case of expandShorthand tell values after the
						// slash by an order of 100 or more.
						if ( attr == 4098 )
							i += 100;
						break; // ignore
					case -1:
					case 125: // '}'
						break done;
					default:
						break done;
					} // of switch
				} // of event loop

			} while ( false ); // once

			// The flag lands on the object, so it also covers declarations parsed before and after
			// this one.
			if ( tokenizer.type == '!' )
			{
				tokenizer.nextToken(false);
				if ( tokenizer.type == -2
						&& "important".equals(tokenizer.text) )
				{
					importance = 1000000;
					tokenizer.nextToken(false);
				}
			}
			while ( tokenizer.type != -1 && tokenizer.type != ';' && tokenizer.type != '}' )
				tokenizer.nextToken(false); // skip to ';'
			while ( tokenizer.type == ';' )
				tokenizer.nextToken(false);
		} // of block parsing

		return;
	}

	public final boolean isEmpty()
	{
		return
				setMask == 0;
	}

	/**
	 * Importance decides first, then the sequences are compared entry by entry over their shared
	 * length. A tie there returns a difference of ints rather than ±1, so only the sign of the
	 * result carries meaning.
	 */
	public final int compareSpecificity(Attribute other)
	{
		if ( importance > other.importance )
			return 1;
		if ( importance < other.importance )
			return -1;

		// Else compare the specificity sequences
		int len = Math.min(specificity.length, other.specificity.length);
		for (int i = 0; i < len; i++)
		{
			if ( specificity[i] > other.specificity[i] )
				return 1;
			else if ( specificity[i] < other.specificity[i] )
				return -1;
		}
		return (len + 1 < specificity.length ? specificity[len+1] : sourceOrder)
		     - (len + 1 < other.specificity.length ? other.specificity[len+1] : other.sourceOrder);
	}

	public final void inheritFrom(Attribute parent)
	{
		// A null parent means DEFAULT, whose table is empty; the scan covers the union of both
		// objects' id ranges.
		parent = parent == null ? DEFAULT : parent;

		int i = Math.min(minIndex, parent.minIndex);
		int len = Math.max(maxIndex, parent.maxIndex);
		for ( ; i <= len; i++ )
		{
			boolean isSet = isSet(i);
			boolean parentIsSet = parent.isSet(i);

			// keyword 2 takes the value of the parent
			if ( isSet
			&&   values[i] == 2
			&&   valueTypes[i] == 16 )
				if (parentIsSet)
					set(i, parent.values[i], parent.valueTypes[i]);
				else
					set(i, parent.getValueOrDefault(i), (byte)parent.getDefaultType(i));
			else if ( !isSet && parentIsSet && i < 22 &&
					i != 0 && i != 5 )
				set(i, parent.values[i], parent.valueTypes[i]);
		}

		return;
	}

	public final void copyFrom(Attribute source)
	{
		// Only ids set in source are overwritten. The string fields are taken when non-null, and
		// fontFamilies becomes the same StringBuffer object, so later appends through either
		// object show in both.
		if (source == null) return;

		for (int i = source.minIndex; i <= source.maxIndex; i++)
		{
			if ( source.isSet(i) )
				set(i, source.values[i], source.valueTypes[i]);
		}
		if ( source.imageUrl != null )
			imageUrl = source.imageUrl;
		if ( source.fontFamily != null )
			fontFamily = source.fontFamily;
		if ( source.fontFamilies != null )
			fontFamilies = source.fontFamilies;

		return;
	}

	public final boolean isSet(int id)
	{
		return(setMask & 1L<<id) != 0;
	}

	/**
	 * Stores the value and type, marks bit id and widens the min/max range; it returns this so
	 * calls can chain. Id 4660, used for unknown names, changes nothing.
	 */
	public final Attribute set(int id, int value, byte type)
	{
		switch (id)
		{
		case 4660: // unknown property
			break;

		default:
			// Growing straight to 64 entries matches the 64 bits of setMask; the old entries are
			// copied so earlier values survive.
			if ( id >= values.length )
			{
				int[] nv = new int[64];
				byte[] nt = new byte[64];
				System.arraycopy(values, 0, nv, 0, values.length);
				System.arraycopy(valueTypes, 0, nt, 0, valueTypes.length);

				values = nv;
				valueTypes = nt;
			}

			values[id] = value;
			valueTypes[id] = type;
			setMask |= 1L << id;

			// Update min and max positions, too
			minIndex = Math.min(minIndex, id);
			maxIndex = Math.max(maxIndex, id);
			break;
		} // of switch

		return this;
	}

	/**
	 * Routes one parsed value to the ids it fills. Ids with bit 0x20000 choose a target by value
	 * type, ids with bit 0x10000 spread over four consecutive ids by position, ids 4096–4099 are
	 * split case by case, and any other id is stored directly.
	 */
	private Attribute expandShorthand(int id, int value, byte type, int order)
	{
		if ( (id & 0x20000) != 0 )
		{
			// shorthand whose part is chosen by the value type
			int targetId = id - 0x20000;
			byType:
			switch (type)
			{
			case 16:
				switch (value)
				{
				case 2:
					// Keyword 2 in first position also fills all three groups, then still falls
					// through to the +34 target.
					if (order == 0)
					{
						expandShorthand(65566, value, type, 0);
						expandShorthand(65570, value, type, 0);
						expandShorthand(65562, value, type, 0);
					}
					break;
				case 10:
				case 25:
				case 26:
					targetId += 30;
					break byType;
				default:
					break;
				}
				targetId += 34;
				break;
			case 17:
				targetId += 26;
				break;
			default:
				targetId += 30;
				break;
			}

			// Always order 0, so one value fills every member of the target group.
			expandShorthand(targetId, value, type, 0);
		}
		else if ( (id & 0x10000) != 0 )
		{
			// four consecutive properties filled by value position
			int targetId = id - 0x10000;
			// For "1px 2px", position 0 sets all four ids to 1px, then position 1 overwrites the
			// second and fourth with 2px; position 2 sets only the third, position 3 only the
			// fourth, and later positions are ignored.
			switch (order)
			{
			case 0:
				set(targetId, value, type);
				set(targetId+1, value, type);
				set(targetId+2, value, type);
				set(targetId+3, value, type);
				break;
			case 1:
				set(targetId+1, value, type);
				set(targetId+3, value, type);
				break;
			case 2:
				set(targetId+2, value, type);
				break;
			case 3:
				set(targetId+3, value, type);
				break;
			default:
				break;
			}
		}
		else
		{
			switch (id)
			{
			case 4096:
				// Keyword 2 in first position sets ids 0 and 48–51 to keyword 2 and nothing else.
				if ( type == 16 && value == 2 && order == 0 )
				{
					set(0, 2, (byte)16);
					set(50, 2, (byte)16);
					set(48, 2, (byte)16);
					set(49, 2, (byte)16);
					set(51, 2, (byte)16);
					break;
				}
				// A color goes only to id 0, keywords 20–23 only to id 50, and keywords 3 and 4
				// are dropped; anything else is treated as a position.
				if ( type == 17 )
				{
					set(0, value, (byte)17);
					break;
				}
				if ( type == 16 && (value == 23 || value == 20 || value == 21 || value == 22) )
				{
					set(50, value, (byte)16);
					break;
				}
				if ( type == 16 && (value == 3 || value == 4) )
					break;
				// The position slot comes from what is already set, not from i: the first value
				// goes in with order 0, later ones with order 1.
				if ( !isSet(48) && !isSet(49) )
				{
					expandShorthand(4097, value, type, 0);
					break;
				}
				expandShorthand(4097, value, type, 1);
				break;

			case 4097:
				if ( type == 16 )
				{
					// Keywords 56 and 58 always go to id 49 and keywords 57 and 59 to id 48; other
					// keywords fill 48 and then 49, and a third one is ignored.
					switch (value)
					{
					case 56:
					case 58:
						set(49, value, (byte)16);
						break;
					case 57:
					case 59:
						set(48, value, (byte)16);
						break;
					default:
						if ( !isSet(48) )
						{
							set(48, value, type);
							break;
						}
						if ( !isSet(49) )
							set(49, value, type);
						break;
					}
				}
				else if ( order == 0 )
					set(48, value, type);
				else
					set(49, value, type);

				// missing coordinate defaults to the middle
				if ( !isSet(48) )
				{
					if ( type == 16 )
						set(48, 8, (byte)16);
					else
						set(48, 50000, (byte)1);
				}
				if ( !isSet(49) )
				{
					if ( type == 16 )
					{
						set(49, 8, (byte)16);
						break;
					}
					set(49, 50000, (byte)1);
				}
				break;

			case 4098:
				// The first value resets ids 7–12 to defaults, so no value from an earlier
				// declaration survives this shorthand.
				if ( order == 0 )
				{
					set(7, 0, (byte)16);
					set(8, 9, (byte)16);
					set(9, 9, (byte)16);
					set(10, 9, (byte)16);
					set(11, 10, (byte)16);
					set(12, 9, (byte)16);
				}
				if ( type == 16 )
				{
					switch (value)
					{
					case 2:
						if ( order == 0 )
						{
							set(7, 2, (byte)16);
							set(8, 2, (byte)16);
							set(9, 2, (byte)16);
							set(10, 2, (byte)16);
							set(11, 2, (byte)16);
							set(12, 2, (byte)16);
						}
						break;
					case 10:
					case 60:
					case 61:
					case 62:
					case 63:
					case 64:
					case 65:
					case 66:
					case 67:
						set(11, value, (byte)16);
						break;
					case 68:
					case 69:
						set(8, value, (byte)16);
						break;
					case 70:
						set(9, value, (byte)16);
						break;
					case 71:
					case 72:
					case 73:
						set(10, value, (byte)16);
						break;
					default:
						break;
					}
					break;
				}
				if ( type == 0 )
				{
					// Only whole hundreds from 100 to 900 count: "700" arrives as 700000 and goes
					// to id 10, while "650" is dropped.
					if ( value % 100000 == 0 && value >= 100000 && value <= 900000 )
						set(10, value, type);
					break;
				}
				// values after '/' have an order of 100 or more
				if ( order < 100 )
				{
					set(11, value, type);
					break;
				}
				set(12, value, type);
				break;

			case 4099:
				// Keyword 2 in first position sets both ids 14 and 15; keywords 80 and 81 go to id
				// 14, and every other value to id 15.
				if ( order == 0 && type == 16 && value == 2 )
				{
					set(14, 2, (byte)16);
					set(15, 2, (byte)16);
					break;
				}
				if ( type == 16 && (value == 80 || value == 81) )
				{
					set(14, value, (byte)16);
					break;
				}
				set(15, value, type);
				break;

			default:
				set(id, value, type);
				break;
			} // of switch
		} // of shorthand expansion

		return this;
	}

	/**
	 * Accepts "#" plus hex digits or a color keyword; hex colors get alpha forced to 0xff, and
	 * digits that Integer.parseInt rejects drop the value silently.
	 */
	public final void setColorValue(int id, String argb, int order)
	{
		if ( argb.length() > 0 && argb.charAt(0) == '#' )
		{
			try
			{
				int color = Integer.parseInt(argb.substring(1), 16);
				if ( argb.length() == 4 )
				{
					// three-digit value: abc ~ aabbcc;
					int mask_ff = 0xff;
					// Each digit is doubled: "#f80" parses as 0xf80, and 0x0 | 0x800 | 0xf8000 |
					// 0xf00000 gives 0xff8800.
					color = (color & 0xf) | ((color & mask_ff)<<4)
						  | ((color & 0xff0)<<8)
						  | ((color & 0xf00)<<12);
				}
				expandShorthand(id, 0xff000000 | color, (byte)17, order);
			}
			catch ( NumberFormatException e )
			{ }
			return;
		}

		long packed;
		// A keyword whose packed type is not 17 is ignored here.
		if ((packed = lookupPacked(MurmurHash2.hash(argb.toLowerCase())))
			!= -1L
		&&	(int)(packed >>> 32) == 17 )
			// known color value
			expandShorthand(id, (int)packed, (byte)17, order);

		return;
	}

	/**
	 * Returns the stored value or a built-in default. Ids 26–29 fall back to id 4, so an unset id
	 * 27 yields id 4's value, or 0 if that is unset too. A set id 43 with type 1 yields 1 instead
	 * of its stored value.
	 */
	public final int getValueOrDefault(int id)
	{
		while (true)
		{
			if ( isSet(id) )
				return id == 43 && valueTypes[id] == 1 ?
						1 : values[id];

			switch (id)
			{
			case 0: return 0;
			case 1: return 24;
			case 3: return 56;
			case 4: return 0;
			case 5: return 37;
			case 6: return 52;
			case 8:
			case 9:
			case 10:
			case 12:
				return 9;
			case 11:
			case 30:
			case 31:
			case 32:
			case 33:
				return 10;
			case 14: return 81;
			case 15: return 82;
			case 16: return 59;
			case 20:
			case 54:
				return 6;
			case 21: return 9;
			case 26:
			case 27:
			case 28:
			case 29:
				// falls back to the value of property 4
				id = 4;
				continue;
			case 42:
			case 43:
			case 56:
			case 57:
			case 58:
			case 59:
			case 61:
			case 62:
			case 63:
				return 1;
			case 50: return 20;
			case 55: return 100;
			case 60: return 111;

			default:
				return 0;
			}
		}
	}

	public final int getDefaultType(int id)
	{
		// Type counterpart of getValueOrDefault: a set id returns its stored type; unset ids 0, 4
		// and 26–29 give 17, the listed number ids give 0, ids 48 and 49 give 1, and all others
		// give 16.
		if ( isSet(id) )
			return valueTypes[id];

		switch (id)
		{
		case 0:
		case 4:
		case 26:
		case 27:
		case 28:
		case 29:
			return 17;
		case 18:
		case 38:
		case 39:
		case 40:
		case 41:
		case 44:
		case 46:
			return 0;
		case 48:
		case 49:
			return 1;
		default:
			return 16;
		}
	}

	private static int indexOf(Object[] a, Object target)
	{
		// A null target is matched by identity, others with equals; the result is -1 when absent.
		if (target == null)
		{
			for (int i = 0; i < a.length; i++)
				if (a[i] == null)
					return i;
		}
		else
		{
			for (int i = 0; i < a.length; i++)
				if (target.equals(a[i]))
					return i;
		}
		return -1;
	}

	// Maps the hash of a property name to its id; 4660 means unknown
	private static int propertyId(int hash)
	{
		// Results above 0xffff carry the 0x10000 or 0x20000 flags that expandShorthand reads;
		// 196608 carries both, and its 0x20000 branch is checked first.
		switch (hash)
		{
		case -2006495646: return 21;
		case -2005042753: return 61;
		case -1923578189: return 8;
		case -1783113840: return 13;
		case -1662432227: return 45;
		case -1586082113: return 11;
		case -1559879186: return 60;
		case -1502084711: return 38;
		case -1438560350: return 2;
		case -1383304148: return 196608;
		case -1383228885: return 58;
		case -1332194002: return 4096;
		case -1262567732: return 19;
		case -1221029593: return 43;
		case -1215680224: return 12;
		case -1122851618: return 3;
		case -1081309778: return 65558;
		case -889953653: return 44;
		case -887955139: return 23;
		case -806339567: return 65574;
		case -723749950: return 4099;
		case -585734562: return 29;
		case -570796884: return 37;
		case -567450431: return 33;
		case -428786256: return 47;
		case -396426912: return 39;
		case -30399442: return 1;
		case -28514807: return 63;
		case -20727064: return 4097;
		case 115029: return 56;
		case 3056464: return 62;
		case 3148879: return 4098;
		case 3317767: return 59;
		case 79122129: return 6;
		case 94746189: return 52;
		case 94842723: return 4;
		case 97526364: return 53;
		case 108511772: return 57;
		case 108532386: return 7;
		case 113126854: return 42;
		case 143541095: return 40;
		case 143851658: return 26;
		case 158789336: return 34;
		case 162135789: return 30;
		case 292087426: return 65562;
		case 305756475: return 131073;
		case 307025104: return 65570;
		case 310371557: return 65566;
		case 389300487: return 9;
		case 419144785: return 27;
		case 431477072: return 17;
		case 434082463: return 35;
		case 436389612: return 131074;
		case 437428916: return 31;
		case 529642498: return 54;
		case 598800822: return 10;
		case 605322756: return 0;
		case 610793468: return 51;
		case 679766083: return 41;
		case 702417160: return 131075;
		case 746232421: return 16;
		case 747804969: return 55;
		case 941004998: return 25;
		case 956705090: return 28;
		case 971642768: return 36;
		case 974989221: return 32;
		case 1018610388: return 14;
		case 1556129491: return 48;
		case 1556129492: return 49;
		case 1605387877: return 15;
		case 1671764162: return 5;
		case 1767997871: return 65570;
		case 1823781940: return 131072;
		case 1889098060: return 18;
		case 1941332754: return 20;
		case 1970025654: return 22;
		case 2005447450: return 50;
		case 2043213058: return 46;
		case 2086035242: return 24;
		default:
			return 4660;
		}
	}

	// Maps the hash of a keyword to (type << 32 | value); -1 means unknown
	private static long lookupPacked(int hash)
	{
		// Callers split the result: the int cast gives the value and >>> 32 gives the type;
		// setColorValue keeps only entries of type 17.
		switch (hash)
		{
		case -2097775628: return 68719476803L;
		case -2066486382: return 68719476830L;
		case -2060777164: return 68719476825L;
		case -2056651464: return 68719476826L;
		case -2050700239: return 68719476823L;
		case -2042894484: return 68719476782L;
		case -2015795701: return 68719476822L;
		case -1989684389: return 68719476783L;
		case -1845523225: return 68719476784L;
		case -1765638420: return 68719476844L;
		case -1726194350: return 73014444032L;
		case -1720785339: return 68719476847L;
		case -1657669071: return 68719476805L;
		case -1551130623: return 68719476786L;
		case -1488413581: return 68719476831L;
		case -1478578663: return 68719476827L;
		case -1472627438: return 68719476824L;
		case -1432650703: return 68719476828L;
		case -1408726129: return 68719476780L;
		case -1383482894: return 68719476808L;
		case -1383228885: return 68719476794L;
		case -1364013995: return 68719476744L;
		case -1360216880: return 68719476819L;
		case -1341109026: return 68719476856L;
		case -1340773068: return 68719476855L;
		case -1338941519: return 68719476764L;
		case -1325970902: return 68719476763L;
		case -1325958191: return 68719476766L;
		case -1270571294: return 68719476775L;
		case -1249482096: return 68719476839L;
		case -1237466118: return 68719476767L;
		case -1217487446: return 68719476743L;
		case -1183997287: return 68719476773L;
		case -1183789060: return 68719476816L;
		case -1178781136: return 68719476804L;
		case -1171789332: return 68719476842L;
		case -1109939049: return 68719476802L;
		case -1106037339: return 68719476817L;
		case -1081301904: return 77301022720L;
		case -1078030475: return 68719476746L;
		case -1074341483: return 68719476851L;
		case -1039745817: return 68719476745L;
		case -1039592053: return 68719476854L;
		case -1026963764: return 68719476840L;
		case -1008851410: return 77309388032L;
		case -1005510060: return 68719476770L;
		case -1004790603: return 68719476850L;
		case -976943172: return 77301022848L;
		case -934531685: return 68719476756L;
		case -919868505: return 68719476776L;
		case -907680051: return 68719476739L;
		case -902311155: return 77305266368L;
		case -894674659: return 68719476820L;
		case -892481938: return 68719476836L;
		case -798843346: return 68719476801L;
		case -792037382: return 68719476796L;
		case -734239628: return 77309411072L;
		case -724648153: return 68719476759L;
		case -718838695: return 68719476777L;
		case -702555238: return 68719476779L;
		case -632085587: return 68719476741L;
		case -554435892: return 68719476837L;
		case -519653673: return 77309346047L;
		case -514507343: return 68719476846L;
		case -436782906: return 68719476757L;
		case -436782905: return 68719476758L;
		case -289731865: return 68719476787L;
		case -273629643: return 68719476785L;
		case 111267: return 68719476853L;
		case 112785: return 77309345792L;
		case 114240: return 68719476848L;
		case 115029: return 68719476792L;
		case 3002044: return 77292699647L;
		case 3005871: return 68719476737L;
		case 3027034: return 77292634367L;
		case 3029637: return 68719476807L;
		case 3029889: return 68719476772L;
		case 3083669: return 68719476818L;
		case 3181155: return 77301055616L;
		case 3202370: return 68719476789L;
		case 3317767: return 68719476795L;
		case 3321813: return 77292699392L;
		case 3374006: return 77292634240L;
		case 3387192: return 68719476736L;
		case 3529469: return 68719476788L;
		case 3555932: return 77292667008L;
		case 3559065: return 68719476761L;
		case 93818879: return 77292634112L;
		case 93826908: return 68719476843L;
		case 93832333: return 68719476774L;
		case 97445748: return 68719476740L;
		case 98619139: return 77292666880L;
		case 100360477: return 68719476769L;
		case 102742843: return 68719476799L;
		case 105832923: return 77301055488L;
		case 108364693: return 68719476768L;
		case 108511772: return 68719476793L;
		case 109548807: return 68719476798L;
		case 109618859: return 68719476765L;
		case 109801339: return 68719476849L;
		case 110115790: return 68719476778L;
		case 110330781: return 68719476762L;
		case 111112451: return 68719476771L;
		case 113101865: return 77309411327L;
		case 170546243: return 68719476809L;
		case 223523538: return 68719476845L;
		case 466743410: return 68719476742L;
		case 517313958: return 68719476800L;
		case 524119922: return 68719476797L;
		case 529818312: return 68719476841L;
		case 610604766: return 68719476781L;
		case 1183323111: return 68719476806L;
		case 1302823715: return 68719476760L;
		case 1542263633: return 68719476821L;
		case 1690108619: return 68719476852L;
		case 1728122231: return 68719476838L;
		case 1850686288: return 68719476829L;
		case 1946980603: return 68719476738L;
		default:
			return -1L;
		}
	}

}
