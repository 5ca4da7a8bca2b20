/*
 * Turns server response bytes into app objects and static settings, using a PullReader as one
 * shared cursor. Each public entry point wraps the bytes in a stream and calls parseStatusHeader,
 * then loops with next() until it returns 3, dispatching on tag names to private helpers. Each
 * helper consumes its own element's children on the same reader, so every helper must finish its
 * element before the caller's loop calls next() again. Parsed values go into returned objects and
 * also into static fields of AppConfig, Tracker, UpgradeScreen and ServerSettings. Failures are
 * mostly caught inside the parser that hit them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ResponseParser {

	/**
	 * Advances twice and reads status from the element reached, then collects reason from its
	 * children and steps once more. The caller continues on the returned reader. Exceptions are
	 * swallowed, so the reader comes back wherever it stopped, and target gets status and reason
	 * only if the header parsed fully. All synchronized methods here share the class lock, and
	 * nested calls re-enter it.
	 */
	private static synchronized PullReader parseStatusHeader(InputStream in, Object target) {
		PullReader pr = new PullReader();
		String status = null, reason = null;
		try {
			pr.open(in, "UTF-8");
			pr.next();
			pr.next();
			for (int i=0; i < pr.attributeCount; i++) {
				String name = pr.attributeName(i);
				// If status appears more than once among the attributes, the last one wins.
				if (name.equals("status")) status = pr.attributeValue(i);
			}
			// Children other than reason are skipped whole, so their nested content never reaches
			// this loop.
			while (pr.next() != 3) {
				String tagName = pr.tagName;
				if (tagName.equals("reason")) reason = pr.readText();
				else pr.skip();
			}
			pr.next();
			// With a null target or any other type, status and reason are dropped.
			if (target instanceof UpgradeScreen) {
				UpgradeScreen upgrade = (UpgradeScreen)target;
				upgrade.result = status;
				upgrade.noticeText = reason;
			}
			else if (target instanceof PageCommand) {
				PageCommand cmd = (PageCommand)target;
				cmd.status = status;
			}
		}
		catch (Exception e) {
		}
		return pr;
	}

	// returns the np list from the config response
	public static synchronized Vector parseConfig(byte[] response, UpgradeScreen upgrade) {
		// A null response gives null, not an empty Vector, so callers must handle both results.
		if (response == null) return null;
		Vector papers = new Vector(1,1);
		try {
			InputStream in = new ByteArrayInputStream(response);
			// The header fills upgrade.result and upgrade.noticeText. Several branches below also
			// write to upgrade directly, so it must be non-null when those tags appear; otherwise
			// the NullPointerException is caught at the end and the list is emptied.
			PullReader pr = parseStatusHeader(in, upgrade);
			// Advances one more event past where parseStatusHeader left the reader before the
			// entry loop starts reading config tags.
			pr.next();
			while (pr.next() != 3) {
				String tagName = pr.tagName;
				if (tagName.equals("clientId")) {
					AppConfig.clientId = pr.readText();
				}
				else if (tagName.equals("baseUrl")) {
					// Both the active and the fallback base URL get the same value.
					AppConfig.baseUrl = AppConfig.fallbackBaseUrl = pr.readText();
				}
				else if (tagName.equals("appUpgradeUrl")) {
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						if (name.equals("optional")) {
							// Only the exact string "Y" counts as true; "y", "N" or anything else
							// gives false. The same rule holds for every Y flag below.
							upgrade.upgradeOptional = pr.attributeValue(i).equals("Y") ? true : false;
						}
					}
					upgrade.actionUrl = pr.readText();
				}
				else if (tagName.equals("nfNpListUrl")) {
					UpgradeScreen.npListUrl = pr.readText();
				}
				else if (tagName.equals("splashUpgradeUrl")) {
					// splashFlag is taken from the first attribute by position, whatever its name.
					// A tag with no attributes throws, and the catch empties the returned list.
					AppConfig.splashFlag = pr.attributeValue(0);
					upgrade.splashUpgradeUrl = pr.readText();
				}
				else if (tagName.equals("friendSMS")) {
					UpgradeScreen.friendSms = pr.readText();
				}
				else if (tagName.equals("sharePopupLink")) {
					AppConfig.sharePopupLink = pr.readText();
				}
				else if (tagName.equals("family")) {
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("key")) AppConfig.familyKey = value;
						else if (name.equals("nameEng")) AppConfig.familyNameEng = value;
						else if (name.equals("npListVer")) AppConfig.familyNpListVer = value;
						else if (name.equals("groupByLang")) AppConfig.groupByLang = value.equals("Y") ? true : false;
						else if (name.equals("downloadLogo")) AppConfig.downloadLogo = value.equals("Y") ? true : false;
					}
					// The family's children replace papers entirely, dropping any np entries added
					// earlier; np tags that come later append to this new list.
					papers = parseNpItems(pr);
					upgrade.hasFamily = true;
				}
				else if (tagName.equals("np")) {
					NetworkProvider np = new NetworkProvider();
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("key")) np.key = value;
						else if (name.equals("nameEng")) np.name = value;
						else if (name.equals("nameUni")) np.title = value;
						else if (name.equals("language")) np.language = value;
						else if (name.equals("inFamily")) np.inFamily = value.equals("Y") ? true : false;
						else if (name.equals("ctListVer")) np.ctListVer = value;
						else if (name.equals("dispLang")) np.dispLang = value;
						else if (name.equals("isPhoneFont")) np.phoneFont = value.equals("Y") ? true : false;
						else if (name.equals("isNaviPhoneFont")) np.naviPhoneFont = value.equals("Y") ? true : false;
						else if (name.equals("groupDisp")) np.groupDisp = value;
					}
					// Top-level np entries always pass false for hunt mode, so their ct and clCt
					// items are always kept.
					parseNpContents(pr, np, false);
					papers.addElement(np);
					upgrade.hasNp = true;
				}
				else if (tagName.equals("shareMsg")) {
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						if (name.equals("replaceText"))
							AppConfig.shareReplaceText = pr.attributeValue(i);
					}
					AppConfig.shareMsg = pr.readText();
				}
				else if (tagName.equals("clReportLink")) {
					// The text is read only to move the reader past this element.
					pr.readText();
				}
				else if (tagName.equals("feedBackLink")) {
					AppConfig.feedbackLink = pr.readText();
				}
				else if (tagName.equals("adengine")) {
					// enabled starts empty, so an adengine tag without an enabled attribute turns
					// tracking off.
					String enabled = "";
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("app-id")) Tracker.appId = value;
						else if (name.equals("enabled")) enabled = value;
						else if (name.equals("p1index")) Tracker.p1Index = Integer.parseInt(value);
						else if (name.equals("p2index")) Tracker.p2Index = Integer.parseInt(value);
					}
					Tracker.endpoint = pr.readText();
					// Makes sure the endpoint has a query separator, e.g. "host/t" becomes
					// "host/t?", while "host/t?a=1" is left as is.
					if (Tracker.endpoint.indexOf('?') == -1) Tracker.endpoint += "?";
					Tracker.setEnabled(enabled.equals("1") ? true : false);
				}
				else if (tagName.equals("registration")) {
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("status")) AppConfig.isRegistered = value.equals("Y") ? true : false;
						else if (name.equals("optional")) value.equals("Y");
					}
					AppConfig.registrationLink = pr.readText();
				}
				else {
					// Unknown tags are skipped with all their children, so new server tags don't
					// break the loop.
					pr.skip();
				}
			}
		}
		catch (Exception e) {
			// Any failure clears the collected entries, but static fields already set above keep
			// their new values.
			papers.removeAllElements();
		}
		return papers;
	}

	/**
	 * Accepts either a reader already positioned by an earlier header parse or raw bytes. When pr
	 * is non-null, response is ignored.
	 */
	public static synchronized Vector parseNpList(PullReader pr, byte[] response) {
		Vector papers = new Vector(1,1);
		try {
			// this operates on the same instance of pull reader used for getting the status header
			if (pr == null) {
				InputStream in = new ByteArrayInputStream(response);
				pr = parseStatusHeader(in, null);
			}
			// Each element at this level sets the family key and name, then parseNpItems consumes
			// its children. With several such elements, only the last one's list is returned.
			while (pr.next() != 3) {
				for (int i=0; i < pr.attributeCount; i++) {
					String name = pr.attributeName(i);
					String value = pr.attributeValue(i);
					if (name.equals("key")) AppConfig.familyKey = value;
					else if (name.equals("nameEng")) AppConfig.familyNameEng = value;
				}
				papers = parseNpItems(pr);
			}
		}
		catch (Exception e) {
		}
		// Exceptions are swallowed, so the caller gets the last list assigned before the failure,
		// possibly empty.
		return papers;
	}

	/**
	 * Builds one NetworkProvider per child element until next() returns 3. On failure it returns
	 * the providers parsed so far.
	 */
	private static synchronized Vector parseNpItems(PullReader pr) {
		Vector papers = new Vector(1,1);
		try {
			int i = 0;
			while (pr.next() != 3) {
				NetworkProvider np = new NetworkProvider();
				for (int j=0; j < pr.attributeCount; j++) {
					String name = pr.attributeName(j);
					String value = pr.attributeValue(j);
					if (name.equals("key")) np.key = value;
					else if (name.equals("nameEng")) np.name = value;
					else if (name.equals("nameUni")) np.title = value;
					else if (name.equals("language")) np.language = value;
					else if (name.equals("inFamily")) np.inFamily = value.equals("Y") ? true : false;
					else if (name.equals("ctListVer")) np.ctListVer = value;
					else if (name.equals("dispLang")) np.dispLang = value;
					else if (name.equals("isPhoneFont")) np.phoneFont = value.equals("Y") ? true : false;
					else if (name.equals("isNaviPhoneFont")) np.naviPhoneFont = value.equals("Y") ? true : false;
					else if (name.equals("groupDisp")) np.groupDisp = value;
				}
				// Hunt mode applies when AppConfig.fKey is "hunt". Writing the comparison as
				// "hunt".equals keeps a null fKey from throwing.
				parseNpContents(pr, np, "hunt".equals(AppConfig.fKey) ? true : false);
				// Indexes follow document order from zero, e.g. three children get 0, 1 and 2.
				np.index = i++;
				papers.addElement(np);
			}
		}
		catch (Exception e) {
		}
		return papers;
	}

	// reads the np image link and its ct/clCt content entries
	private static void parseNpContents(PullReader pr, NetworkProvider np, boolean isHuntMode) {
		try {
			int i = 0;
			while (pr.next() != 3) {
				String tag = pr.tagName;
				if (tag.equals("titleImg")) {
					pr.readText();
				}
				else if (tag.equals("imgLink")) {
					np.logoUrl = pr.readText();
				}
				else if (tag.equals("ct") || tag.equals("clCt")) {
					if (isHuntMode) {
						// skip() consumes the whole ct element, and continue keeps the item out of
						// np.items. Skipped items don't use up an index.
						pr.skip();
						continue;
					}
					// ct and clCt elements produce the same kind of item.
					ContentItem ct = new ContentItem();
					for (int j=0; j < pr.attributeCount; j++) {
						String name = pr.attributeName(j);
						String value = pr.attributeValue(j);
						if (name.equals("key")) ct.key = value;
						else if (name.equals("nameEng")) ct.name = value;
						else if (name.equals("nameUni")) ct.title = value;
						else if (name.equals("link")) ct.link = value + (AdFlags.extendedParams ? "" : "&numAds=1");
						else if (name.equals("optional")) ct.hidden = value.equals("Y") ? true : false;
					}
					// The item's own children are read or skipped only to move the reader past the
					// ct element. Their values are not kept.
					while (pr.next() != 3) {
						String tagName = pr.tagName;
						if (tagName.equals("titleImg")) {
							pr.readText();
						}
						else if (tagName.equals("imgLink")) {
							pr.readText();
						}
						else {
							pr.skip();
						}
					}
					// Item indexes within one provider count from zero, in document order.
					ct.index = i++;
					np.items.addElement(ct);
				}
				else {
					pr.skip();
				}
			}
		}
		catch (Exception e) {
			// The trace is printed and np keeps the items parsed so far. The caller's reader stays
			// wherever the failure left it.
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no formPopup is found, when its form has no items, or on any failure.
	 */
	public static DataBlock parseFormPopup(byte[] resp) {
		DataBlock popup = null;
		try {
			InputStream in = new ByteArrayInputStream(resp);
			PullReader pr = parseStatusHeader(in, null);
			// The outer elements give welcomeText from their text attribute. The inner loop reads
			// their children.
			while (pr.next() != 3) {
				for (int i=0; i < pr.attributeCount; i++) {
					String name = pr.attributeName(i);
					String value = pr.attributeValue(i);
					if (name.equals("text")) AppConfig.welcomeText = value;
				}
				while (pr.next() != 3) {
					String tagName = pr.tagName;
					if (tagName.equals("formPopup")) {
						// If several formPopup elements appear, the last one wins.
						popup = parseFormPopupBody(pr);
					}
					else if (tagName.equals("shareServerUrl")) {
						ServerSettings.shareServerUrl = pr.readText();
					}
				}
			}
		}
		catch (Exception e) {
		}
		return popup;
	}

	/**
	 * Marks the parsed popup as flagged and requiring login.
	 */
	public static DataBlock parseFlaggedFormPopup(byte[] resp) {
		DataBlock popup = null;
		try {
			InputStream in = new ByteArrayInputStream(resp);
			PullReader pr = parseStatusHeader(in, null);
			while (pr.next() != 3) {
				String tagName = pr.tagName;
				if (tagName.equals("formPopup")) {
					// When the popup has no form items the body parser returns null, and this
					// method then returns null as well.
					popup = parseFormPopupBody(pr);
					popup.flaggedPopup = true;
					popup.requiresLogin = true;
				}
			}
		}
		catch (Exception e) {
		}
		return popup;
	}

	/**
	 * Reads status, msg, action and url from the attributes of the element where parseStatusHeader
	 * left the reader. No children are read.
	 */
	public static ItemInfo parseStatusResponse(byte[] resp) {
		ItemInfo info = null;
		try {
			// info is created before any parsing, so a failure later still returns a partly filled
			// object rather than null.
			info = new ItemInfo();
			InputStream in = new ByteArrayInputStream(resp);
			PullReader pr = parseStatusHeader(in, null);
			for (int i=0; i < pr.attributeCount; i++) {
				String name = pr.attributeName(i);
				String value = pr.attributeValue(i);
				if (name.equals("responseType")) {
					// nothing here
				}
				else if (name.equals("status")) {
					info.status = value;
				}
				else if (name.equals("msg")) {
					info.message = value;
				}
				else if (name.equals("action")) {
					info.action = value;
				}
				else if (name.equals("url")) {
					info.url = value;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}


	// responseType goes to commandCode
	public static PageCommand parsePageList(byte[] resp) {
		// cmd is passed to the header parser so that cmd.status is set there.
		PageCommand cmd = new PageCommand();
		ItemButton bottomSlot = null;
		// Regular items are numbered from 1. Navigation entries don't take a number.
		int itemIndex = 1;
		// Slot elements are matched by this tag. It starts as "ad" and becomes "dy" once any item,
		// next, previous or topsearch has been parsed. So "ad" is recognised only before the first
		// entry and "dy" only after it.
		String slotTag = "ad";
		// Every entry of this page gets the same timestamp.
		long now = System.currentTimeMillis();
		try {
			InputStream in = new ByteArrayInputStream(resp);
			PullReader pr = parseStatusHeader(in, cmd);
			for (int i=0; i < pr.attributeCount; i++) {
				String name = pr.attributeName(i);
				String value = pr.attributeValue(i);
				if (name.equals("responseType")) {
					// responseType and listLayout both write commandCode, so whichever comes later
					// in attribute order wins.
					cmd.commandCode = PageCommand.parseCommandCode(value);
				}
				else if (name.equals("listLayout")) {
					cmd.commandCode = PageCommand.parseCommandCode(value);
				}
				else if (name.equals("title")) {
					// not used
				}
				else if (name.equals("showAds")) {
					value.equals("Y");
				}
				else if (name.equals("refreshTime")) {
					// The server gives seconds, e.g. "30" becomes 30000 ms.
					CategoriesScreen.refreshInterval = Integer.parseInt(value) * 1000;
				}
				else if (name.equals("enabled")) {
					Tracker.setEnabled(pr.attributeValue(i).equals("1") ? true : false);
				}
			}
			while (pr.next() != 3) {
				String tag = pr.tagName;
				if (tag.equals("img")) {
					continue;
				}
				else if (tag.equals("imgLink")) {
					cmd.imageLink = pr.readText();
				}
				else if (tag.equals("baseUrl")) {
					pr.readText();
				}
				else if (tag.equals("item") || tag.equals("next") || tag.equals("previous") || tag.equals("topsearch")) {
					slotTag = "dy";
					PageEntry pe = new PageEntry();
					pe.timestamp = now;
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("title")) pe.title = value;
						else if (name.equals("layout")) pe.kind = AdFlags.extendedParams ? Short.parseShort(value) : 1;
						else if (name.equals("uid")) pe.key = value;
						else if (name.equals("action")) pe.type = PageCommand.parseCommandCode(value);
						else if (name.equals("showImage")) pe.type = PageCommand.parseCommandCode(value);
						else if (name.equals("pageLayout")) pe.type = PageCommand.parseCommandCode(value);
						else if (name.equals("refreshTime")) pe.delayMs = Integer.parseInt(value) * 1000;
						else if (name.equals("showAds")) pe.showAds = value.equals("Y");
						else if (name.equals("link")) pe.link = value;
						else if (name.equals("method")) pe.method = value;
						else if (name.equals("value")) pe.value = value;
						else if (name.equals("share")) {
							// Any value other than exactly "N" makes the entry shareable,
							// including an empty string.
							pe.shareable = !(value.equals("N"));
						}
						else if (name.equals("isReg")) {
							// isReg also updates the app-wide registration flag, so the last entry
							// carrying it decides AppConfig.isRegistered.
							AppConfig.isRegistered = value.equals("Y");
							pe.notRegistered = !AppConfig.isRegistered;
						}
					}
					while (pr.next() != 3) {
						String tagName = pr.tagName;
						if (tagName.equals("img")) {
							continue;
						}
						else if (tagName.equals("imgLink") && cmd.commandCode != 6) {
							pe.imageUrl = pr.readText();
						}
						else if (tagName.equals("pgImgLink") && cmd.commandCode == 6) {
							pe.imageUrl = pr.readText();
						}
						else if (tagName.equals("icon")) {
							continue;
						}
						else if (tagName.equals("iconLink") && cmd.commandCode != 6) {
							for (int j=0; j < pr.attributeCount; j++) {
								String name = pr.attributeName(j);
								String value = pr.attributeValue(j);
								// A non-numeric width or height throws and ends the whole page
								// parse, so parsePageList returns null.
								if (name.equals("width")) pe.imageWidth = Integer.parseInt(value);
								else if (name.equals("height")) pe.imageHeight = Integer.parseInt(value);
							}
							pe.iconUrl = pr.readText();
						}
						else if (tagName.equals("pgiconLink") && cmd.commandCode == 6) {
							for (int j=0; j < pr.attributeCount; j++) {
								String name = pr.attributeName(j);
								String value = pr.attributeValue(j);
								if (name.equals("width")) pe.imageWidth = Integer.parseInt(value);
								else if (name.equals("height")) pe.imageHeight = Integer.parseInt(value);
							}
							pe.iconUrl = pr.readText();
						}
						else if (tagName.equals("link")) {
							pe.url = pr.readText();
						}
						else if (tagName.equals("data")) {
							if (pr.attributeCount > 0) {
								String att = pr.attributeValue(0);
								// Attribute 0 is checked by position, whatever its name.
								if ("Y".equals(att) || "Y".equals(att)) pe.collapsible = true;
							}
							// Body text is stored as UTF-8 bytes.
							pe.bodyBytes = pr.readText().getBytes("UTF-8");
						}
						else if (tagName.equals("text")) {
							// bodyParts holds byte arrays for text and Strings for table, in document
							// order, so readers must check each element's type.
							pe.bodyParts.addElement(pr.readText().getBytes("UTF-8"));
						}
						else if (tagName.equals("table")) {
							pe.bodyParts.addElement("<table>" + pr.readText() + "</table>");
						}
						else if (tagName.equals("moreLink")) {
							for (int j=0; j < pr.attributeCount; j++) {
								String name = pr.attributeName(j);
								String value = pr.attributeValue(j);
								if (name.equals("link")) pe.linkUrl = value;
								else if (name.equals("isDummy")) pe.linkHidden = value.equals("Y") ? true : false;
								else if (name.equals("waitText")) pe.waitText = value;
							}
							pe.moreLabel = pr.readText();
						}
						else if (tagName.equals("search")) {
							parseSearch(pr, pe, null);
						}
						else if (tagName.equals("advancedSearch")) {
							parseAdvancedSearch(pr, pe, null);
						}
						else if (tagName.equals("defaultList")) {
							parseDefaultList(pr, pe, null);
						}
						else if (tagName.equals("contact")) {
							int N = pr.attributeCount;
							// A contact takes its name from the text attribute and its form from a
							// formPopup child. It is added to links even when it has neither.
							NamedResource contact = new NamedResource();
							for (int j=0; j < N; j++) {
								String name = pr.attributeName(j);
								String value = pr.attributeValue(j);
								if (name.equals("text")) contact.name = value;
							}
							while (pr.next() != 3) {
								if (pr.tagName.equals("formPopup")) {
									contact.resource = parseFormPopupBody(pr);
									// A contact popup without form items is null: the contact has
									// no form.
									if (contact.resource != null) contact.resource.fromContact = true;
								}
							}
							pe.links.addElement(contact);
						}
						else if (tagName.equals("formPopup")) {
							pe.popup = parseFormPopupBody(pr);
							// parseFormPopupBody returns null for a popup without form items: the
							// entry then has no popup.
							if (pe.popup != null) pe.popup.flaggedPopup = true;
						}
						else {
							pr.skip();
						}
					}
					// next, previous and topsearch entries, and any entry with a popup, count as
					// navigation: they get the numAds suffix and no index. For example, item,
					// next, item gives indexes 1, none and 2.
					if (tag.equals("next") || tag.equals("previous") || tag.equals("topsearch") || pe.popup != null) {
						pe.link += AdFlags.extendedParams ? "" : "&numAds=1";
						pe.navigation = true;
					} else {
						pe.index = itemIndex++;
					}
					cmd.items.addElement(pe);
				}
				else if (tag.equals("subscription")) {
					// The subscription id becomes the command's subscriptionId and the key under
					// which the record is registered.
					ItemRecord ir = parseSubscription(pr);
					cmd.subscriptionId = ir.label;
					SubscriptionRegistry.put(cmd.subscriptionId, ir);
				}
				else if (tag.equals("formPopup")) {
					DataBlock popup = parseFormPopupBody(pr);
					// Top-level popups are queued rather than attached to the page. A popup
					// without form items is null and is not queued.
					if (popup != null) TaskQueue.enqueue(popup);
				}
				else if (tag.equals("search")) {
					parseSearch(pr, null, cmd);
				}
				else if (tag.equals("advancedSearch")) {
					parseAdvancedSearch(pr, null, cmd);
				}
				else if (tag.equals("defaultList")) {
					parseDefaultList(pr, null, cmd);
				}
				else if (tag.equals(slotTag)) {
					// parseSlot consumes the slot element. Where it lands depends on the position
					// parsed from it.
					ItemButton slot = parseSlot(pr);
					// position 0 goes first, 1 near the middle, 2 is added after all items
					switch (slot.slot) {
						case 0:
							cmd.items.insertElementAt(slot, 0);
							break;
						case 1: {
							// For position 1 with more than 3 entries, pos is 3 if the first entry
							// is a slot and 2 otherwise. With 3 entries pos is 1. With 0 entries
							// pos is 0, which fails the bounds check, so the slot is appended.
							int pos = cmd.items.size() > 3 ? (cmd.items.elementAt(0) instanceof ItemButton ? 3 : 2) : cmd.items.size() / 2;
							if (pos >= 0 && pos < cmd.items.size()) cmd.items.insertElementAt(slot, pos);
							else cmd.items.addElement(slot);
							break;
						}
						case 2:
							// Only the last position-2 slot is kept. It is added after the loop.
							bottomSlot = slot;
							break;
						default:
							cmd.items.addElement(slot);
							break;
					}
				}
				else if (tag.equals("registration")) {
					while (pr.next() != 3) {
						if (pr.tagName.equals("formPopup")) {
							AppConfig.registrationPopup = parseFormPopupBody(pr);
							// A registration popup without form items is null: there is none.
							if (AppConfig.registrationPopup != null) {
								AppConfig.registrationPopup.flaggedPopup = true;
								AppConfig.registrationPopup.requiresLogin = true;
							}
						}
					}
				}
				else {
					pr.skip();
				}
			}
			// The bottom slot goes last, after every entry and every other slot.
			if (bottomSlot != null) cmd.items.addElement(bottomSlot);
		}
		catch (Exception e) {
			// Any failure discards the whole command. Static fields and queued popups set before
			// the failure remain.
			cmd = null;
		}
		return cmd;
	}

	/**
	 * Builds an ItemButton from a slot element's attributes and children. On failure it prints the
	 * trace and returns what was filled so far.
	 */
	private static ItemButton parseSlot(PullReader pr) {
		ItemButton btn = new ItemButton();
		int keyIndex = 0;
		int targetIndex = 0;
		try {
			for (int i=0; i < pr.attributeCount; i++) {
				String name = pr.attributeName(i);
				String value = pr.attributeValue(i);
				// A type attribute can be overridden by a later type child element.
				if (name.equals("position")) btn.slot = ItemButton.parsePosition(value);
				else if (name.equals("type")) btn.kind = ItemButton.parseType(value);
				else if (name.equals("width")) btn.width = Integer.parseInt(value);
				else if (name.equals("height")) btn.height = Integer.parseInt(value);
				else if (name.equals("span")) btn.ttl = Integer.parseInt(value);
			}
			while (pr.next() != 3) {
				String tag = pr.tagName;
				if (tag.equals("type")) {
					btn.kind = ItemButton.parseType(pr.readText());
				}
				else if (tag.equals("content")) {
					while (pr.next() != 3) {
						String tagName = pr.tagName;
						if (tagName.equals("text")) {
							btn.text = pr.readText();
						}
						else if (tagName.equals("imgLink")) {
							btn.imageLink = pr.readText();
							// The image is fetched during parsing, and the value returned by
							// execute is stored in btn.data. A later imgData tag would replace it,
							// and the reverse also holds.
							HttpRequest hr = new HttpRequest(0, btn.imageLink, "GET", null, 1, null, false);
							btn.data = HttpClient.getInstance().execute(hr);
						}
						else if (tagName.equals("imgData")) {
							btn.data = ImageDataDecoder.decode(pr.readText());
						}
						else {
							pr.skip();
						}
					}
				}
				else if (tag.equals("altText")) {
					btn.altText = pr.readText();
				}
				else if (tag.equals("action")) {
					while (pr.next() != 3) {
						if (pr.tagName.equals("a")) {
							// The key comes from the first attribute by position. More a elements
							// than actionKeys or targets can hold throw, ending the slot with
							// what was read so far.
							btn.actionKeys[keyIndex++] = pr.attributeValue(0);
							btn.targets[targetIndex++] = pr.readText();
						}
						else if (pr.tagName.equals("formPopup")) {
							// The popup is null if its form has no items.
							btn.popup = parseFormPopupBody(pr);
						}
						else {
							pr.skip();
						}
					}
				}
				else if (tag.equals("beaconUrl")) {
					btn.beacon = pr.readText();
				}
				else if (tag.equals("landingUrl")) {
					btn.landingUrl = pr.readText();
				}
				else {
					pr.skip();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return btn;
	}

	// if either pe or cmd is not null, parse
	// a search type item.
	// if pe is not null, it's an item inside a channel.
	// if cmd is not null, it's a top-level search object
	private static void parseSearch(PullReader pr, PageEntry pe, PageCommand cmd) {
		try {
			// Callers pass exactly one of pe and cmd. cmd takes priority; with both null, the
			// first attribute throws and nothing is set.
			int N = pr.attributeCount;
			if (cmd != null) {
				for (int i=0; i < N; i++) {
					String name = pr.attributeName(i);
					if (name.equals("exText")) {
						cmd.exText = pr.attributeValue(i);
					}
					else if (name.equals("buttonText")) {
						cmd.buttonText = pr.attributeValue(i);
					}
					else if (name.equals("name")) {
						cmd.searchName = pr.attributeValue(i);
					}
					else if (name.equals("value")) {
						cmd.searchValue = pr.attributeValue(i);
						// Stored values pass through StringUtil.normalize.
						cmd.searchValue = StringUtil.normalize(cmd.searchValue);
					}
					else if (name.equals("link")) {
						cmd.searchLink = pr.attributeValue(i);
					}
					else if (name.equals("method")) {
						cmd.searchMethod = pr.attributeValue(i);
					}
					else if (name.equals("defaultval")) {
						cmd.defaultValue = pr.attributeValue(i);
					}
					else if (name.equals("isUnicodeEditor")) {
						if (pr.attributeValue(i).equals("Y")) cmd.editUnicode = true;
						else cmd.editUnicode = false;
					}
					else if (name.equals("editType")) {
						cmd.editType = PageCommand.parseEditType(pr.attributeValue(i));
					}
				}
			} else {
				for (int i=0; i < N; i++) {
					String name = pr.attributeName(i);
					if (name.equals("exText")) {
						pe.exText = pr.attributeValue(i);
					}
					else if (name.equals("buttonText")) {
						pe.buttonText = pr.attributeValue(i);
					}
					else if (name.equals("name")) {
						pr.attributeValue(i);
					}
					else if (name.equals("value")) {
						pe.searchValue = pr.attributeValue(i);
						pe.searchValue = StringUtil.normalize(pe.searchValue);
					}
					else if (name.equals("link")) {
						pe.link = pr.attributeValue(i);
					}
					else if (name.equals("method")) {
						pe.searchMethod = pr.attributeValue(i);
					}
					else if (name.equals("defaultval")) {
						pe.defaultValue = pr.attributeValue(i);
					}
					else if (name.equals("isUnicodeEditor")) {
						if (pr.attributeValue(i).equals("Y")) pe.editUnicode = true;
						else pe.editUnicode = false;
					}
					else if (name.equals("editType")) {
						pe.editType = PageCommand.parseEditType(pr.attributeValue(i));
					}
				}
			}
			// readText is called so that the element's content is consumed before returning to the
			// caller's loop.
			pr.readText();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Uses the same pe/cmd rule as parseSearch. Among the children only formPopup is handled, and
	 * the last one wins.
	 */
	private static void parseAdvancedSearch(PullReader pr, PageEntry pe, PageCommand cmd) {
		try {
			int N = pr.attributeCount;
			if (cmd != null) {
				for (int i=0; i < N; i++) {
					String name = pr.attributeName(i);
					if (name.equals("text")) {
						cmd.advancedText = pr.attributeValue(i);
					}
					else if (name.equals("autoPopup")) {
						pr.attributeValue(i).equals("Y");
					}
				}
				while (pr.next() != 3) {
					String tagName = pr.tagName;
					if (tagName.equals("formPopup")) {
						cmd.advancedPopup = parseFormPopupBody(pr);
					}
				}
			} else {
				for (int i=0; i < N; i++) {
					String name = pr.attributeName(i);
					if (name.equals("text")) {
						pe.advancedText = pr.attributeValue(i);
					}
					else if (name.equals("autoPopup")) {
						// Only "Y" turns autoPopup on.
						pe.autoPopup = pr.attributeValue(i).equals("Y") ? true : false;
					}
				}
				while (pr.next() != 3) {
					String tagName = pr.tagName;
					if (tagName.equals("formPopup")) {
						pe.advancedPopup = parseFormPopupBody(pr);
					}
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Copies link and value into whichever of cmd or pe is given, with cmd taking priority.
	 */
	private static void parseDefaultList(PullReader pr, PageEntry pe, PageCommand cmd) {
		try {
			int N = pr.attributeCount;
			if (cmd != null) {
				for (int i=0; i < N; i++) {
					String name = pr.attributeName(i);
					if (name.equals("title")) {
						pr.attributeValue(i);
					}
					else if (name.equals("link")) {
						cmd.listLink = pr.attributeValue(i);
					}
					else if (name.equals("method")) {
						pr.attributeValue(i);
					}
					else if (name.equals("value")) {
						cmd.listValue = pr.attributeValue(i);
					}
				}
			} else {
				for (int i=0; i < N; i++) {
					String name = pr.attributeName(i);
					if (name.equals("title")) {
						pr.attributeValue(i);
					}
					else if (name.equals("link")) {
						pe.listLink = pr.attributeValue(i);
					}
					else if (name.equals("method")) {
						pr.attributeValue(i);
					}
					else if (name.equals("value")) {
						pe.listValue = pr.attributeValue(i);
					}
				}
			}
			// Consumes the element's content so the caller's loop resumes after it.
			pr.readText();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Fills an ItemRecord whose label comes from the id attribute. parsePageList uses that label
	 * as the registry key, so a subscription without an id is stored under null.
	 */
	private static ItemRecord parseSubscription(PullReader pr) {
		ItemRecord ir = new ItemRecord();
		try {
			for (int i=0; i < pr.attributeCount; i++) {
				String name = pr.attributeName(i);
				String value = pr.attributeValue(i);
				if (name.equals("id")) ir.label = value;
				else if (name.equals("subStatus")) ir.value = value;
				else if (name.equals("option")) ir.key = value;
			}
			while (pr.next() != 3) {
				String tag = pr.tagName;
				if (tag.equals("details")) {
					for (int i=0; i < pr.attributeCount; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("action")) ir.hint = value;
					}
					// The action attribute of details becomes hint, and its text becomes detail.
					ir.detail = pr.readText();
				}
				else if (tag.equals("defaultText")) {
					ir.note = pr.readText();
				}
				else if (tag.equals("formPopup")) {
					ir.popup = parseFormPopupBody(pr);
				}
				else {
					pr.skip();
				}
			}
		}
		catch (Exception e) {
		}
		return ir;
	}

	/**
	 * Builds a DataBlock from a formPopup element, reading the separators, the title, form items
	 * and commands. It returns null when no form item survives, even if a title or commands were
	 * parsed.
	 */
	private static DataBlock parseFormPopupBody(PullReader pr) {
		DataBlock dp = new DataBlock();
		try {
			for (int i=0; i < pr.attributeCount; i++) {
				String name = pr.attributeName(i);
				String value = pr.attributeValue(i);
				if (name.equals("scope")) /* not used */ ;
				else if (name.equals("delimitItem")) dp.lineSeparator = value;
				else if (name.equals("delimitOption")) dp.listSeparator = value;
				else if (name.equals("requireFields")) dp.requireFields = value.equals("Y");
			}
			while (pr.next() != 3) {
				String tag = pr.tagName;
				if (tag.equals("title")) {
					dp.title = pr.readText();
				}
				else if (tag.equals("desc")) {
					dp.caption = pr.readText();
				}
				else if (tag.equals("handler")) {
					String handler = pr.readText();
					// Only the exact text "custom" sets customHandler.
					if (handler.equals("custom")) dp.customHandler = true;
				}
				else if (tag.equals("formItem")) {
					int N = pr.attributeCount;
					FormItem fi = new FormItem();
					for (int i=0; i < N; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("type")) fi.type = FormItem.parseType(value);
						else if (name.equals("width")) Integer.parseInt(value);
						else if (name.equals("height")) Integer.parseInt(value);
						else if (name.equals("isDropDown")) {
							if (value.equals("Y")) fi.dropDown = true;
							else fi.dropDown = false;
						}
						else if (name.equals("isUnicodeEditor")) {
							if (value.equals("Y")) fi.unicodeEditor = true;
							else fi.unicodeEditor = false;
						}
						else if (name.equals("editType")) fi.format = FormItem.parseEditType(value);
						else if (name.equals("value")) fi.defaultText = value;
					}
					while (pr.next() != 3) {
						String tagName = pr.tagName;
						if (tagName.equals("title")) {
							pr.readText();
						}
						else if (tagName.equals("desc")) {
							// items of type 7 keep their desc text in imageUrl
							if (fi.type == 7) fi.imageUrl = pr.readText();
							else fi.label = pr.readText();
						}
						else if (tagName.equals("option")) {
							Attribute option = new Attribute();
							int A = pr.attributeCount;
							for (int i=0; i < A; i++) {
								String name = pr.attributeName(i);
								String value = pr.attributeValue(i);
								if (name.equals("name")) option.name = value;
								else if (name.equals("isSelected")) {
									// isSelected is compared with "true", not "Y" as in the other
									// flags.
									if (value.equals("true")) option.selected = true;
									else option.selected = false;
								}
								else if (name.equals("action")) option.action = value;
							}
							option.value = pr.readText();
							// An option with an action is kept only if
							// ServerSettings.allowedActions contains that action. An option
							// without one is always kept. For example, an option whose action is
							// absent from the allowed set is dropped.
							if (option.action != null && ServerSettings.allowedActions.contains(option.action)) fi.options.addElement(option);
							if (option.action == null) fi.options.addElement(option);
						}
						else if (tagName.equals("submit")) {
							for (int i=0; i < pr.attributeCount; i++) {
								String name = pr.attributeName(i);
								if (name.equals("replaceText"))
									fi.token = pr.attributeValue(i);
							}
							fi.template = pr.readText();
						}
						else if (tagName.equals("button")) {
							int buttonAttrs = pr.attributeCount;
							FormButton fb = new FormButton();
							for (int i=0; i < buttonAttrs; i++) {
								String name = pr.attributeName(i);
								String value = pr.attributeValue(i);
								if (name.equals("name")) fb.label = value;
								else if (name.equals("action")) fb.method = value;
								else if (name.equals("dest")) fb.url = value;
								else if (name.equals("replaceText")) fb.token = value;
								else if (name.equals("responseText")) fb.template = value;
							}
							while (pr.next() != 3) {
								String buttonTag = pr.tagName;
								// Wait and confirmation texts are read only to move the reader
								// past them.
								if (buttonTag.equals("waitText")) pr.readText();
								else if (buttonTag.equals("confText")) pr.readText();
								else pr.skip();
							}
							fi.button = fb;
						}
						else {
							pr.skip();
						}
					}
					// Type 6 items are kept only when at least one option survived the action
					// filter. For example, a type 6 item whose only option was rejected is not
					// added.
					if (fi.type != 6 || fi.options.size() > 0)
						dp.formItems.addElement(fi);
				}
				else if (tag.equals("command")) {
					FormField fc = new FormField();
					int N = pr.attributeCount;
					for (int i=0; i < N; i++) {
						String name = pr.attributeName(i);
						String value = pr.attributeValue(i);
						if (name.equals("type")) fc.type = value;
						else if (name.equals("name")) fc.label = value;
						else if (name.equals("action")) fc.kind = value;
						else if (name.equals("method")) fc.method = value;
					}
					while (pr.next() != 3) {
						String tagName = pr.tagName;
						if (tagName.equals("formSubmit")) {
							for (int i=0; i < pr.attributeCount; i++) {
								String name = pr.attributeName(i);
								if (name.equals("dest")) fc.url = pr.attributeValue(i);
								else if (name.equals("replaceText")) fc.token = pr.attributeValue(i);
							}
							fc.body = pr.readText();
						}
						else if (tagName.equals("waitText")) {
							fc.waitMessage = pr.readText();
						}
						else if (tagName.equals("confText")) {
							fc.prompt = pr.readText();
						}
						else {
							pr.skip();
						}
					}
					// Commands are added whether or not their children filled them.
					dp.fields.addElement(fc);
				}
				else {
					pr.skip();
				}
			}
		}
		catch (Exception e) {
		}
		// The null result tells callers the popup has no form.
		return (dp.formItems.size() > 0 ? dp : null);
	}

}
