/*
 * Builds and runs a window that lists every CardList in the app's items vector, with one numbered
 * row per list and a second row per list when there is more than one. show builds an ItemInfo
 * page, pushes it onto a reused CardList menu, sizes it, and places focus and cursor on the active
 * list's row; handleKey and onWidgetEvent depend on show having run first, since they use menu and
 * softKey. hide and exit tear the window down and reset the shared keyPhase. The static helpers
 * classify key codes, and normalizeKey folds platform-specific codes into the small set they test.
 */
package unnamed;

public final class ItemListScreen implements Listener 
{
    public GameCanvas app;
    public CardList menu;
    public ItemInfo screen;

    private TouchButton softKey;

    public int selectedIndex;
    private static ItemListScreen instance;

    private ItemListScreen(GameCanvas app)
    {
        // show and hide both reset selectedIndex to this same -1.
        this.selectedIndex = -1;
        this.app = app;
    }

    /**
     * Synchronized so concurrent first calls create a single instance, bound to whatever
     * GameCanvas.getInstance() returns at that moment.
     */
    public static synchronized ItemListScreen getInstance()
    {
        if (instance == null)
		{
            instance = new ItemListScreen(GameCanvas.getInstance());
        }
        return instance;
    }
    
    public final void show()
	{
        if (this.menu == null)
		{
            // The menu is built once and then reused, and its old cards are disposed first, so
            // repeated shows do not stack pages.
            this.menu = new CardList(this.app, (byte) 1, this.app.bookmarkCommand, this.app.cmdBack);
        } else
		{
            this.menu.disposeCards();
        }

        // hide sets keyPhase back to 0.
        GameCanvas.keyPhase = 3;

        this.screen = ItemInfo.create();
        {
            this.screen.setViewHeight(this.app.pageHeight - 12);

            this.screen.beginPage();

            this.screen.addOptionFlags(2);
            this.screen.setUrl("ext:lp:windowManager");
            this.screen.setMark(0);
            this.screen.backgroundColor = SettingsStore.counters[323];

            Attribute attrs = new Attribute();
            attrs.set(38, 2000, (byte) 9);
            attrs.set(39, 2000, (byte) 9);
            attrs.set(40, 2000, (byte) 9);
            attrs.set(41, 2000, (byte) 9);
            this.screen.addStyle(attrs);
            
            this.screen.beginSection();

            // Populate one row per card list on the stack
            
            int count = GameCanvas.getInstance().items.size();
            // Each row is the font height plus 12 pixels of padding.
            int height = Geometry.fontHeight(this.screen.backgroundColor) + 12;
            
            boolean hasHighlightItem = true;
            // The result is discarded, but the call fails on an empty vector (index -1), so show
            // needs at least one card list.
            this.app.items.elementAt(count - 1);
            // With one list each list gets only its title row; with three lists there are six
            // rows.
            if (count == 1)
                hasHighlightItem = false;
            
            for (int i = 0; i < count; ++i)
			{
                Object rcard = this.app.items.elementAt(i);
                String title = ((CardList) rcard).getCurrentTitle();
                if (Geometry.isEmpty(title))
                    title = ResourceCache.getString(154);

                // For example, index 0 with title "Inbox" gives "1. Inbox".
                String menuText = Geometry.join(String.valueOf(i + 1), ". ", title);

                Attribute rowAttrs = new Attribute();
                rowAttrs.set(42, 90000, (byte) 1);
                rowAttrs.set(60, 115, (byte) 16);
                this.screen.addStyle(rowAttrs);
                // The row carries the list index and its text, so a handler can tell which list
                // was picked.
                CardList.addItem(this.screen, 50, 0, height, new Object[]{new Integer(i), menuText});

                if (hasHighlightItem)
				{
                    Attribute highlightAttrs = new Attribute();
                    highlightAttrs.set(42, 10000, (byte) 1);
                    highlightAttrs.set(60, 115, (byte) 16);
                    this.screen.addStyle(highlightAttrs);
                    CardList.addItem(this.screen, 49, 0, height, new Integer(i));
                }

                // Focus goes to the title row of the current list (the row before its close
                // icon when that is present), so select keeps the window.
                if (this.app.activeIndex == i)
				{
                    this.screen.focusBlock = this.screen.currentNode;
                    // With second rows, list i ends at count 2(i+1), so 2(i+1)-2 = 2i is its title
                    // row; for i = 1 that is index 2 of 4.
                    this.screen.focusIndex = this.screen.focusBlock.count - (hasHighlightItem ? 2 : 1);
                }
            }

            this.screen.closeBlock();
            this.screen.releaseRules(0);
        }

        // Provisional height; it is replaced at 155 once the content height is known.
        this.menu.setScreenHeight(this.app.pageHeight - 12);

        this.menu.pushCard(this.screen);
        
        // Set LSK widget with appropriate title
        
        int lskWidgetHeight = Geometry.fontHeight(this.screen.backgroundColor) + 12;
        // The soft key is 60% of the menu width, e.g. 144 pixels on a 240-pixel screen.
        int lskWidgetWidth = (this.menu.screenWidth * 6) / 10;
        int offset = 0;
        
        // With 14 or more lists no footer is added and offset stays 0.
        if (this.app.items.size() < 14)
		{
            // The footer is the button height plus 12 pixels of margin.
            offset = lskWidgetHeight + 12;

            Widget lskWidget = new Widget();
            lskWidget.backgroundColor = SettingsStore.counters[323];
            lskWidget.setBorders(1, 0, 0, 0);
            lskWidget.color = SettingsStore.counters[324];
            lskWidget.setWidth(this.menu.screenWidth);
            lskWidget.setHeight(offset);

            this.softKey = new TouchButton();
            this.softKey.label = ResourceCache.getString(288);
            this.softKey.textColor = SettingsStore.counters[325];

            // Center the soft key inside the footer widget
            Widget label = this.softKey;
            // Centers the button using the footer's width and height in bounds[2] and bounds[3]; a
            // 240-wide footer and 144-wide button give x = 48.
            label.bounds[0] = (short) ((lskWidget.bounds[2] - lskWidgetWidth) / 2);
            label.bounds[1] = (short) ((lskWidget.bounds[3] - lskWidgetHeight) / 2);
            label.bounds[2] = (short) lskWidgetWidth;
            label.bounds[3] = (short) lskWidgetHeight;
            if (Geometry.hasFlag(label.flags, 4))
            {
                label.layoutChildren();
            }
            this.softKey.backgroundColor = SettingsStore.counters[423];
            this.softKey.mode = 2;
            this.softKey.color = SettingsStore.counters[424];
            // Routes the button's events to onWidgetEvent, which closes the window.
            this.softKey.listener = this;
            lskWidget.addChild(this.softKey);

            this.menu.footer = lskWidget;
        }

        // Caps height at halfHeight - 18; content 200 plus footer 50 with halfHeight 160 gives
        // min(250, 142) = 142.
        offset = Math.min(this.screen.contentHeight + offset, this.app.halfHeight - 15 - 3);

        this.menu.setScreenHeight(offset);
        this.menu.layout();
        
        this.screen.navigator.setFocus(this.screen.focusBlock, this.screen.focusIndex, 1);
        // In the touch pointer mode the arrows move a cursor from where it stands: it starts on the focus.
        int[] row = (int[]) ((Object[]) this.screen.boundsOf(this.screen.focusBlock, this.screen.focusIndex).elementAt(0))[1];
        // The cursor starts at the centre of the focused row's first rectangle, e.g. {10, 40, 100,
        // 30} gives (60, 55).
        this.screen.cursorX = (short) (row[0] + row[2] / 2);
        this.screen.cursorY = row[1] + row[3] / 2;
        this.app.requestRepaint();
        this.selectedIndex = -1;
    }
    
