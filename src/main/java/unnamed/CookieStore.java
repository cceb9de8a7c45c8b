package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The cookie jar of pages fetched directly: cookies set by responses (Set-Cookie) and sent back
 * with later requests to the same host and path. Cookies with an expiry date are kept in the
 * record store "CK" (SettingsStore.saveServerInfo/loadServerInfo); the others live until exit.
 * Each cookie is a String[] {name, value, domain, path} with its expiry (ms, 0 for the session)
 * at the same index of expires.
 */
public final class CookieStore {
	/**
	 * Created and loaded only inside init, which is synchronized, so "CK" is read at most once.
	 */
	private static CookieStore instance;
	private Vector cookies = new Vector();
	private Vector expires = new Vector();

	/** The store, read from "CK" on first use. */
	public static synchronized CookieStore init() {
		if (instance == null) {
			instance = new CookieStore();
			instance.load();
		}
		return instance;
	}

	/** The Cookie header value for url: "name=value; ..." of the cookies that match, or "". */
	public final synchronized String cookieFor(String url) {
		StringBuffer sb = new StringBuffer();
		if (Geometry.isEmpty(url)) {
			return "";
		}
		Geometry address = new Geometry(url);
		long now = System.currentTimeMillis();
		// Walks backwards so that removing an expired cookie does not skip the next one; cookies
		// and expires must always be removed together to stay index-aligned.
		for (int i = cookies.size() - 1; i >= 0; i--) {
			String[] cookie = (String[]) cookies.elementAt(i);
			long expiry = ((Long) expires.elementAt(i)).longValue();
			// An expiry of 0 marks a session cookie, which this check never drops.
			if (expiry != 0 && expiry <= now) {
				cookies.removeElementAt(i);
				expires.removeElementAt(i);
			} else if ((Geometry.hostOf(url).equals(cookie[2]) || Geometry.endsWith(Geometry.hostOf(url), "." + cookie[2]))
					&& address.path.startsWith(cookie[3])) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(cookie[0]).append('=').append(cookie[1]);
			}
		}
		return sb.toString();
	}

	/**
	 * Takes one Set-Cookie header of the response to url. Domain defaults to the host, path to the
	 * directory of the url; Max-Age or Expires in the past removes the cookie.
	 */
	public final synchronized void addCookie(String url, String header) {
		String[] parts = Geometry.split(header, ";");
		int eq;
		// A first part with no '=' or with an empty name (eq 0) drops the whole header.
		if (parts == null || (eq = parts[0].indexOf('=')) <= 0) {
			return;
		}
		Geometry address = new Geometry(url);
		String name = parts[0].substring(0, eq).trim();
		String value = parts[0].substring(eq + 1).trim();
		String domain = Geometry.hostOf(url);
		// The default path is the url's directory: "/a/b/page.html" gives "/a/b/".
		String path = address.path.substring(0, address.path.lastIndexOf('/') + 1);
		long expiry = 0;
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			int at = part.indexOf('=');
			String key = (at < 0 ? part : part.substring(0, at)).trim().toLowerCase();
			String arg = at < 0 ? "" : part.substring(at + 1).trim();
			if ("domain".equals(key) && arg.length() > 0) {
				String d = (arg.charAt(0) == '.' ? arg.substring(1) : arg).toLowerCase();
				String host = Geometry.hostOf(url).toLowerCase();
				// A Domain attribute that does not cover the request host drops the cookie rather
				// than falling back to the host.
				if (!host.equals(d) && !Geometry.endsWith(host, "." + d)) {
					return;
				}
				domain = d;
			} else if ("path".equals(key) && arg.length() > 0) {
				path = arg;
			} else if ("max-age".equals(key)) {
				// Max-Age "60" gives now + 60000 ms; it overrides an Expires in either order.
				expiry = System.currentTimeMillis() + Geometry.parseInt(arg) * 1000L;
				if (Geometry.parseInt(arg) <= 0) {
					// Max-Age 0 or less is marked -1, which deletes the cookie below and stores
					// nothing.
					expiry = -1;
				}
			} else if ("expires".equals(key) && expiry == 0) {
				// Applied only while no Max-Age has been seen; a date that does not read leaves a
				// session cookie.
				expiry = parseDate(arg);
			}
		}
		// A cookie with the same name, domain and path is replaced. The old one is also removed
		// when the new one is already expired, which is how a server deletes a cookie.
		for (int i = cookies.size() - 1; i >= 0; i--) {
			String[] cookie = (String[]) cookies.elementAt(i);
			if (cookie[0].equals(name) && cookie[2].equals(domain) && cookie[3].equals(path)) {
				cookies.removeElementAt(i);
				expires.removeElementAt(i);
			}
		}
		if (expiry >= 0 && (expiry == 0 || expiry > System.currentTimeMillis())) {
			cookies.addElement(new String[] { name, value, domain, path });
			expires.addElement(new Long(expiry));
		}
	}

	public final synchronized void clear() {
		cookies.removeAllElements();
		expires.removeAllElements();
		// Also empties "CK", so cleared cookies do not come back on the next start.
		SettingsStore.saveServerInfo(new byte[0]);
	}

	/** Writes the cookies that have an expiry date, and are not yet expired, to "CK". */
	public final synchronized void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			long now = System.currentTimeMillis();
			Vector kept = new Vector();
			for (int i = 0; i < cookies.size(); i++) {
				// Session cookies (0) and expired ones are left out.
				if (((Long) expires.elementAt(i)).longValue() > now) {
					kept.addElement(new Integer(i));
				}
			}
			out.writeShort(kept.size());
			for (int k = 0; k < kept.size(); k++) {
				int i = ((Integer) kept.elementAt(k)).intValue();
				String[] cookie = (String[]) cookies.elementAt(i);
				for (int j = 0; j < 4; j++) {
					out.writeUTF(cookie[j]);
				}
				out.writeLong(((Long) expires.elementAt(i)).longValue());
			}
			out.flush();
			SettingsStore.saveServerInfo(bytes.toByteArray());
		} catch (Exception e) {
		} finally {
			Geometry.closeQuietly(out);
		}
	}

	private void load() {
		byte[] data = SettingsStore.loadServerInfo();
		// Fewer than 2 bytes cannot hold the count; clear writes an empty record.
		if (data == null || data.length < 2) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			for (int n = in.readShort(); n > 0; n--) {
				String[] cookie = new String[4];
				for (int j = 0; j < 4; j++) {
					cookie[j] = in.readUTF();
				}
				cookies.addElement(cookie);
				expires.addElement(new Long(in.readLong()));
			}
		} catch (Exception e) {
		} finally {
			Geometry.closeQuietly(in);
		}
	}

	/**
	 * An HTTP date ("Wed, 09 Jun 2021 10:18:14 GMT", also with dashes) in ms; 0 (a session
	 * cookie) when it does not read.
	 */
	private static long parseDate(String text) {
		String[] months = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
		try {
			// Drops the weekday and turns dashes into spaces, so "09-Jun-2021 10:18:14" splits
			// like "09 Jun 2021 10:18:14": f is day, month, year, time.
			String s = text.substring(text.indexOf(',') + 1).trim().replace('-', ' ');
			String[] f = Geometry.split(s, " ");
			String[] time = Geometry.split(f[3], ":");
			int month = -1;
			for (int i = 0; i < 12; i++) {
				if (f[1].toLowerCase().startsWith(months[i])) {
					month = i;
				}
			}
			int year = Integer.parseInt(f[2]);
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// Two-digit years: 21 becomes 2021, 95 becomes 1995.
			c.set(Calendar.YEAR, year < 100 ? year + (year < 70 ? 2000 : 1900) : year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(f[0]));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			c.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			c.set(Calendar.SECOND, Integer.parseInt(time[2]));
			c.set(Calendar.MILLISECOND, 0);
			// A month name that is not recognised yields 0, a session cookie.
			return month < 0 ? 0 : c.getTime().getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
