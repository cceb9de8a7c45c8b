package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ServerStandIn;

/** The client's update request goes to the stand-in; the client takes the reply and stores the next check. */
public class UpdateServiceTest
{
	private static ServerStandIn standIn;

	@BeforeClass
	public static void start() throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("localfoxy_list", "localhost,127.0.0.1");
		standIn = Emulator.proxyStandIn(params, 7200);
		Emulator.startBrowser();
	}

	@AfterClass
	public static void stop()
	{
		Emulator.stopStandIn(standIn);
	}

	@Test
	public void updateReplyIsTakenAndTheNextCheckStored() throws Exception
	{
		SidebarStore store = GameCanvas.getInstance().getSettings();
		Resource us = (Resource) store.entries.get("default_us");
		// As the update screen asks (WorkerThread 26), with the interval and the parameters of an
		// earlier reply set aside.
		store.setDefaultInterval(86400);
		SidebarStore.localFoxyDomains = new String[0];
		store.expireDefault();
		long before = System.currentTimeMillis();

		assertTrue(store.requestUpdate(true, false));
		for ( int i = 0; i < 100 && !(us.ttl == 7200 && SidebarStore.isLocalFoxy("http://127.0.0.1/")); i++ )
			Thread.sleep(100);

		assertTrue(standIn.seen().contains("update"));
		// The time of this check, from which the next is counted, and the interval the reply gave.
		assertTrue(((Long) us.record[1]).longValue() >= before);
		assertEquals(7200, us.ttl);
		// The parameters the stand-in was started with.
		assertTrue(SidebarStore.isLocalFoxy("http://127.0.0.1/page.html"));
	}

	/**
	 * The reply's side bar gives the start page its tabs (navigation, downloads, favourites) and the
	 * tab strip the height of their icons.
	 */
	@Test
	public void startPageTabsComeFromTheSideBar() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		if ( ((Object[]) canvas.entryList.elementAt(0)).length != 5 )
		{
			// Another test class started the browser without the stand-in: start-up's update again.
			canvas.entryList.removeAllElements();
			SidebarStore store = canvas.getSettings();
			store.expireDefault();
			assertTrue(store.requestUpdate(true, true));
		}
		for ( int i = 0; i < 100 && !(canvas.entryList.size() == 3 && canvas.currentPage().contentHeight > 0); i++ )
			Thread.sleep(100);

		assertEquals(3, canvas.entryList.size());
		assertEquals("ext:lp:lp_navi", ((Object[]) canvas.entryList.elementAt(0))[0]);
		assertEquals("ext:lp:lp_dw_manager", ((Object[]) canvas.entryList.elementAt(1))[0]);
		assertEquals("ext:lp:lp_favor", ((Object[]) canvas.entryList.elementAt(2))[0]);
		// The strip is the icons' height (16) and a margin of 8.
		assertEquals(24, canvas.currentPage().contentHeight);
	}
}