    public final void hide()
	{
        // Does nothing unless the list is shown, so no state is reset in that case.
        if (!GameCanvas.isItemListShown())
            return;
        
        GameCanvas.keyPhase = 0;
        // Dropping the menu makes the next show build a fresh CardList.
        this.app.removePage(this.menu);
        this.menu = null;
        
        if (this.screen != null)
		{
            this.screen.releaseAllOpt();
            this.screen = null;
        }

        // Any pending download task on the app is closed along with the window.
        if (GameCanvas.getInstance().downloadTask != null)
		{
            GameCanvas.getInstance().downloadTask.close();
            GameCanvas.getInstance().downloadTask = null;
        }

        this.selectedIndex = -1;
        this.selectedIndex = -1;
        this.app.requestRepaint(2359418);
    }
	 
    public final void handleKey(int keyCode, int type)
	{
        switch (type)
		{
			case 0:
				switch (keyCode)
				{
                    case -6: //left softkey
                    case -7: //right softkey
						// Only press events (type 0) are forwarded: the two soft keys, and the
						// arrows and select, which move over and pick the rows; every event still
						// triggers a repaint.
						this.menu.handleCommand(keyCode, 0, this.screen);
                        this.app.requestRepaint(2359418);
						break;
					case 1:
					case 2:
					case 5:
					case 6:
					case 8:
						// Codes 1, 2, 5, 6 and 8 are the values normalizeKey and isNavigationKey
						// use for arrows and select.
						this.menu.handleAction(keyCode, 0, new int[1]);
						this.app.requestRepaint(2359418);
						break;
				}
				break;
			default:
				break;
		}
		// Runs for every event type, including the ignored ones.
		this.app.repaint();
    }
	 
