package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends BaseCanvas implements CommandListener, Listener
{ 
	public int focusIndex = -1;
	public byte inputState = 0;
	private int scrollOffset = 0;
	public Display display = null;
	public byte lastMode = -1;
	public static byte activeMode = -1;
	private int counter = 0;

	public static byte displayKind = 0;	
	
	public static int[] colorTable = null;

	public static byte screenMode = 0;
	public static int backgroundColor = 0x00FFFFFF;	// 白色
	
	public MenuList commandMenu = null;
	private MenuList activeMenu = null;
	public Vector entryList = null;
	public Stack historyStack = new Stack<>();

	private static boolean initialized = false;
	public static long lastPaintTime = 0L;
	public static long lastGcTime;
	private static long lastStamp;

	public Command3 defaultCommand = new Command3(StringTable.getString(321), (short) -89);
	public Command3 backCommand = new Command3(StringTable.getString(321), (short) -89);

	public Command3 defaultSlot;
	public Command3 cancelCommand;
	public Command3 cmdStop;
	private Command confirmCommand;
	public Command3 backItem;
	public Command3 clearCommand;

	public Command3 backKey;
	public Command3 addCommand;
	public Command3 cmdExit;

	private Command cancelCommand2;
	public Command okCommand;
	private Command applyCommand;
	private Command cancelCommand3;
	private Command cancelCommand4;
	private Command infoCommand;
	private Command flagsCommand;
	public Command backCommand2;

	public Command searchCommand;
	public Command backCommand3;
	public Command detailCommand;
	
	private Command moreCommand;
	public Command backCommand4;
	private Command closeCommand;

	private Command dismissCommand;
	private Command clearAllCommand;
	public Command doneCommand;
	public Command backCommand5 = new Command(StringTable.getString(326), 4, 2);
	private int pendingKeyCode = 0;
	public byte pageState = 0;
	public int eventCounter = 0;
	public boolean pickToEditor = false;
	public CardList canvas;
	public PageConfig config;

	// Waits out the 30 ms minimum interval, then replays the queued key
	private void flushPendingKey()
	{
		// The wait applies only when a key is queued or a repaint is pending; otherwise the screen
		// updates at once.
		int elapsed = 0;
		if (pageState != 0 || pendingRepaint != 0) {
			elapsed = (int)(System.currentTimeMillis() - lastStamp);
			if (elapsed < 30) {
				Util.sleep(30 - elapsed);
			}
		}
		// State 2 holds a raw key from a release and is mapped here; state 1 holds a key that
		// onKeyDown already mapped, so it is routed as it is.
		if (pageState != 0) {
			try {
				if (TextEditor.isCustomMode()) {
					if (isStateSending()) {
						TextEditor.getInstance().handleKey(pendingKeyCode, 2);
					}
				} else {
					if (isStateSending()) {
						try {
							routeKey(resolveMode(pendingKeyCode), 1);
						} catch (Exception e) {}
					} else {
						routeKey(pendingKeyCode, 0);
					}
				}
			} catch (Throwable e) {}
		} else {
			updateScreen();
		}
	}

	public final void sendPressEvent(int keyChar, int keyCode)
	{ TouchHandler.getInstance().onTouch(0, keyChar, keyCode); }
	public final void sendReleaseEvent(int keyChar, int keyCode)
	{ TouchHandler.getInstance().onTouch(2, keyChar, keyCode); }
	public final void sendRepeatEvent(int keyChar, int keyCode)
	{ TouchHandler.getInstance().onTouch(1, keyChar, keyCode); }

	private boolean isStateSending()
	{
		if (pageState == 2) {
			return true;
		}
		return false;
	}

	/**
	 * The counter rises on every call, so a repeat of the same key code still counts as a new
	 * event.
	 */
	private void setPendingKey(int keyCode, int newState)
	{
		pendingKeyCode = keyCode;
		pageState = (byte)newState;
		eventCounter++;
	}

	public final void onKeyPressed(int keyCode) {
		TaskQueue.getInstance().removeFirstFlagged();
		inputState = 0;
		if (isClosing()){
			ItemListScreen.getInstance().handleKey(keyCode, 2);
			return;
		}
		if (TextEditor.getInstance().active) {
			setPendingKey(keyCode, 0);
			TextEditor.getInstance().handleKey(keyCode, 0);
			return;
		}
		setPendingKey(keyCode, 0);
		// Key -11 is handled on press as well, with action 2, on top of being queued.
		if (keyCode == -11) {
			currentPage().handleAction(keyCode, 2, new int[] { 0 });
		}
	}

	public final void onKeyReleased(int keyCode){
		try {
			// 先去按键映射
			int mappedKey = resolveMode(keyCode);
			if (isClosing()) {
				ItemListScreen.getInstance().handleKey(mappedKey, 2);
				return;
			}
			// A release of mapped key 8 is always ignored.
			if (mappedKey == 8) {
				return;
			}
			if (!TextEditor.isCustomMode()) {
				if (!TextEditor.isCustomMode()) {
					// Outside custom mode, releases of these mapped keys never queue anything.
					if (mappedKey == -2001 || mappedKey == -2035
							|| mappedKey == -2005 || mappedKey == -2004
							|| mappedKey == 42) {
						return;
					}
					// With capability 39, only navigation and menu keys queue a release.
					if (Platform.hasCapability39()) {
						if (!ItemListScreen.isNavigationKey(mappedKey)
								&& !ItemListScreen.isMenuKey(mappedKey)) {
							return;
						}
					}
				}
			}
			// The redraw event is posted only on entering the released state; further releases
			// before the replay only overwrite the queued key, so one event is posted per burst.
			if (pageState != 2) {
				setPendingKey(keyCode, 2);
				postEvent(2359418);
				return;
			}
			setPendingKey(keyCode, 2);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void onKeyDown(int keyCode){
		try {
			if (TextEditor.getInstance().active) {
				setPendingKey(keyCode, 1);
				TextEditor.getInstance().handleKey(keyCode, 1);
				return;
			}
			// While input settings are pending and no modal is open, the input is reset and saved,
			// and an error is shown instead of handling the key.
			if (InputSettings.isPending()) {
				if (!isModal()) {
					Util.resetInput();
					SettingsStore.resetAndSave();
					String message = StringTable.getString(437);
					if (InputSettings.getMode() == 1) {
						message = Util.replaceText(message,
								StringTable.getString(436),
								StringTable.getString(435));
					}
					showError(new String[] { message });
					return;
				}
			}
			boolean systemMode = TextEditor.isCustomMode();
			// The pending flag clears and is saved once the expected key arrives.
			if (InputSettings.pending && !systemMode) {
				if (InputSettings.matchesKey(keyCode)) {
					InputSettings.pending = false;
					SettingsStore.commit();
					showMessage(StringTable.getString(441), null);
				}
			}
			// The hint is dismissed and saved on the first navigation key.
			if (InputSettings.hintActive && InputSettings.hintEnabled()) {
				if (ItemListScreen.isNavigationKey(keyCode)) {
					InputSettings.hintActive = false;
					SettingsStore.commit();
					showMessage(StringTable.getString(440), null);
				}
			}
			int mappedKey = keyCode;
			// On this platform type, key codes 112 and 113 act as -6 before the mode mapping is
			// applied.
			if (!TextEditor.isCustomMode() && Platform.isPlatformType3()) {
				switch (keyCode) {
					case 112:
					case 113:
						mappedKey = -6;
						break;
					default:
						break;
				}
			}
			int mode = resolveMode(mappedKey);
			if (isClosing()) {
				ItemListScreen.getInstance().handleKey(mode, 0);
				return;
			}
			// While a key is still queued, a new press only replaces it as held (state 1);
			// flushPendingKey replays it later instead of routing it now.
			if (pageState != 0) {
				setPendingKey(mode, 1);
				return;
			}
			routeKey(mode, 0);
			return;
		} catch (Exception e) {
			return;
		} catch (OutOfMemoryError e) {
			isFeatureEnabled(131072);
			return;
		}
	}

	public final void sendKey(int keyCode) {
		routeKey(keyCode, 0);
	}

	private void routeKey(int keyCode, int state)
	{
		int[] result = new int[] { 0 };
		CardList page = currentPage();
		// In this branch the card menu takes the key first, then the popup menu, and the card's
		// command handler last.
		if (isActive() && (config.style != 2 || config.state != 0)) {
			MenuList menu;
			if ((menu = page.getCardMenu()) != null && page.selectOption(menu, keyCode)) {
				return;
			}
			MenuList popup;
			if ((popup = page.popupMenu) != null && page.selectOption(popup, keyCode)) {
				return;
			}
			page.handleCommand(keyCode, state, page.getCurrentCard());
		} else {
			if (TextSelection.getInstance().handleKey(page, state, keyCode)) {
				return;
			}
			if (TextEditor.isCustomMode()) {
				page.applyAction(keyCode, state, new int[] { 0 });
				return;
			}
			// While a modal is showing, only navigation, soft, menu, 8 and -2035 keys reach it;
			// all other keys are dropped.
			if (isModal()) {
				if (!ItemListScreen.isNavigationKey(keyCode)
						&& !ItemListScreen.isSoftKeyCode(keyCode)
						&& keyCode != 8
						&& !ItemListScreen.isMenuKey(keyCode)
						&& keyCode != -2035) {
					return;
				}
				canvas.handleAction(keyCode, state, result);
				return;
			}
			if (hasScreens()) {
				page.handleAction(keyCode, state, result);
				return;
			}
			processKeyInput(keyCode, result);
			// While flag 4 stays clear, the key passes down the chain of handlers; once the page
			// sets it, handleInput and then processKeyInput run a second time.
			if (!Util.hasFlag(result[0], 4)) {
				handleInput(keyCode, result);
				if (!Util.hasFlag(result[0], 4)) {
					if (config.state == 0 && config.style == 2) {
						config.handleKey(keyCode, result);
						page.handleCommand(keyCode, state, page.getCurrentCard());
					} else {
						page.handleAction(keyCode, state, result);
					}
					if (Util.hasFlag(result[0], 4)) {
						handleInput(keyCode, result);
					}
				}
				if (Util.hasFlag(result[0], 4)) {
					processKeyInput(keyCode, result);
				}
			}
		}
		// Only the fall-through paths reach this repaint; every early return above skips it.
		updateScreen();
	}

	// 点击按钮之后的分发
	public final void commandAction(Command command, Displayable screen) {
		try {
			// An unlabelled command of type SCREEN on a BackableScreen, unless its mode is 2, is
			// replaced by that screen's default command.
			if (command.getLabel().length() == 0 && command.getCommandType() == 1
					&& screen instanceof BackableScreen) {
				BackableScreen backScreen = (BackableScreen)screen;
				if (backScreen.mode != 2){
					command = backScreen.defaultCommand;
				}
			}
			// Every Command3 id ends at the return below, so none of them reaches the generic
			// dispatch.
			if (command instanceof Command3) {
				Command3 cmd = (Command3)command;
				Displayable current = screen;
				switch (cmd.id) {
				case 600:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
						display.setCurrent((Displayable) historyStack.pop());
						return;
					}
					// Rows of the list match the indices of SettingsStore.history one for one, so
					// any delete or edit must change both together.
					String text = (String) SettingsStore.history.elementAt(selectedIndex);
					Displayable previous = (Displayable) historyStack.pop();
					if (pickToEditor) {
						if (TextEditor.isCustomMode()) {
							TextEditor.getInstance().insertText(text);
							TextEditor.getInstance().finishInput();
						} else {
							appendText(text);
						}
						display.setCurrent(previous);
						pickToEditor = false;
						return;
					}
					try {
						if (previous instanceof TextBox) {
							TextBox box = (TextBox) previous;
							// When the text does not fit, the previous screen goes back on the
							// stack so that it can still be popped later.
							if (text.length() > box.getMaxSize() - box.size()) {
								showMessage(StringTable.getString(123), null);
								historyStack.push(box);
								return;
							}
							try {
								// The text goes in at the caret; if that fails, it is appended to
								// the end instead.
								box.insert(text, box.getCaretPosition());
							} catch (Exception e) {
								box.setString(box.getString() + text);
							}
						} else if (previous instanceof Form) {
							Form form = (Form) previous;
							// Only the first TextField in the form receives the text.
							for (int i = 0; i < form.size(); i++) {
								Item item;
								if ((item = form.get(i)) instanceof TextField) {
									TextField field = (TextField) item;
									if (text.length() > field.getMaxSize() - field.size()) {
										showMessage(StringTable.getString(123), null);
										historyStack.push(form);
										return;
									}
									try {
										field.insert(text, field.getCaretPosition());
										break;
									} catch (Exception e) {
										field.setString(field.getString() + text);
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						showInputError();
						return;
					}
					display.setCurrent(previous);
					return;
				}
				case 601:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) != -1) {
						SettingsStore.history.removeElementAt(selectedIndex);
						((List) current).delete(selectedIndex);
						return;
					}
					break;
				}
				case 602:
					if (!SettingsStore.history.isEmpty()) {
						// The list is pushed before the confirm dialog; the clear-all path pops it
						// again after showing this canvas.
						historyStack.push((List) current);
						Util.showConfirm(display, StringTable.getString(135), current, 0, 0, clearAllCommand);
						return;
					}
					break;
				case 603:
					display.setCurrent((Displayable) historyStack.pop());
					return;
				case 604:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
						showMessage(StringTable.getString(68), null);
						return;
					}
					historyStack.push(current);
					String text = (String) SettingsStore.history.elementAt(selectedIndex);
					// Up to 512 characters of room are allowed beyond the current text, subject to
					// the platform's limit.
					int maxSize = Platform.getInstance().maxTextLength(text.length() + 512);
					// The title carries the history index, read back by command 605
					TextBox box = new TextBox("[" + selectedIndex + "]", text, maxSize, 0);
					box.addCommand(new Command3(StringTable.getString(70), (short) 605));
					box.addCommand(new Command3(StringTable.getString(73), (short) 606, 3, 3));
					box.setCommandListener(this);
					display.setCurrent(box);
					return;
				}
				case 605:
				{
					TextBox box = (TextBox) current;
					String title = box.getTitle();
					String text = box.getString();
					// The title was built as "[n]" by command 604, so stripping the first and last
					// characters gives the index back; for example, "[3]" becomes 3.
					int index = Integer.parseInt(title.substring(1, title.length() - 1));
					List list = (List) historyStack.pop();
					// Saving an empty text deletes the entry from both the history and the list.
					if (Util.isEmpty(text)) {
						SettingsStore.history.removeElementAt(index);
						list.delete(index);
					} else {
						SettingsStore.history.setElementAt(text, index);
						// The list row shows at most 100 characters; the history keeps the full
						// text.
						if (text.length() > 100) {
							text = text.substring(0, 100);
						}
						list.set(index, text, null);
					}
					display.setCurrent(list);
					return;
				}
				case 606:
					display.setCurrent((List) historyStack.pop());
					return;
				case 607:
					pushClipboardText(((TextBox) current).getString(), this);
					return;
				case 608:
					showMainScreen();
					return;
				case 700:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) != -1) {
						String text = (String) SettingsStore.urlHistory.elementAt(selectedIndex);
						TextBox box = (TextBox) historyStack.pop();
						box.setString(text);
						display.setCurrent(box);
						return;
					}
					break;
				}
				case 800:
				{
					TextBox box = (TextBox) current;
					String number;
					if ((number = box.getString()) != null && number.length() != 0) {
						showMainScreen();
						callNumber("tel:" + number);
						return;
					}
					showInputError();
					return;
				}
				case 900:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) != -1) {
						try {
							String text = (String) SettingsStore.bookmarks.elementAt(selectedIndex);
							Form form = (Form) historyStack.pop();
							((TextField) form.get(0)).setString(text);
							display.setCurrent(form);
							return;
						} catch (Exception e) {}
					}
					break;
				}
				default:
					break;
				}
				return;
			}
		} catch (Exception e) {
			showMainScreen();
		}
		try {
			if (screen instanceof TextBox) {
				TextBox box = (TextBox)screen;
				String text = box.getString();
				if (command == confirmCommand) {
					if (text != null && text.trim().length() > 0) {
						openPage(text);
					}
					showMainScreen();
					return;
				}
				if (command == cancelCommand2) {
					currentPage().getCurrentCard()
							.insertChars(text.toCharArray());
					showMainScreen();
				} else if (command == okCommand) {
					if (TextEditor.isCustomMode()) {
						TextEditor.getInstance().setText(text);
					} else if (TextEditor.getInstance().inputType == 2) {
						UrlSuggestions.getInstance()
								.submitInput(text, 0);
					} else if (TextEditor.getInstance().inputType == 0) {
						appendText(text);
					}
					showMainScreen();
				} else if (command == cancelCommand3) {
					boolean opened = false;
					if (Util.isValid(text)) {
						opened = currentPage().typeText(text);
					}
					showMainScreen();
					if (!opened) {
						WebClient.controller
								.showMessage(StringTable.getString(157));
					}
				} else if (command == backCommand4 || command == closeCommand) {
					showMainScreen();
				} else if (command == backCommand3) {
					box.setString("");
				} else if (command == detailCommand || command == moreCommand) {
					historyStack.push(display.getCurrent());
					showAccessList();
				} else if (command == backCommand2) {
					historyStack.push(display.getCurrent());
					showSavedItems();
				} else if (command == searchCommand) {
					pushClipboardText(box.getString(), (Displayable) null);
				}
				postEvent(2359418);
				return;
			}
			if (screen instanceof List) {
				if (command == backCommand4 || command == closeCommand) {
					if (historyStack != null) {
						historyStack.removeAllElements();
					}
					showMainScreen();
				} else if (command == flagsCommand) {
					((List) screen).getSelectedFlags(SettingsStore.visibility);
					clearSelected(SettingsStore.visibility);
				} else if (command == cancelCommand4) {
					showFullImage(((List) screen).getSelectedIndex());
				} else if (command == infoCommand) {
					showInputDialog(((List) screen).getSelectedIndex());
				}
				postEvent(2359418);
				return;
			}
			if (screen instanceof Form) {
				Form form = (Form) screen;
				if (command == dismissCommand || command == backCommand4
						|| command == closeCommand) {
					showMainScreen();
					return;
				}
				TextField field = (TextField) form.get(0);
				if (command == applyCommand) {
					ChoiceGroup group = (ChoiceGroup) form
							.get(1);
					String urlText = field.getString();
					pushRecent(urlText,
							SettingsStore.bookmarks);
					getSettings().selectPage(group.getSelectedIndex());
					showMainScreen();
					// The choice group is removed only after its selection has been read.
					form.delete(1);
					String pageUrl;
					if ((pageUrl = getSettings().currentPageName()) != null) {
						// The page name is a template in which "%s" is replaced by the escaped
						// input.
						loadUrl(Util.formatText(pageUrl, "%s",
								Util.escape(urlText)),
								0, 9, createPage((byte) 0, null, (byte) 4));
					}
				} else if (command == detailCommand) {
					historyStack.push(form);
					showAccessList();
				} else if (command == backCommand3) {
					field.setString("");
				} else if (command == searchCommand) {
					pushClipboardText(field.getString(), (Displayable) null);
				} else if (command == backCommand2) {
					historyStack.push(form);
					showInputHistory();
				}
				return;
			}
			if (command == backCommand4 || command == closeCommand) {
				showMainScreen();
				return;
			}
			if (command == clearAllCommand) {
				SettingsStore.history.removeAllElements();
				display.setCurrent(this);
				// This discards the list pushed by command 602; the canvas is shown instead of
				// returning to the list.
				historyStack.pop();
				return;
			}
			if (command == backCommand5
					|| command == doneCommand) {
				display.setCurrent((Displayable) historyStack.pop());
			}
			return;
		} catch (Exception e) {
			showMainScreen();
			return;
		}
	}

	public final void showMainScreen() {
		display.setCurrent(this);
		CardList currentPage;
		if ((currentPage = currentPage()) != null) {
			currentPage.refresh();
			ItemInfo currentCard;
			if ((currentCard = currentPage.getCurrentCard()) != null) {
				// Each return to the main screen raises the current card's refresh count.
				currentCard.refreshCount++;
			}
		}
	}

	public final void applyStatus(byte status) { dispatchEvent(status, (byte)-128, null); }

}
