import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Build step (run by exec-maven-plugin at generate-resources, with the JDK's single-file source
 * launcher): packs the plain-text sources in src/main/pack into the resource files the MIDlet
 * reads, in the layouts ResourceCache.parseResources, NavShortcutStore.loadDefaultEntries,
 * SettingsStore.parseTheme and Platform.readJadProperty parse.
 *
 *   java build/Packer.java SOURCE_DIR OUTPUT_DIR   writes OUTPUT_DIR/r.pk, 0.uct, 1.uct, data
 *
 * The art is missing: every image is a blank (transparent) PNG of a sensible size, but for the
 * page pointer (22, 23), a plain arrow.
 */
public final class Packer {
	/** Packed images "0".."92" (SettingsStore.getIcon, Geometry.loadImage): 16x16 unless listed. */
	private static final int IMAGE_COUNT = 93;
	/**
	 * Width and height of packed image i; only 29 to 32 differ from 16x16.
	 */
	private static int[] imageSize(int i) {
		switch (i) {
			case 29: return new int[] { 48, 48 };   // small logo (ProgressScreen, SidebarStore)
			case 30: return new int[] { 100, 100 }; // start-up logo on tall screens
			case 31: case 32: return new int[] { 14, 14 }; // start-up spinner cells
			default: return new int[] { 16, 16 };
		}
	}

	/**
	 * Takes SOURCE_DIR then OUTPUT_DIR. Each output file is overwritten whole.
	 */
	public static void main(String[] args) throws IOException {
		File src = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		write(new File(out, "r.pk"), pack(src));
		write(new File(out, "0.uct"), theme(new File(src, "theme0.txt")));
		write(new File(out, "1.uct"), theme(new File(src, "theme1.txt")));
		write(new File(out, "data"), data(new File(src, "data.txt")));
	}

	/** Header, then section 0 (strings), 1 (packed files) and 2 (default quick-access list). */
	private static byte[] pack(File src) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("WebClient resources");
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(3);
		out.writeUTF("en-us");

		byte[] table = strings(new File(src, "strings.properties"));
		// Every section is a type byte, an int byte length, then that many bytes.
		out.writeByte(0);
		out.writeInt(table.length);
		out.write(table);

		ByteArrayOutputStream files = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(files);
		// The count is written as a short. Each entry is its index as a UTF name, an int length,
		// then the PNG bytes.
		f.writeShort(IMAGE_COUNT);
		for (int i = 0; i < IMAGE_COUNT; i++) {
			int[] size = imageSize(i);
			// Both pointer states get the same arrow.
			byte[] png = i == 22 || i == 23 ? pointerPng() : blankPng(size[0], size[1]);
			f.writeUTF(String.valueOf(i));
			f.writeInt(png.length);
			f.write(png);
		}
		out.writeByte(1);
		out.writeInt(files.size());
		out.write(files.toByteArray());