    public final int exit()
	{
        // Status 23 is applied before hiding, and the returned code is the same one used for the
        // repaint requests.
        GameCanvas.getInstance().applyStatus((byte) 23);
        this.hide();
        return 2359418;
    }
	 
    public final boolean onWidgetEvent(Widget src, int cmd)
	{
		if (src == this.softKey)
		{
			// exit closes the window, so the touch is consumed.
			this.exit();
            return true;
		}
		
		// Returning false lets other handlers see events from other widgets.
		return false;
	}

    /**
     * Unlike the private constructor, this one leaves app null and selectedIndex at 0.
     */
    public ItemListScreen()
    {
    }

    // --------------------------
    // KEY HANDLERS - BEGIN
    // --------------------------

    public static boolean isNumberOrSymbolKey(int keyCode)
	{
        return (isDigitKey(keyCode) || keyCode == 42 || keyCode == 35); // '*' or '#'
    }

    public static boolean isDigitKey(int keyCode)
	{
        return (keyCode >= 48 && keyCode <= 57); // '0'..'9'
    }

    public static boolean isLeftSoftKey(int keyCode)
	{
        return (keyCode == -6);
    }
    
    public static boolean isRightSoftKey(int keyCode)
	{
        return (keyCode == -7);
    }

    public static boolean isSoftKeyCode(int keyCode)
	{
        return (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode));
    }

    public static boolean isClearKey(int keyCode)
	{
        // Accepts both the normalized clear code and ASCII DEL.
        return (keyCode == -8 || keyCode == 127);
    }

    public static boolean isNavigationKey(int keyCode)
	{
        // These are the arrow codes; select (8) is not included.
        switch (keyCode)
		{
			case 1:
			case 6:
			case 2:
			case 5:
				return true;
			default:
				return false;
		}
    }

    public static boolean isMenuKey(int keyCode)
	{
        return (keyCode == -2031 ||
                keyCode == -2032 ||
                keyCode == -2033 ||
                keyCode == -2034);
    }

    public static boolean isNotUnknownKey(int keyCode)
	{
        // -99999 is what normalizeKey returns for codes it does not map.
        return (keyCode != -99999);
    }

    public static int normalizeKey(int keyCode)
	{
		// Letters are returned before the switch, so letter codes never reach it.
		if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90) //letter a-z and A-Z
		{
            return keyCode;
        }
        
        // For -11 the checks run in order: hidden back key gives 0, capability 40 keeps -11,
        // otherwise the switch maps it to -10000.
        if (keyCode == -11 && Platform.hidesBackKey())
		{
			return 0;
		}

        if (keyCode == -11 && Platform.hasCapability40())
		{
            return -11;
        }
        
        if (keyCode == -22 && Platform.hidesRightSoftKey())
		{
            return 0;
        }

		switch (keyCode)
		{
			case -6:
			case -21:
			case 21:
			case -202:
			case 0xE001:
			case 113:
			case 65:
			case 66:
				return -6;

			case -22:
				// Without capability 40, -22 becomes the right soft key; with it, the break leads
				// to -99999.
				if (!Platform.hasCapability40())
				{
					return -7;
				}
				break;

			case -7:
			case 22:
			case -203:
			case 0xE002:
			case 68:
			case 67:
			case 112:
			case 106:
				return -7;

			case -20:
				// With capability 40, -20 falls through to -99999 rather than select.
				if (!Platform.hasCapability40())
				{
					return 8;
				}
				break;

			case -5:
			case -10:
			case 20:
			case 23:
			case -14:
			case -26:
			case -200:
			case 13:
				// All select variants collapse to 8, the code handleKey treats as select.
				return 8;

			case -8:
			case 8:
				return -8;

			case -11:
			case -16:
			case -19:
			case -204:
				// Back-style codes share -10000, which none of the helpers here test.
				return -10000;
		}

		return -99999;
    }
    
    // --------------------------
    // KEY HANDLERS - END
    // --------------------------
}
