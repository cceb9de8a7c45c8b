package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas
implements CommandListener, Listener {

	// 当前页面序号
	public int pageIndex = -1;
	
	// 当前定位
	public byte mode = 0;
	
	// 别名 webClient
	public WebClient webClient = null;
	
	// 显示器
	public Display display = null;
	
	// 当前索引
	public byte activeIndex = -1;
	
	// 数据列表
	public Vector items = new Vector(4);
	
	public static byte modeFlag = -1;
	
	// 当前页面索引
	private int counter = 0;
	
	// 索引
	public byte idx;
	
	public static byte displayKind = 0;
	
	/**
	 * 0xFFFFFF.
	 */
	public static int backgroundColor = 16777215;
	// 命令菜单
	public MenuList commandMenu = null;
	// 底部菜单
	private MenuList bottomMenu = null;
	// 输入法列表
	public Vector inputMethods = null;
	// 当前页面
	public static ItemInfo currentPage = null;
	// 上次清理时间
	private static long lastRefreshTime = 0L;
	// 上次清理是否失败
	private static boolean initialized = false;
	// 图标
	public Image[] icons = new Image[25];
	// 状态
	public int state = 0;
	// 当前页面索引
	public int currentPageIndex = 0;
	// 最后绘制
	public static long lastPaintTime = 0L;
	// 最后回收
	public static long lastGcTime;
	public Command3 backCommand = new Command3(ResourceCache.getString(321), (short) -89);
	public Command3 cmdForward = new Command3(ResourceCache.getString(321), (short) -89);
	public Command3 backLink = new Command3(ResourceCache.getString(322), (short) -88);
	public Command3 defaultSlot;
	public Command3 deleteItem;
	private Command3 leftSoftKey;
	public Command3 backItem;
	public Command3 backKey;
	public Command3 addCommand;
	public Command3 cmdMenu;
	public Command3 cmdExit;
	
	private static byte popupState = 0;
	
	// 默认语言
	public static String defaultLocale = "en-us";
	
	// 历史记录最大条数
	private static byte maxHistorySize = 20;
	
	// 配置
	public Menu config;
	
	private final void sendSms(String dest, String bdy, String data) {
		try {
			CardList פה = currentPage();
			ItemInfo item;
			(item = ItemInfo.create()).setMode(1);
			item.setAddress("ext:sms");
			item.beginForm();
			item.openGroup();
			item.setTitle(ResourceCache.getString(64));
			// Every input, hidden field and submit below must use this form handle to belong to
			// this form.
			final int edtNok = item.addForm(Geometry.encodeLabel("ext:sms"), 0, 0, null, null);
			item.addText(ResourceCache.getString(60));
			item.newLine();
			item.addInput(edtNok, "ext:num", null, dest, null, GameCanvas.modeFlag, 1, 25, -1, 1, 4, false);
			item.addText(ResourceCache.getString(61));
			item.newLine();
			item.addInput(edtNok, "txt", null, bdy, null, GameCanvas.modeFlag, 4, 1024, -1, 2, 1, false);
			// The hidden url field is added only when data has text.
			if (Geometry.hasText(data)) {
				item.addHidden(Geometry.encodeLabel("url"), null, Geometry.encodeLabel(data), edtNok);
			}
			item.addSubmit(edtNok, "send", ResourceCache.getString(62), GameCanvas.modeFlag);
			item.newLine();
			item.addText(ResourceCache.getString(65));
			item.newLine();
			item.addText(ResourceCache.getString(126));
			item.endGroup();
			item.endForm();
			פה.addCard(item);
			setSoftKeys(backCommand, deleteItem);
			flushRedraw(2359418);
		}
		catch (Exception ignore) {
		}
	}
	
	private final void buildSettingsMenu(ItemInfo pCtnr) {
		try {
			pCtnr.beginMenu();
			// offset is the text line height plus 4 and serves as the height of each field. The
			// multi-line note field uses three times that height.
			int offset = Geometry.readLength(pCtnr.textStyle) + 4;
			final int w21 = pCtnr.width - 6;
			pCtnr.beginForm();
			pCtnr.setTitle(ResourceCache.getString(217));
			getSettings();
			FormGroup.begin(pCtnr, ResourceCache.getString(285), 1);
			pCtnr.beginLink("ext:manager_theme", null);
			pCtnr.addText(ResourceCache.getString(431));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(309));
			pCtnr.newLine();
			// The same encoded label is passed as both of the first two arguments. Option values
			// are the index as a decimal string, and an option is preselected when it equals the
			// stored setting.
			final byte[] nmAmount = Geometry.encodeLabel("33");
			pCtnr.addSelect(0, nmAmount, nmAmount, w21, offset, false, false, false);
			final String[] enum7 = { ResourceCache.getString(310), ResourceCache.getString(311) };
			for (int i = 0; i < enum7.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(enum7[i]), String.valueOf(i).getBytes(), null, SettingsStore.zoomMode == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(198));
			pCtnr.newLine();
			final byte[] menuBlink = Geometry.encodeLabel("1");
			pCtnr.addSelect(0, menuBlink, menuBlink, w21, offset, false, false, false);
			final String[] diff = { ResourceCache.getString(199), ResourceCache.getString(200), ResourceCache.getString(201) };
			for (int i = 0; i < diff.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(diff[i]), String.valueOf(i).getBytes(), null, SettingsStore.popupMenuMode == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(389));
			pCtnr.newLine();
			final byte[] packages3 = Geometry.encodeLabel("36");
			pCtnr.addSelect(0, packages3, packages3, w21, offset, false, false, false);
			final String[] packages4 = { ResourceCache.getString(390), ResourceCache.getString(391), ResourceCache.getString(392), ResourceCache.getString(393), ResourceCache.getString(394) };
			for (int i = 0; i < packages4.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(packages4[i]), String.valueOf(i).getBytes(), null, SettingsStore.displayMode == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(211));
			pCtnr.newLine();
			final byte[] imageQuality = Geometry.encodeLabel("2");
			pCtnr.addSelect(0, imageQuality, imageQuality, w21, offset, false, false, false);
			final String[] imageQuality2 = { ResourceCache.getString(220), "8K", "15K", "25K", "50K", "100K", "200K" };
			for (int i = 0; i < imageQuality2.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(imageQuality2[i]), String.valueOf(i).getBytes(), null, SettingsStore.imageQuality == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(202));
			pCtnr.newLine();
			final byte[] vibration = Geometry.encodeLabel("3");
			pCtnr.addSelect(0, vibration, vibration, w21, offset, false, false, false);
			final String[] vibration2 = { ResourceCache.getString(203), ResourceCache.getString(204), ResourceCache.getString(205), ResourceCache.getString(206), ResourceCache.getString(207) };
			for (int i = 0; i < vibration2.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(vibration2[i]), String.valueOf(i).getBytes(), null, SettingsStore.vibration == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			final byte[] np = Geometry.encodeLabel("6");
			pCtnr.addCheckbox(0, np, np, np, 18, 18, SettingsStore.titleInToolbar, false, false, false);
			pCtnr.addText(ResourceCache.getString(216));
			pCtnr.newLine();
			final byte[] fitScreenOption = Geometry.encodeLabel("7");
			pCtnr.addCheckbox(0, fitScreenOption, fitScreenOption, fitScreenOption, 18, 18, SettingsStore.fitScreen == 1, false, false, false);
			pCtnr.addText(ResourceCache.getString(227));
			pCtnr.newLine();
			if (NavShortcutStore.getInstance().isWideLayout()) {
				pCtnr.addText(ResourceCache.getString(243));
				pCtnr.newLine();
				final byte[] shortcutTips = Geometry.encodeLabel("10");
				pCtnr.addSelect(0, shortcutTips, shortcutTips, w21, offset, false, false, false);
				final String[] shortcutTips2 = { ResourceCache.getString(244), ResourceCache.getString(245) };
				// These option values are 1 and 2, not 0 and 1, to match how shortcutBarTips is
				// stored.
				for (int i = 0; i <= 1; ++i) {
					pCtnr.addOption(0, Geometry.encodeLabel(shortcutTips2[i]), String.valueOf(i + 1).getBytes(), null, SettingsStore.shortcutBarTips == i + 1);
				}
				pCtnr.endSelect(0);
				pCtnr.newLine();
			}
			pCtnr.addText(ResourceCache.getString(434));
			pCtnr.newLine();
			final byte[] shootSpr = Geometry.encodeLabel("34");
			pCtnr.addSelect(0, shootSpr, shootSpr, w21, offset, false, false, false);
			final String[] temp = { ResourceCache.getString(436), ResourceCache.getString(435) };
			for (int i = 0; i < temp.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(temp[i]), String.valueOf(i).getBytes(), null, InputSettings.getSyncMode() == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			if (Platform.isTouchDevice()) {
				pCtnr.addText(ResourceCache.getString(476));
				pCtnr.newLine();
				byte[] wordPn = Geometry.encodeLabel("37");
				pCtnr.addSelect(0, wordPn, wordPn, w21, offset, false, false, false);
				String[] wordPns = { ResourceCache.getString(477), ResourceCache.getString(478), ResourceCache.getString(479) };
				for (int i = 0; i < wordPns.length; ++i) {
					pCtnr.addOption(0, Geometry.encodeLabel(wordPns[i]), String.valueOf(i).getBytes(), null, InputSettings.penMode == i);
				}
				pCtnr.endSelect(0);
				pCtnr.newLine();
			}
			pCtnr.endGroup();
			getSettings();
			FormGroup.begin(pCtnr, ResourceCache.getString(286), 1);
			pCtnr.addText(ResourceCache.getString(219));
			pCtnr.newLine();
			final byte[] facebook = Geometry.encodeLabel("14");
			pCtnr.addSelect(0, facebook, facebook, w21, offset, false, false, false);
			final String[] twitter = { "", ResourceCache.getString(471), ResourceCache.getString(472) };
			// The loop starts at 1 so the empty first slot is never shown. Values 1 and 2 then
			// match pageMode directly.
			for (int i = 1; i < twitter.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(twitter[i]), String.valueOf(i).getBytes(), null, SettingsStore.pageMode == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			final byte[] np2 = Geometry.encodeLabel("15");
			pCtnr.addCheckbox(0, np2, np2, np2, 18, 18, SettingsStore.autoLoad != 0, false, false, false);
			pCtnr.addText(ResourceCache.getString(222));
			pCtnr.newLine();
			final byte[] ptrue = Geometry.encodeLabel("16");
			pCtnr.addTextField(0, ptrue, ptrue, Geometry.encodeLabel(Geometry.isEmptyString(SettingsStore.lbsText) ? ResourceCache.getString(248) : SettingsStore.lbsText), null, w21, offset, 64, 1, 1, 0);
			pCtnr.addText(ResourceCache.getString(249));
			pCtnr.newLine();
			final Attribute greenAtt;
			(greenAtt = new Attribute()).set(4, 16711680, (byte)17);
			pCtnr.addStyle(greenAtt);
			pCtnr.addText(ResourceCache.getString(250));
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(251));
			pCtnr.newLine();
			final byte[] lbs2 = Geometry.encodeLabel("17");
			pCtnr.addTextField(0, lbs2, lbs2, Geometry.encodeLabel(Geometry.isEmptyString(SettingsStore.lbsNote) ? ResourceCache.getString(252) : SettingsStore.lbsNote), null, w21, offset * 3, 1024, 2, 1, 0);
			pCtnr.addText(ResourceCache.getString(253));
			pCtnr.newLine();
			pCtnr.addStyle(greenAtt);
			pCtnr.addText(ResourceCache.getString(254));
			pCtnr.newLine();
			if (Platform.hasDownloadManager()) {
				pCtnr.addText(ResourceCache.getString(212));
				pCtnr.newLine();
				final byte[] media = Geometry.encodeLabel("18");
				pCtnr.addSelect(0, media, media, w21, offset, false, false, false);
				final String[] downTable = { "10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M" };
				// 超出范围时默认选中第二项
				byte i = (byte)((SettingsStore.downloadLimit % downTable.length == SettingsStore.downloadLimit) ? SettingsStore.downloadLimit : 1);
				for (int j = 0; j < downTable.length; ++j) {
					pCtnr.addOption(0, Geometry.encodeLabel(downTable[j]), String.valueOf(j).getBytes(), null, i == j);
				}
				pCtnr.endSelect(0);
				pCtnr.newLine();
			}
			byte[] temp3 = Geometry.encodeLabel("20");
			pCtnr.addCheckbox(0, temp3, temp3, temp3, 18, 18, SettingsStore.quickMode == 1, false, false, false);
			pCtnr.addText(ResourceCache.getString(221));
			pCtnr.newLine();
			pCtnr.endGroup();
			getSettings();
			FormGroup.begin(pCtnr, ResourceCache.getString(287), 1);
			final byte[] np3 = Geometry.encodeLabel("22");
			pCtnr.addCheckbox(0, np3, np3, np3, 18, 18, SettingsStore.isFlagTwo(), false, false, false);
			pCtnr.addText(ResourceCache.getString(214));
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(223));
			pCtnr.newLine();
			final byte[] pagePlus = Geometry.encodeLabel("23");
			pCtnr.addSelect(0, pagePlus, pagePlus, w21, offset, false, false, false);
			final String[] pagePlus2 = { ResourceCache.getString(224), ResourceCache.getString(225) };
			for (int i = 0; i < pagePlus2.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(pagePlus2[i]), String.valueOf(i).getBytes(), null, SettingsStore.pace == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			final byte[] bgSoundToggle = Geometry.encodeLabel("24");
			pCtnr.addCheckbox(0, bgSoundToggle, bgSoundToggle, bgSoundToggle, 18, 18, SettingsStore.soundOn, false, false, false);
			pCtnr.addText(ResourceCache.getString(215));
			pCtnr.newLine();
			final byte[] smartView = Geometry.encodeLabel("25");
			pCtnr.addCheckbox(0, smartView, smartView, smartView, 18, 18, !SettingsStore.paused, false, false, false);
			pCtnr.addText(ResourceCache.getString(491));
			pCtnr.newLine();
			if (!Platform.isTouchDevice() && Platform.hasKeypad()) {
				final byte[] ex = Geometry.encodeLabel("26");
				pCtnr.addCheckbox(0, ex, ex, ex, 18, 18, SettingsStore.hintsOn, false, false, false);
				pCtnr.addText(ResourceCache.getString(226));
				pCtnr.newLine();
			}
			final byte[] trailToggle = Geometry.encodeLabel("27");
			pCtnr.addCheckbox(0, trailToggle, trailToggle, trailToggle, 18, 18, SettingsStore.trail, false, false, false);
			pCtnr.addText(ResourceCache.getString(228));
			pCtnr.newLine();
			pCtnr.endGroup();
			getSettings();
			FormGroup.begin(pCtnr, ResourceCache.getString(229), 1);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(230));
			pCtnr.newLine();
			final byte[] option = Geometry.encodeLabel("28");
			pCtnr.addSelect(0, option, option, w21, offset, false, false, false);
			final String[] option2 = { ResourceCache.getString(231), ResourceCache.getString(232), ResourceCache.getString(233) };
			for (int i = 0; i < option2.length; ++i) {
				pCtnr.addOption(0, Geometry.encodeLabel(option2[i]), String.valueOf(i).getBytes(), null, SettingsStore.index2 == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			byte[] fullScreenSoftKey = Geometry.encodeLabel("31");
			pCtnr.addCheckbox(0, fullScreenSoftKey, fullScreenSoftKey, fullScreenSoftKey, 18, 18, SettingsStore.fullscreen, false, false, false);
			pCtnr.addText(ResourceCache.getString(242));
			pCtnr.newLine();
			pCtnr.endGroup();
			getSettings();
			FormGroup.begin(pCtnr, ResourceCache.getString(234), 1);
			Attribute redAtt;
			(redAtt = new Attribute()).set(4, 16711680, (byte)17);
			pCtnr.addStyle(redAtt);
			pCtnr.addText(ResourceCache.getString(235));
			pCtnr.newLine();
			final byte[] setting1 = Geometry.encodeLabel("35");
			pCtnr.addSelect(0, setting1, setting1, w21, offset, false, false, false);
			final String[] setting2;
			if ((setting2 = ResourceCache.getLangList()) != null) {
				// 每种语言占三项：名称、显示文字、其他
				for (int k = setting2.length / 3, m = 0; m < k; ++m) {
					String name = setting2[m * 3 + 0];
					String lang = setting2[m * 3 + 1];
					// The option value is the name from the list, and the visible text is the
					// second field. Without a stored language, the option matching defaultLocale
					// is preselected.
					if (Geometry.hasText(SettingsStore.language)) {
						pCtnr.addOption(0, Geometry.encodeLabel(lang), name.getBytes(), null, Geometry.pickName(name, SettingsStore.language));
					}
					else {
						pCtnr.addOption(0, Geometry.encodeLabel(lang), name.getBytes(), null, Geometry.pickName(name, defaultLocale));
					}
				}
			}
			else {
				// With no language list, a single preselected option is offered, and it has no
				// value.
				pCtnr.addOption(0, Geometry.encodeLabel("English"), null, null, true);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.endGroup();
			pCtnr.beginLink("ext:help_page", null);
			pCtnr.addText(ResourceCache.getString(2));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.beginLink("ext:feed_back", null);
			pCtnr.addText(ResourceCache.getString(320));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.beginLink("ext:clear_data", null);
			pCtnr.addText(ResourceCache.getString(284));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.beginLink("ext:reset_default", null);
			pCtnr.addText(ResourceCache.getString(283));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.endForm();
		}
		catch (Exception ex2) {
		}
	}
	
	/**
	 * Keeps a most-recent-first list of at most 10 strings. Empty input is ignored. A string
	 * already at index 0 leaves the list unchanged, and one found further down moves to the front.
	 * With 10 entries, adding a new one drops the last.
	 */
	public static void pushRecent(final String s, final Vector vector) {
		if (Geometry.isEmptyString(s)) {
			return;
		}
		for (int size = vector.size(), i = 0; i < size; ++i) {
			if (s.equals((String)vector.elementAt(i))) {
				if (i == 0) {
					return;
				}
				vector.removeElementAt(i);
				break;
			}
		}
		vector.insertElementAt((Object)s, 0);
		if (vector.size() > 10) {
			vector.removeElementAt(vector.size() - 1);
		}
	}
	
	/**
	 * History is oldest-first, with the newest entry appended at the end. URLs starting with "t:",
	 * command URLs and special ones are never recorded.
	 */
	public static void addHistoryEntry(final ItemInfo forum, final String s) {
		Vector entries = null;
		entries = SettingsStore.entries;
		final String string;
		if (Geometry.isEmptyString(string = ((forum == null || forum.url == null) ? s : forum.url)) || string.startsWith("t:") || Geometry.isSpecial(string) || string.startsWith("http://command/command=")) {
			return;
		}
		String hint = null;
		try {
			hint = forum.getHint();
		}
		catch (Exception ex) {}
		final Resource resource;
		(resource = new Resource()).title = (Geometry.isEmptyString(hint) ? string : hint);
		resource.url = string;
		resource.type = (byte)((int[])forum.extras[9])[0];
		// Scans backwards so removing an element does not shift the indices still to be visited,
		// and it removes every older copy of the same URL.
		for (int i = entries.size() - 1; i >= 0; --i) {
			final Resource resource2;
			if ((resource2 = (Resource)entries.elementAt(i)) != null && resource2.url != null && resource2.url.equals(resource.url)) {
				entries.removeElementAt(i);
			}
		}
		// At most one entry is dropped, the oldest at index 0. A list of 20 therefore stays at 20
		// after the append.
		if (entries.size() >= GameCanvas.maxHistorySize) {
			entries.removeElementAt(0);
		}
		entries.addElement(resource);
	}
	
	public final void openExternal(String url) {
		// The app exits only when the request succeeded (1) and the platform reports that it exits
		// after such requests.
		if (platformRequest(url) == 1 && Platform.exitsAfterRequest()) {
			exitApp();
		}
	}
	
	public final void handlePlatformFailure(final String s) {
		final int platformRequest;
		// A notice is shown on an error (2), or on success when the platform asks for a warning. 0
		// shows nothing.
		if ((platformRequest = platformRequest(s)) == 2 || (platformRequest == 1 && Platform.warnsAfterRequest())) {
			showMessage(ResourceCache.getString(125), (Displayable)null);
		}
	}
	
	public static void releaseStaticData() {
		// The buffers are cleared before the references are dropped, so both fields are null
		// afterwards.
		Geometry.clearBuffers(Geometry.cache, Geometry.buffer);
		Geometry.cache = null;
		Geometry.buffer = null;
	}
	
	// 返回 1 表示请求成功，0 表示未处理，2 表示出错
	private final int platformRequest(final String url) {
		try {
			if (webClient.platformRequest(url)) {
				return 1;
			}
			return 0;
		}
		catch (Throwable t) {
			return 2;
		}
	}
	
	private void showMessage(final String s, Displayable previousScreen) {
		// With no screen given, the message returns to whatever is currently displayed.
		if (previousScreen == null) {
			previousScreen = display.getCurrent();
		}
		Geometry.showMessage(display, s, previousScreen);
	}
	
	public final void showInfoMessage(final String reminder) {
		this.showMessage(reminder, (Displayable)null);
	}
	
	public final void showMessageIfNoPopup(final String s) {
		// Messages sent this way are shown only while popupState is 0.
		if (GameCanvas.popupState == 0) {
			this.showMessage(s, (Displayable)null);
		}
	}
	
	public final void showFirstNotice() {
		this.showMessage(ResourceCache.getString(76), (Displayable)null);
	}
	
	public final void showSecondNotice() {
		this.showMessage(ResourceCache.getString(78), (Displayable)null);
	}
	
	private void showAbout() {
		if (TextSelection.getInstance().isActive()) {
			this.sendSms(null, TextSelection.getInstance().getSelectedText(), null);
			return;
		}
		// Sends the selected text when a selection is active. Otherwise it sends the current
		// card's URL, or a fixed address when that URL is empty, followed by a suffix.
		final String s = this.currentPage().getCurrentCard().url;
		this.sendSms(null, (Geometry.isEmptyString(s) ? "http://wap.example" : s) + " " + "(Mini Navigator)", null);
	}
	
	public final void onResume() {
		final CardList currentPage;
		if ((currentPage = this.currentPage()) != null && currentPage.isBusy()) {
			currentPage.resetState();
		}
		// Navigation opens only once per set flag, because idx is reset right after. The start
		// page loads on every resume.
		if (idx == 1) {
			openNavigation();
			idx = 0;
		}
		loadPage("ext:startpage", 0);
	}
	
	/**
	 * Returns true at once when hasEnoughMemory(n) is false, and only otherwise runs the staged
	 * cleanup.
	 */
	public final boolean isFeatureEnabled(final int n) {
		return !Platform.getInstance().hasEnoughMemory(n) || this.checkFeature(n);
	}
	
	/**
	 * Frees memory in stages until the request for n can be met. Stage 0 caches the current card
	 * and evicts resources, stage 1 lets one page list give memory back, and stage 2 clears the
	 * page cache and item registry. Stage 3 only checks again. After each stage it returns true as
	 * soon as a list reports success or hasEnoughMemory(n) turns false.
	 */
	private boolean checkFeature(final int n) {
		int i = 0;
		boolean result = false;
		final long currentTimeMillis = System.currentTimeMillis();
		// After a full pass that failed, further calls within 8000 ms return false at once instead
		// of repeating the cleanup. A call 3 seconds after a failure does nothing; one 9 seconds
		// after runs all stages again.
		if (GameCanvas.initialized && currentTimeMillis - GameCanvas.lastRefreshTime < 8000L) {
			return false;
		}
		// The flag is cleared before trying, so only a pass that ends with every stage failed
		// marks it again.
		GameCanvas.initialized = false;
		do {
			switch (i) {
				// 缓存当前卡片并释放资源
				case 0: {
					ItemInfo currentCard = null;
					try {
						currentCard = this.currentPage().getCurrentCard();
					}
					catch (Exception ex) {}
					ImageCache.store(1, currentCard);
					ImageCache.store(2, null);
					ResourceCache.evictAll();
					Platform.collectGarbage();
					break;
				}
				case 1: {
					//不断循环子页面
					final int n2 = i;
					boolean dispatchKey = false;
					final GameCanvas gameCanvas = this;
					int size = gameCanvas.items.size();
					// Row 0 holds list indices and row 1 their card counts. Lists are tried in the
					// order row 0 has after sortRows, and the first dispatchKey that returns true
					// stops the search.
					int[][] array = new int[2][size];
					for (int j = 0; j < size; ++j) {
						final CardList list = (CardList)gameCanvas.items.elementAt(j);
						array[0][j] = j;
						array[1][j] = list.cards.size();
					}
					array = Geometry.sortRows(array);
					final int[] dispatchKey2;
					final int[] array2 = dispatchKey2 = array[0];
					for (int k = 0; k < dispatchKey2.length; ++k) {
						CardList list;
						if ((list = (CardList)gameCanvas.items.elementAt(array2[k])) != null && (dispatchKey = list.dispatchKey(n, n2))) {
							break;
						}
					}
					result = dispatchKey;
					break;
				}
				case 2: {
					//清空页面栈缓存
					this.clearPageCache();
					ItemInfo.registry.clear();
					Platform.collectGarbage();
					break;
				}
				default:
					break;
			}
			if (result || (result = !Platform.getInstance().hasEnoughMemory(n))) {
				return result;
			}
		} while (i++ != 3);
		// Reached only when no stage succeeded; this starts the 8000 ms quiet period.
		GameCanvas.initialized = true;
		GameCanvas.lastRefreshTime = System.currentTimeMillis();
		return result;
	}
	
	public final boolean isFeatureAllowed() {
		return this.isFeatureEnabled(131072);
	}
	
	private int resolveMode(int i) {
		int j = i;
		if (DeviceInfo.isPlatformType0() || DeviceInfo.isPlatformType0()) {
			j = i;
		}
		else {
			boolean k;
			// The key is translated through the sync flag unless sync is on and the key is not a
			// number or symbol key, the canvas is active, or config.mode is 0.
			if (InputSettings.isSyncEnabled() && (!Selector.isNumberOrSymbolKey(i) || isActive() || config.mode == 0)) {
				k = false;
			}
			else {
				k = true;
			}
			if (k) {
				j = InputSettings.resolveSyncFlag(i);
			}
		}
		return j;
	}
}
