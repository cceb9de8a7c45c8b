package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ServerStandIn;

/**
 * The servers' stand-in (stubs/standin) answers requests framed as the client frames them, reached
 * as the HTTP proxy the start command sets, with TLV trees in the client's codec.
 */
public class ServerStandInTest
{
	private static ServerStandIn standIn;

	@BeforeClass
	public static void start() throws IOException
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("localfoxy_list", "localhost,127.0.0.1");
		standIn = new ServerStandIn(params, 7200);
		standIn.start(0);
	}

	@AfterClass
	public static void stop()
	{
		standIn.stop();
	}

	/** SidebarStore.buildRequestBytes' framing: 5B 00 0B C6, 12 zero bytes, encodePayload(tree). */
	private static byte[] updateRequest(String heldKey, String heldVersion) throws IOException
	{
		Resource root = ServerStandIn.updateRequestTemplate();
		Object[] top = (Object[]) root.value;
		Object[] app = (Object[]) ((Resource) top[0]).value;
		for ( int i = 0; i < app.length; i++ )
			((Resource) app[i]).value = "v" + i;
		top[1] = null;
		top[2] = null;
		((Resource) top[4]).value = new Integer(0);
		top[5] = null;
		((Resource) top[7]).value = new Integer(1);
		top[8] = null;
		if ( heldKey == null )
			top[3] = null;
		else
		{
			Object[] pair = (Object[]) ((Resource) top[3]).value;
			((Resource) pair[0]).value = heldKey;
			((Resource) pair[1]).value = heldVersion;
		}
		byte[] header = { 91, 0, 11, -58, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		return Geometry.join(header, Geometry.encodePayload(ServerStandIn.write(root)));
	}

	private static HttpURLConnection post(String url, String type, byte[] body) throws IOException
	{
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", standIn.port()));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws IOException
	{
		InputStream in = c.getInputStream();
		byte[] b = Geometry.readAll(in, -1, 512);
		in.close();
		return b;
	}

	private static Resource updateReplyTemplate()
	{
		return ServerStandIn.message(new Object[] { ServerStandIn.node(1, 2, 1, null), ServerStandIn.node(2, 1, 1, null),
				ServerStandIn.node(3, 1, 12, null),
				ServerStandIn.node(4, 3, 14, new Object[] { ServerStandIn.node(1, 2, 12, null), ServerStandIn.node(2, 1, 12, null),
						ServerStandIn.node(3, 1, 1, null), ServerStandIn.node(4, 1, 13, null), ServerStandIn.node(5, 1, 1, null) }) });
	}

	private static Resource readUpdateReply(byte[] reply) throws IOException
	{
		assertEquals(0x8D, reply[0] & 0xFF);
		assertEquals(0, reply[2]);
		byte[] tlv = new byte[reply.length - 16];
		System.arraycopy(reply, 16, tlv, 0, tlv.length);
		Resource root = updateReplyTemplate();
		ServerStandIn.read(tlv, root);
		return root;
	}

	@Test
	public void updateRequestGetsTheStartParametersThenNothingNew() throws IOException
	{
		HttpURLConnection c = post("http://us.vendor-web.example/usquery.php", "application/x-www-form-urlencoded",
				updateRequest(null, null));
		assertEquals(200, c.getResponseCode());
		assertEquals("application/octet-stream", c.getHeaderField("Content-Type"));
		Resource root = readUpdateReply(body(c));
		assertEquals(new Integer(0), DocumentSource.childAt(root, 0).value);
		assertEquals(new Integer(7200), DocumentSource.childAt(root, 1).value);
		Resource entry = DocumentSource.childAt(root, 3);
		assertEquals("sl_uc_param", DocumentSource.childAt(entry, 0).value);
		String version = (String) DocumentSource.childAt(entry, 1).value;

		// The entry's data is what SidebarStore.applyUcParams reads, inflated as readNodeBytes does.
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream((byte[]) DocumentSource.childAt(entry, 3).value));
		in.limit = Integer.MAX_VALUE;
		Resource params = ServerStandIn.message(new Object[] { ServerStandIn.node(1, 3, 14, new Object[] {
				ServerStandIn.node(1, 1, 12, null), ServerStandIn.node(2, 2, 12, null), ServerStandIn.node(3, 2, 12, null) }) });
		ServerStandIn.read(Geometry.readAll(in, -1, 512), params);
		Resource param = DocumentSource.childAt(params, 0);
		assertEquals("localfoxy_list", DocumentSource.childAt(param, 1).value);
		assertEquals("localhost,127.0.0.1", DocumentSource.childAt(param, 2).value);

		// Asked again with that version held: nothing new for it (the side bar and the search engine,
		// not held, come again).
		c = post("http://us.vendor-web.example/usquery.php", "application/x-www-form-urlencoded",
				updateRequest("sl_uc_param", version));
		root = readUpdateReply(body(c));
		assertEquals(new Integer(0), DocumentSource.childAt(root, 0).value);
		assertEquals("sl_side_bar", DocumentSource.childAt(DocumentSource.childAt(root, 3), 0).value);
		assertEquals("sl_start_search", DocumentSource.childAt(DocumentSource.childAt(root, 3).next, 0).value);
		assertTrue(standIn.seen().contains("update"));
	}

	@Test
	public void offlineRequestIsAcknowledgedWithTheEmptyList() throws IOException
	{
		Resource client = ServerStandIn.node(1, 2, 14, new Object[] { ServerStandIn.node(1, 2, 12, "id"),
				ServerStandIn.node(2, 2, 12, "dev"), ServerStandIn.node(3, 2, 12, "p"), ServerStandIn.node(4, 2, 12, "v"),
				ServerStandIn.node(5, 2, 12, "12090617") });
		Resource op = ServerStandIn.node(15, 3, 14, new Object[] { ServerStandIn.node(1, 2, 1, new Integer(4)),
				ServerStandIn.node(5, 1, 14, new Object[] { ServerStandIn.node(1, 2, 12, "17"), ServerStandIn.node(2, 1, 12, "t") }) });
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(new byte[] { 'U', 'C', 'L', 'X', 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		request.write(Geometry.encodePayload(ServerStandIn.write(ServerStandIn.message(new Object[] { client, op }))));

		HttpURLConnection c = post("http://lx.vendor-web.example/uclx", "application/octet-stream", request.toByteArray());
		assertEquals(200, c.getResponseCode());
		assertEquals("application/octet-stream", c.getHeaderField("Content-Type"));
		byte[] reply = body(c);
		assertEquals("UCLX", new String(reply, 0, 4, "ISO-8859-1"));
		assertTrue(reply[4] != 1 && reply[4] != 2);
		assertEquals(1, reply[5]);
		byte[] tlv = new byte[reply.length - 16];
		System.arraycopy(reply, 16, tlv, 0, tlv.length);
		Resource item = ServerStandIn.node(1, 3, 14, new Object[] { ServerStandIn.node(1, 2, 12, null) });
		Resource list = ServerStandIn.node(1, 1, 14, new Object[] { item, ServerStandIn.node(2, 1, 12, null) });
		Resource result = ServerStandIn.node(15, 3, 14, new Object[] { ServerStandIn.node(1, 2, 1, null),
				ServerStandIn.node(2, 2, 1, null), ServerStandIn.node(3, 2, 12, null), ServerStandIn.node(4, 1, 13, null),
				ServerStandIn.node(5, 1, 1, null) });
		Resource root = ServerStandIn.message(new Object[] { list, result });
		ServerStandIn.read(tlv, root);
		assertNull(DocumentSource.childAt(DocumentSource.childAt(root, 0), 0).value);
		Resource ack = DocumentSource.childAt(root, 1);
		assertEquals(new Integer(0), DocumentSource.childAt(ack, 1).value);
		assertEquals("17", DocumentSource.childAt(ack, 2).value);
		assertNull(ack.next);
	}

	@Test
	public void otherHostsGetAnErrorStatus() throws IOException
	{
		HttpURLConnection c = post("http://www.example/page", "application/x-www-form-urlencoded", new byte[0]);
		assertEquals(502, c.getResponseCode());
	}
}