		StringBuffer list = new StringBuffer();
		// Every quick-access entry carries this one blank 16x16 icon as lowercase hex, two
		// characters per byte.
		String icon = hex(blankPng(16, 16));
		for (String line : lines(new File(src, "quickaccess.txt"))) {
			// Limit -1 keeps trailing empty fields, so "a,b,c," is four parts with an empty flag.
			// A comma inside a title shifts the fields and fails the count.
			String[] p = line.split(",", -1);
			if (p.length != 4)
				throw new IOException("quickaccess.txt: want title,url,type,flag: " + line);
			// Entries join into one flat comma list of five fields each: title, url, icon hex,
			// type, flag.
			list.append(list.length() == 0 ? "" : ",").append(p[0]).append(',').append(p[1]).append(',')
					.append(icon).append(',').append(p[2]).append(',').append(p[3]);
		}
		out.writeByte(2);
		// The int holds the char count, and writeUTF then adds its own two-byte byte length.
		out.writeInt(list.length());
		out.writeUTF(list.toString());
		return bytes.toByteArray();
	}

	/**
	 * The string table as ResourceCache.readStringTable reads it: int count, then flag 0 and the
	 * whole text as one UTF block (flag 1 and UTF-16 chars when it is too long for one), then count
	 * shorts, the length of each string. Ids with no line get the empty string.
	 */
	private static byte[] strings(File file) throws IOException {
		Properties p = new Properties();
		try (FileReader r = new FileReader(file, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		int count = 0;
		// The count is the highest numeric key plus one, so gaps become empty strings and an empty
		// file gives 0. A key that is not a decimal integer throws NumberFormatException.
		for (String key : p.stringPropertyNames())
			count = Math.max(count, Integer.parseInt(key) + 1);
		StringBuilder text = new StringBuilder();
		short[] lengths = new short[count];
		for (int i = 0; i < count; i++) {
			String s = p.getProperty(String.valueOf(i), "");
			text.append(s);
			// Lengths count UTF-16 chars, so the reader slices the joined text by char offsets.
			lengths[i] = (short) s.length();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(count);
		// writeUTF takes at most 65535 encoded bytes. Longer text goes as an int char count
		// followed by two big-endian bytes per char.
		if (text.toString().getBytes(StandardCharsets.UTF_8).length < 0xffff) {
			out.writeByte(0);
			out.writeUTF(text.toString());
		} else {
			out.writeByte(1);
			out.writeInt(text.length());
			out.writeChars(text.toString());
		}
		for (short len : lengths)
			out.writeShort(len);
		return bytes.toByteArray();
	}

	/**
	 * A theme as SettingsStore.parseTheme reads it: int 64700, int 1, int 1, UTF name, UTF author,
	 * UTF parameters, short-prefixed preview image, then zlib-compressed: short 425 + the colour
	 * ints, byte n and n images, each a presence byte and, when present, a short-prefixed PNG.
	 */
	private static byte[] theme(File file) throws IOException {
		String name = null, author = null, params = null;
		int[] preview = null, imageSize = null;
		int imageFrom = 0, imageTo = -1;
		// Each of the 425 slots must be set exactly once: a second setting fails here, and an
		// unset slot fails when written.
		Integer[] colours = new Integer[425];
		for (String line : lines(file)) {
			// A line without '=' throws ArrayIndexOutOfBoundsException. Limit 2 keeps any further
			// '=' in the value.
			String[] kv = line.split("=", 2);
			String key = kv[0].trim(), value = kv[1].trim();
			if (key.equals("name")) name = value;
			else if (key.equals("author")) author = value;
			else if (key.equals("params")) params = value;
			else if (key.equals("preview")) preview = size(value);
			else if (key.equals("images")) {
				// The value is "FROM-TO WxH". For example, "3-7 20x20" leaves slots 0 to 2 absent
				// and fills 3 to 7 with blank 20x20 images.
				String[] v = value.split("\\s+");
				int[] range = range(v[0]);
				imageFrom = range[0];
				imageTo = range[1];
				imageSize = size(v[1]);
			} else {
				// Any other key is a slot or an "A-B" range. Only the first token of the value
				// counts, either "RRGGBB" or "RRGGBB>RRGGBB", and middle stops are ignored.
				int[] range = range(key);
				String[] c = value.split("\\s+")[0].split(">");
				int from = Integer.parseInt(c[0], 16), to = Integer.parseInt(c[c.length - 1], 16);
				for (int i = range[0]; i <= range[1]; i++) {
					if (colours[i] != null)
						throw new IOException(file + ": index " + i + " set twice");
					// t runs from 0 to 256 across the range. For key 10-14, slot 12 gets t =
					// 2*256/4 = 128, halfway. A single slot gets the start colour.
					colours[i] = blend(from, to, range[1] == range[0] ? 0 : (i - range[0]) * 256 / (range[1] - range[0]));
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(64700);
		out.writeInt(1);
		out.writeInt(1);
		// name, author, params and preview must all be present, or writing them throws
		// NullPointerException.
		out.writeUTF(name);
		out.writeUTF(author);
		out.writeUTF(params);
		byte[] png = blankPng(preview[0], preview[1]);
		out.writeShort(png.length);
		out.write(png);
		// The rest is read through LimitedInputStream, so it goes in as one zlib stream.
		java.util.zip.DeflaterOutputStream body = new java.util.zip.DeflaterOutputStream(bytes);
		out = new DataOutputStream(body);
		out.writeShort(colours.length);
		for (int i = 0; i < colours.length; i++) {
			if (colours[i] == null)
				throw new IOException(file + ": index " + i + " has no colour");
			out.writeInt(colours[i]);
		}
		// One byte holds imageTo + 1. With no "images" line, imageTo stays -1 and no images are
		// written.
		out.writeByte(imageTo + 1);
		for (int i = 0; i <= imageTo; i++) {
			if (i < imageFrom) {
				out.writeByte(0);
			} else {
				png = blankPng(imageSize[0], imageSize[1]);
				out.writeByte(1);
				out.writeShort(png.length);
				out.write(png);
			}
		}
		// finish writes the remaining compressed data and the zlib trailer without closing the
		// buffer; without it the stream is cut short.
		out.flush();
		body.finish();
		return bytes.toByteArray();
	}

	/** "key: value" lines with CRLF ends, the way Platform.readJadProperty splits them. */
	private static byte[] data(File file) throws IOException {
		StringBuffer text = new StringBuffer();
		for (String line : lines(file))
			text.append(line).append("\r\n");
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Drops blank lines and lines whose first character is '#'; an indented '#' line is kept.
	 */
	private static List<String> lines(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			if (line.trim().length() != 0 && !line.startsWith("#"))
				lines.add(line);
		return lines;
	}

	/**
	 * "5" gives {5, 5} and "3-7" gives {3, 7}.
	 */
	private static int[] range(String s) {
		String[] p = s.split("-");
		return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[p.length - 1]) };
	}

	/**
	 * Expects "WxH" with a lowercase x, e.g. "16x16".
	 */
	private static int[] size(String s) {
		String[] p = s.split("x");
		return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
	}

	/**
	 * Blends the three low bytes one at a time and leaves the top byte 0. For 0x000000 to 0xFF0000
	 * at t 128, red = 255*128/256 = 127.
	 */
	private static int blend(int a, int b, int t) {
		int c = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int x = a >> shift & 0xff, y = b >> shift & 0xff;
			c |= (x + (y - x) * t / 256) << shift;
		}
		return c;
	}

	private static byte[] blankPng(int w, int h) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new TYPE_INT_ARGB image has all pixels zero, which is fully transparent.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", png);
		return png.toByteArray();
	}

	/**
	 * The page pointer of pointer mode (ItemInfo.paintOverlay draws image cursorState - 78: 22 free,
	 * 23 over an item, top-left at the pointer): a plain arrow, so the arrows' pointer can be seen.
	 */
	private static byte[] pointerPng() throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = image.createGraphics();
		// The tip sits at (0,0), so the image's top-left corner is the pointer position.
		int[] xs = { 0, 0, 4, 7, 9, 7, 11 }, ys = { 0, 14, 10, 15, 14, 9, 9 };
		g.setColor(java.awt.Color.WHITE);
		// Fill comes before outline so the black edge stays on top.
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(java.awt.Color.BLACK);
		g.drawPolygon(xs, ys, xs.length);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String hex(byte[] data) {
		StringBuffer s = new StringBuffer();
		for (byte b : data)
			s.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
		return s.toString();
	}

	private static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
