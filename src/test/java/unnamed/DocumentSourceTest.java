/*
 * Checks that a Resource tree survives DocumentSource's writing and reading. writeEntry writes a
 * tree to a stream, and readEntry fills a template of the same shape, whose children childAt then
 * reads by position. The second test stores written bytes, passed through Geometry.encodePayload,
 * under a key in a table and looks them up with fetchAll and findEntry.
 */
package unnamed;

import static org.junit.Assert.*;
import static standin.ServerStandIn.message;
import static standin.ServerStandIn.node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** A node tree written with DocumentSource.writeEntry and read back into a template. */
public class DocumentSourceTest
{
	@Test
	public void treeIsWrittenAndReadBack() throws Exception
	{
		Resource second = node(3, 3, 14, new Object[] { node(1, 2, 12, "b"), node(2, 1, 1, new Integer(-5)) });
		Resource first = node(3, 3, 14, new Object[] { node(1, 2, 12, "a"), node(2, 1, 1, new Integer(300)) });
		// Linking a second item through next makes a repeated group; the template describes that
		// group once, and the reading still rebuilds the chain.
		first.next = second;
		// The null in the last slot leaves template field 5 with nothing written for it.
		Resource tree = message(new Object[] { node(1, 2, 1, new Integer(7)), node(2, 1, 12, "h\u00e9llo"), first,
				node(4, 1, 13, new byte[] { 1, 2, 3 }), null });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DocumentSource.writeEntry(new DataOutputStream(bytes), tree);

		Resource template = message(new Object[] { node(1, 2, 1, null), node(2, 1, 12, null),
				node(3, 3, 14, new Object[] { node(1, 2, 12, null), node(2, 1, 1, null) }), node(4, 1, 13, null),
				node(5, 1, 12, null) });
		DocumentSource.readEntry(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), template);

		assertEquals(new Integer(7), DocumentSource.childAt(template, 0).value);
		assertEquals("h\u00e9llo", DocumentSource.childAt(template, 1).value);
		Resource item = DocumentSource.childAt(template, 2);
		// A nested group reads back with valueType 0, its fields as its own children.
		assertEquals(0, item.valueType);
		assertEquals("a", DocumentSource.childAt(item, 0).value);
		assertEquals(new Integer(300), DocumentSource.childAt(item, 1).value);
		assertEquals("b", DocumentSource.childAt(item.next, 0).value);
		assertEquals(new Integer(-5), DocumentSource.childAt(item.next, 1).value);
		assertNull(item.next.next);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) DocumentSource.childAt(template, 3).value);
		// A template field with nothing written keeps valueType -1 and a null value.
		assertEquals(-1, DocumentSource.childAt(template, 4).valueType);
		assertNull(DocumentSource.childAt(template, 4).value);
	}

	@Test
	public void storedEntryIsFound() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DocumentSource.writeEntry(new DataOutputStream(bytes), message(new Object[] { node(1, 2, 12, "value") }));
		Resource entry = new Resource();
		// The entry holds the encoded bytes as valueType 0, flagged compressed; fetchAll reads
		// them into a copy shaped by the template it is given.
		entry.value = Geometry.encodePayload(bytes.toByteArray());
		entry.valueType = 0;
		entry.compressed = true;
		Hashtable table = new Hashtable();
		table.put("key", entry);

		Vector found = DocumentSource.fetchAll(table, "key", message(new Object[] { node(1, 2, 12, null) }));
		assertEquals(1, found.size());
		assertEquals("value", DocumentSource.childAt((Resource) found.elementAt(0), 0).value);
		// With no entry under the key, findEntry returns null.
		assertNull(DocumentSource.findEntry(table, "other", message(new Object[] { node(1, 2, 12, null) })));
	}
}
