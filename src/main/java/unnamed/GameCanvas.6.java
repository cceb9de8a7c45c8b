package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements CommandListener, Listener {

	public int pageIndex = -1;

	private int scrollOffset = 0;

	public WebClient webClient = null;

	public Display display = null;

	public byte activeIndex = (byte) -1;

	public Vector items = new Vector(4);

	public static byte modeFlag = (byte) -1;

	public static int[] bounds = null;

	public static byte activeMode = 0;

	public static int backgroundColor = 0xFFFFFF;

	private String currentUrl2;

	public Panel mainPanel = null;

	private Panel menuPanel = null;

	private Panel popupPanel = null;

	public Vector entryList = null;

	public byte[] dataBuffer = null;

	private static boolean initialized = false;

	public Stack screenStack = new Stack();

	public Image[] icons = new Image[25];

	public int frameCount = 0;

	public short statusBits = 0;

	public SoftKey leftKey;

	public SoftKey rightKey;

	public SoftKey centerKey;

	public SoftKey backKey;

	private static char[][] charTable = null;


	/**
	 * 处理特殊协议、缓存命中的页面与内部 ext: 命令；已处理时返回 true。
	 */
	public final boolean handleCommand(Object[] args, Object[] extra) {
		String url = (String) args[0];
		String inputText = (String) args[3];
		String a2SubmitUrl = (String) args[5];
		int[] ints = (int[]) args[9];
		int cacheMode = ints[0];
		int loadMode = ints[1];
		int[] ints2 = (int[]) extra[2];
		CardList page = (CardList) extra[0];
		int navState = ints2[0];
		ItemInfo win = (ItemInfo) extra[1];

		if (!Geometry.isNavigable(url)) {
			return true;
		}

		if (handleTelUrl(url)) {
			return true;
		}

		if (handleRtspUrl(url)) {
			return true;
		}

		if (handleSmsUrl(url)) {
			return true;
		}

		if (loadMode != 2) {
			boolean cacheHandled = openCachedPage(cacheMode, url, page);
			if (cacheHandled) {
				return true;
			}
		}

		String[] paramNames = null;
		String[] paramValues = null;

		if (url != null && url.startsWith("u:")) {
			if (url.equals("u:bsc")) {
				paramNames = new String[] {"command"};
				paramValues = new String[] {"favo_fn"};
			} else if (url.equals("u:bsd")) {
				paramNames = new String[] {"command"};
				paramValues = new String[] {"downloadfavo_fn"};
			} else if (url.equals("u:bsu")) {
				String[] exportData = BookmarkScreen.exportFavoriteData();
				paramNames = new String[exportData.length + 2];
				paramValues = new String[exportData.length + 2];

				paramNames[0] = "command";
				paramValues[0] = "uploadfavo_fn";
				paramNames[1] = "protocol";
				paramValues[1] = "20091212";
				paramNames[2] = "favoData";
				paramValues[2] = exportData[0];

				for (int i = 3; i <= exportData.length + 1; i++) {
					paramNames[i] = "favoData" + (i - 1);
					paramValues[i] = exportData[i - 2];
				}
			} else if (url.equals("u:cc")) {
				paramNames = new String[] {"command"};
				paramValues = new String[] {"delck"};
			}

			if (paramNames != null && paramValues != null) {
				args[5] = paramNames;
				args[6] = paramValues;
				args[0] = "";
				ints[0] = 0;
				startPageRequest(args, extra);
			}
			return true;
		}

		if (url != null && url.startsWith("ext:") && navState != -2) {
			if ("ext:bmk".equals(url)) {
				applyStatus((byte) 4);
			} else if ("ext:shortcut_key".equals(url)) {
				args[0] = "ext:lp:lp_help#key";
				startPageRequest(args, extra);
			} else if ("ext:sms".equals(url)) {
				dispatchEvent((byte) 43, (byte) -1, args);
			} else if ("ext:startpage".equals(url)) {
				updateView();
			} else if ("ext:back".equals(url)) {
				applyStatus((byte) 12);
			} else if ("ext:upload_favo".equals(url)) {
				args[0] = "u:bsu";
				startPageRequest(args, extra);
			} else if ("ext:dwsave".equals(url)) {
				dispatchEvent((byte) 103, (byte) -1, win);
			} else if ("ext:ds".equals(url)) {
				dispatchEvent((byte) 105, (byte) -1, win);
			} else if ("ext:pagesave".equals(url)) {
				dispatchEvent((byte) 108, (byte) -1, win);
			} else if (url.startsWith("ext:dwbywap:")) {
				String dl = url.substring(url.indexOf("||") + "||".length());
				String[] urls = new String[1];
				urls[0] = Geometry.split(dl, "||")[0];
				showDialog(buildListScreen(new String[]{ResourceCache.getString(396)}, ResourceCache.getString(65)), null, null, ResourceCache.getString(70), (byte) -98, urls, ResourceCache.getString(108), (byte) -1, null);
			} else if (url.startsWith("ext:add_dl/")) {
				String[] dlParams = parseAddDlParams(url);
				dispatchCommand(page, dlParams, (byte) 0);
			} else if (url.startsWith("ext:uc_dw:")) {
				handleUcDw(currentPage(), url);
			} else if (url.startsWith("ext:uc_dw_batch:")) {
				handleUcDwBatch(currentPage(), url);
			} else if (url.equals("ext:refresh")) {
				reloadCurrent();
			} else if (url.equals("ext:close_window")) {
				closeCurrentPage();
				refreshScreen();
			} else if (url != null && url.startsWith("ext:web_share")) {
				String postData = url.substring("ext:web_share".length());
				if (postData.startsWith(":")) {
					postData = postData.substring(1);
				}
				dispatchEvent((byte) 31, (byte) -128, postData);
			} else if (url.equals("ext:manager_theme")) {
				closeCurrentPage();
				applyStatus((byte) 6);
			} else if (url.equals("ext:clear_history")) {
				closeCurrentPage();
				applyStatus((byte) 34);
			} else if (url.equals("ext:clear_data")) {
				applyStatus((byte) 34);
			} else if (url.equals("ext:reset_default")) {
				applyStatus((byte) 46);
			} else if (url.equals("ext:feed_back")) {
				closeCurrentPage();
				markDirty(2359418);
				applyStatus((byte) 95);
			} else if (url.equals("ext:help_page")) {
				closeCurrentPage();
				applyStatus((byte) 7);
			} else if (url != null) {
				if (url.startsWith("ext:a:")) {
					String ext_param = url.substring("ext:a:".length());
					args[0] = ext_param;
					ints[0] = 1;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:e:")) {
					String ext_param = url.substring("ext:e:".length());
					args[0] = ext_param;
					ints[0] = 0;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
					boolean isOnly = false;
					if (url.startsWith("ext:as:")) {
						isOnly = true;
					}
					String prefix = isOnly ? "ext:as:" : "ext:es:";
					int idx = url.indexOf(':', prefix.length());
					String wid = url.substring(prefix.length(), idx);
					String text = url.substring(idx + 1, url.length());
					CancelToken.register(wid, 1);
					args[0] = text;
					ints[0] = isOnly ? 1 : 0;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:asb:")) {
					String text = url.substring("ext:asb:".length());
					args[0] = "t:asb:" + text;
					ints[0] = 0;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:lp:")) {
					String s_sufix = url.substring("ext:lp:".length(), url.length());
					int sufix_sound_idx = s_sufix.indexOf('#');
					String s_sufix_sound = sufix_sound_idx == -1 ? s_sufix : s_sufix.substring(0, sufix_sound_idx);
					ItemInfo new_cur_win = null;
					CardList project = page != null ? page : currentPage();
					boolean sufix_is_sep = s_sufix_sound != null && ("ext:lp:" + s_sufix_sound).equals(project.getCurrentCard().url);
					if (!sufix_is_sep || sufix_sound_idx <= 0) {
						new_cur_win = findWindowPage(s_sufix_sound);
						if (new_cur_win == null) {
							new_cur_win = loadLinkPage(s_sufix_sound);
						}
					}

					if (new_cur_win != null) {
						project.showCard(new_cur_win);
					}
					if (sufix_sound_idx > 0) {
						ints[0] = 0;
						ints2[0] = -2;
						startPageRequest(args, extra);
					}
					page.showSubMenu(new_cur_win);
					refreshScreen();
				} else if (url.startsWith("ext:cp:")) {
					String text = url.substring("ext:cp:".length(), url.length());
					pushClipboardText(text, this);
				} else if (url.startsWith("ext:sms")) {
					String text = url.substring("ext:sms".length() + 1);
					String[] text2 = new String[3];
					String[] net_args = Geometry.split(text, "|");
					text2[1] = net_args.length > 0 && net_args[0] != null ? net_args[0] : "";
					text2[0] = net_args.length > 1 && net_args[1] != null ? net_args[1] : "";
					text2[2] = net_args.length > 2 && net_args[2] != null ? net_args[2] : "";
					dispatchEvent((byte) 41, (byte) -128, text2);
				} else if (url.startsWith("ext:wo:")) {
					if (hasScreens()) {
						closeCurrentPage();
					}
					String base_url = url.substring("ext:wo:".length());
					createPageForUrl(base_url);
					refreshScreen();
				} else if (url.equals("ext:nw")) {
					ItemListScreen.getInstance().exit();
				} else if (url.startsWith("ext:check_network")) {
					applyStatus((byte) 39);
				} else if (url.startsWith("ext:settings")) {
					String host_url = page.getCurrentCard().url;
					boolean is_upload_host = SidebarStore.isSidebarDomain(host_url);

					if (is_upload_host) {
						int idx = url.indexOf("/scan_before_dl");
						if (idx != -1) {
							int var_idx = url.indexOf("|false|", idx);
							if (var_idx != -1) {
								SettingsStore.hidden = false;
								showNotice(ResourceCache.getString(241));
							}
						} else {
							idx = url.indexOf("/pre_read_www");
							if (idx != -1) {
								int var_idx = url.indexOf("|false|", idx);
								if (var_idx != -1) {
									SettingsStore.clearFlag(1);
									showNotice(ResourceCache.getString(247));
								} else {
									var_idx = url.indexOf("|true|", idx);
									if (var_idx != -1) {
										SettingsStore.setFlag(1);
										showNotice(ResourceCache.getString(246));
									}
								}
							}
						}

						SettingsStore.resetAndSave();
					}
				} else if (url.startsWith("ext:use_theme:")) {
					dispatchEvent((byte) 15, (byte) -128, url.substring("ext:use_theme:".length()));
				} else if (url.startsWith("ext:delete_theme:")) {
					dispatchEvent((byte) 16, (byte) -128, url.substring("ext:delete_theme:".length()));
				} else if (url.startsWith("ext:cf:")) {
					String[] confirm_args = Geometry.split(url.substring("ext:cf:".length()), "ext:cf:");
					String dialog_title = null;
					String confirm_text = null;
					String cancel_text = null;
					String rel_url1 = null;
					String rel_url2 = null;
					String alert_text = null;
					String post_data1 = null;
					String post_data2 = null;

					if (confirm_args != null && confirm_args.length > 0) {
						if (confirm_args.length > 1) {
							alert_text = confirm_args[1];
						}

						String[] confirm_idx = Geometry.split(confirm_args[0], "`");

						if (confirm_idx != null && confirm_idx.length > 0) {
							dialog_title = confirm_idx[0];

							if (confirm_idx.length > 1 && confirm_idx[1] != null) {
								int idx = confirm_idx[1].indexOf(':');
								if (idx != -1) {
									confirm_text = confirm_idx[1].substring(0, idx);
									rel_url1 = confirm_idx[1].substring(idx + 1);
								}
							}

							if (confirm_idx.length > 2 && confirm_idx[2] != null) {
								int idx = confirm_idx[2].indexOf(':');
								if (idx != -1) {
									cancel_text = confirm_idx[2].substring(0, idx);
									rel_url2 = confirm_idx[2].substring(idx + 1);
								}
							}

							post_data1 = confirm_idx.length > 3 ? confirm_idx[3] : null;
							post_data2 = confirm_idx.length > 4 ? confirm_idx[4] : null;
						}
					}

					args[0] = Geometry.isNotEmpty(rel_url1) ? Geometry.resolve(win.baseUrl, rel_url1) : alert_text;

					Object[] var_args = new Object[args.length];
					System.arraycopy(args, 0, var_args, 0, var_args.length);

					var_args[0] = Geometry.isNotEmpty(rel_url2) ? Geometry.resolve(win.baseUrl, rel_url2) : post_data1 == null ? null : alert_text;

					showAlert(dialog_title, confirm_text, new Object[]{args, extra, post_data1}, cancel_text, new Object[]{var_args, extra, post_data2});
				} else if (url.startsWith("ext:fresh_us_data")) {
					String host_url = page.getCurrentCard().url;
					boolean is_upload_host = SidebarStore.isSidebarDomain(host_url);

					if (is_upload_host) {
						handleError((byte) -56, (byte) -1, null);
					}
				} else if (url.startsWith("ext:add_favorite")) {
					startTask();
				} else if (url.startsWith("ext:dwo_new:")) {
					resetState();
					DownloadListController downloadModle = DownloadListController.instance;
					downloadModle.addDownload(url);
					downloadModle.onPause();
				} else if (url.startsWith("ext:dwlist_offline")) {
					closeCurrentPage();
					resetState();
					DownloadListController downloadModle = DownloadListController.instance;
					downloadModle.onPause();
				} else if (url.startsWith("ext:dl_by_netdisk:")) {

					handleNetdiskLink(url, page);
				} else if (url.equals("ext:flow_stat_clear_data")) {

					int type = win.type;

					if (type == 1) {
						SidebarStore.resetStats(true);
					}
				}
			}

			return true;
		}

		boolean isInputResult = url != null && Geometry.isNotEmpty(inputText);
		if (a2SubmitUrl == null && !isInputResult && navState != -1 && !page.getCurrentCard().isLocked() && matchesCurrentPage(url, page)) {
			return true;
		}

		return false;
	}

	public final boolean handleTelUrl(String url) {
		int i_ext_link_type;

		if (url != null && (i_ext_link_type = url.startsWith("tel:") ? 4 : (url.startsWith("ext:tel/")) ? 8 : (url.startsWith("wtai://wp/mc;")) ? 13 : -1) != -1) {
			String url_path = url.substring(i_ext_link_type);
			SidebarStore.telCount++;
			openUrlBox(url_path);
			
			return true;
		}
		else{
			return false;
		}
	}

	private boolean handleRtspUrl(String ext_link_url) {
		if (!Geometry.isEmpty(ext_link_url) && ext_link_url.startsWith("rtsp:")) {
			handlePlatformFailure(ext_link_url);
			return true;
		}
		else{
			return false;
		}
	}

	private boolean handleSmsUrl(String ext_link_url) {
		if (!Geometry.isEmpty(ext_link_url) && (ext_link_url.startsWith("sms:") || ext_link_url.startsWith("smsto:"))) {
			boolean handled = false;
			if (Geometry.isNotEmpty(ext_link_url)) {
				String number = "";
				String content = "";
				int idx = ext_link_url.indexOf(':');
				int idx2;
				// 号码后的分隔符也接受全角逗号与全角问号
				if ((idx2 = ext_link_url.indexOf(44)) == -1) {
					idx2 = ext_link_url.indexOf('\uFF0C');
				}
				int queryIdx;
				if ((queryIdx = ext_link_url.indexOf(63)) == -1) {
					queryIdx = ext_link_url.indexOf('\uFF1F');
				}
				if (idx != -1) {
					if (idx2 != -1) {
						if (idx2 - 1 > idx) {
							number = ext_link_url.substring(idx + 1, idx2);
						}
					} else if (queryIdx != -1 && idx < queryIdx) {
						number = ext_link_url.substring(idx + 1, queryIdx);
					} else if (ext_link_url.indexOf("body=") == -1) {
						number = ext_link_url.substring(idx + 1);
					}
				}

				if ((idx = ext_link_url.indexOf("body=")) != -1) {
					content = ext_link_url.substring(idx + 5);
				}

				if (Geometry.isNotEmpty(content)) {
					try {
						content = Geometry.urlDecode(content, "UTF-8");
					} catch (Exception e) {
					}
				}

				SidebarStore.smsCount++;
				handled = true;
				number = Geometry.stripNumber(number);
				sendSms(number, content, null);
			}
			return handled;
		}
		else{
			return false;
		}
	}

	private boolean openCachedPage(int cache_mode, String url, CardList project) {
		boolean is_hit_page;
		if (is_hit_page = tryLoadPage(cache_mode, url, project)) {
			CancelToken.register(new Geometry(url).host, 0);
		}

		return is_hit_page;
	}

	private boolean tryLoadPage(int i_net_mode, String ext_link_url, CardList project) {
		boolean hit_page = false;

		try {
			ItemInfo is_have_cur_win = project.findCard(ext_link_url);
			if (is_have_cur_win != null) {
				hit_page = true;

				is_have_cur_win.clearFlag(0);
				project.showCard(is_have_cur_win);
				CancelToken dTask;

				matchesCurrentPage(ext_link_url, project);

				if (!is_have_cur_win.hasFlag(0) && (dTask = project.task) != null && is_have_cur_win.equals(dTask.owner)) {
					try {
						dTask.cancel(1);
						dTask.cancel(2);
					}
					catch (Exception e) {
					}
				}

				project.updateLayout();
				addHistoryEntry(is_have_cur_win, (String) null);

				if (is_have_cur_win.pendingMessage != null) {
					CancelToken.messages.addElement(Geometry.concat(is_have_cur_win.pendingMessage[1], "\n", is_have_cur_win.url, "\n", is_have_cur_win.pendingMessage[0]));
				}

				is_have_cur_win.pendingMessage = null;
				if (!is_have_cur_win.isComplete() && is_have_cur_win.pendingLink != null && is_have_cur_win.pendingData != null || i_net_mode == 0 && SettingsStore.isFlagTwo() || i_net_mode == 1 && SettingsStore.isFlagOne()) {
					startDownloadIfNeeded(project, is_have_cur_win);
				}
			}
		} catch (Exception e) {
		}
		
		return hit_page;
	}

	/**
	 * 页面带有待取回的链接时，为其另建一页并发起请求；链接只指向本页锚点时不处理。
	 */
	public final boolean startDownloadIfNeeded(CardList pg, ItemInfo win) {
		if (win == null || win.pendingData == null || win.pendingLink == null) {
			return false;
		}

		if (win.checkFlag(0)) {
			return false;
		}

		Object[] ext_box = win.document.buildRequest(win.pendingLink, 2);
		int i_idx;
		String tmp_url;
		if ((i_idx = (tmp_url = (String) ext_box[0]).indexOf('#')) != -1) {
			if (win.url.equals(tmp_url.substring(0, i_idx))) {
				return false;
			}
		}

		ItemInfo pull_win = PageNavigator.scopeFor(((int[]) ext_box[9])[0]);
		pull_win.pendingMessage = win.pendingMessage;
		pull_win.setFlag(0);
		pg.putCard(pull_win, (String) ext_box[0]);
		startPageRequest(ext_box, PageNavigator.createContextFull(pg, win, 0, pull_win));
		return true;
	}

	/**
	 * 判断带 # 锚点的地址是否落在当前页内，找到锚点时滚动到其位置。
	 */
	public final boolean matchesCurrentPage(String base_url, CardList pg) {
		boolean mabybe_have_input_suffix = false;
		int ext_flow_suffix_idx;
		if (base_url != null && pg != null && (ext_flow_suffix_idx = base_url.lastIndexOf('#')) != -1) {
			String ext_flow_suffix = base_url.substring(ext_flow_suffix_idx + 1, base_url.length());
			String ext_flow_prefix = base_url.substring(0, ext_flow_suffix_idx);
			ItemInfo idx = pg.getCurrentCard();
			String ori_a_7 = idx.url;
			if (ori_a_7 != null && (ext_flow_suffix_idx = ori_a_7.lastIndexOf('#')) != -1) {
				ori_a_7 = ori_a_7.substring(0, ext_flow_suffix_idx);
			}

			if (Geometry.isEmpty(ori_a_7)) {
				return false;
			}

			String ori_a_7_full_host = new Geometry(ori_a_7, false).fullHost();
			if (ext_flow_suffix == null || ext_flow_suffix.length() == 0) {
				mabybe_have_input_suffix = ext_flow_prefix.equals(ori_a_7_full_host);
				return mabybe_have_input_suffix;
			}

			if (ext_flow_prefix.length() == 0 || ext_flow_prefix.equals(ori_a_7_full_host)) {
				boolean is_input_suffix = false;
				LayoutNode[] maybe_ext_flow_suffix_node = new LayoutNode[]{idx.rootNode};
				int[] maybe_ext_flow_suffix_hitlist = new int[1];
				maybe_ext_flow_suffix_hitlist[0] = -1;

				while(true) {
					byte[] maybe_cur_matched_node_hitlist = idx.document.findNode(idx.rootNode, 134217728L, null, maybe_ext_flow_suffix_node, maybe_ext_flow_suffix_hitlist, 1);
					if (maybe_cur_matched_node_hitlist != null && ext_flow_suffix.equals(LayoutNode.readText(maybe_cur_matched_node_hitlist, ItemInfo.markerFiveB, 0))) {
						byte[] maybe_cur_body_matched = maybe_cur_matched_node_hitlist;
						if (!idx.hasBody()) {
							maybe_cur_body_matched = idx.document.findNode(idx.rootNode, -281459114167557L, null, maybe_ext_flow_suffix_node, maybe_ext_flow_suffix_hitlist, 1);
						}

						if (maybe_cur_body_matched != null) {
							int[] anchorPos;
							if (maybe_cur_body_matched != null) {
								anchorPos = idx.locate(maybe_ext_flow_suffix_node[0], maybe_ext_flow_suffix_hitlist[0]);
								idx.scrollTo(anchorPos[0], anchorPos[1] - 2);
							}

							is_input_suffix = true;
							repaintArea(2359418);
						}
						break;
					} else if (maybe_cur_matched_node_hitlist == null) {
						break;
					}
				}

				mabybe_have_input_suffix = is_input_suffix || ext_flow_prefix.length() == 0;
			}

			if (ext_flow_prefix.startsWith("ext:lp:")) {
				mabybe_have_input_suffix = true;
			}
		}

		return mabybe_have_input_suffix;
	}

	public final ItemInfo findWindowPage(String wait_open_page) {
		ItemInfo cur_win = null;
		if (Geometry.isEmpty(wait_open_page)) {
			return null;
		} else {
			String diff_scheme_prefix = "ext:lp:";
			int count = this.entryList == null ? 0 : this.entryList.size();

			for(int i = 0; i < count; ++i) {
				Object[] entry = (Object[])this.entryList.elementAt(i);
				String entryUrl = (String) entry[0];
				if (entryUrl.startsWith(diff_scheme_prefix) && wait_open_page.equals(entryUrl.substring(diff_scheme_prefix.length(), entryUrl.length()))) {
					BookmarkScreen.openIfBookmarkPage((ItemInfo)entry[2]);
					cur_win = createStartPageItem();
					currentPage().chooseOption(cur_win, i);
					break;
				}
			}

			return cur_win;
		}
	}

	public final void openDefaultPage2() {
		String message = ResourceCache.getString(427);
		showMessage(message, null);
	}

	private void openHistoryPage() {
		openPage("ext:lp:lp_history", 0);
	}

	private void openHelpPage() {
		openPage("ext:lp:lp_help", 0);
	}

}
