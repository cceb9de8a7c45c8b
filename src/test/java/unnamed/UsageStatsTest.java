package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

/** The usage counters, counted and kept in the preferences (written and read back by ranges). */
public class UsageStatsTest
{
	@Test
	public void countsAreCountedAndKept() throws Exception
	{
		UsageStats.register("a.example", 0);
		UsageStats.register("a.example", 0);
		UsageStats.register("nav", 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		UsageStats.writeRange(out, 0, 1);
		UsageStats.writeRange(out, 2, 3);
		UsageStats.writeRange(out, 4, 4);
		((Hashtable) UsageStats.rootTables[0]).clear();
		((Hashtable) UsageStats.rootTables[1]).clear();

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		UsageStats.readRange(in, 0, 1);
		UsageStats.readRange(in, 2, 3);
		UsageStats.readRange(in, 4, 4);
		assertEquals(2, ((int[]) ((Hashtable) UsageStats.rootTables[0]).get("a.example"))[0]);
		assertEquals(1, ((int[]) ((Hashtable) UsageStats.rootTables[1]).get("nav"))[0]);
		assertEquals(-1, in.read());
	}
}
