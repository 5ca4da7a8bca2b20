/*
 * Shows one page entry as a scrolling list of items, with a banner above the list holding arrows,
 * an "index/count" counter and a label, and an optional panel below the list for an ItemButton.
 * showPage resets the screen, adds the command nodes and resolves the page through the loader,
 * then hands the resulting PageCommand to renderPage, which rebuilds every list item and restores
 * the scroll and selection. Key presses, command nodes and item selections either switch pages,
 * re-render after queueing a load, or run scripts. Three timers (autoTimer, refreshTimer,
 * delayTimer) drive the hint, auto-refresh and the delayed panel task; onPause cancels them and
 * onShown restarts the refresh. renderPage and onData share one lock around footer and list
 * changes.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Acts as its own list listener, loader listener and screen-event handler, so responses, key
 * presses and lifecycle calls all arrive at this one instance.
 */
public final class PageReaderScreen extends ScrollListView implements ResponseListener, ScreenEvents, ActionHandler, KeyCommandListener {

    /**
     * Current entry; its delayMs, bodyParts and timestamp decide whether and when auto-refresh
     * runs.
     */
    public PageEntry page;
    /**
     * Created with this screen as its listener; it resolves pages, fetches cached images and
     * linked pages, and queues downloads.
     */
    public ImageLoader loader;

    /**
     * Last command passed to renderPage; onItemSelected searches its items to map a selected list
     * item back to an entry or button.
     */
    private PageCommand content;
    /**
     * Set by onPause from the controller's loading flag so onShown can show the controller state
     * again.
     */
    private boolean wasLoading;
    /**
     * Scroll offset saved before a "more" link loads; renderPage restores it while jumping is set.
     */
    private int savedPos = 0;
    /**
     * True between queueing a "more" link load and the next renderPage, which then restores
     * savedPos instead of the previous scroll.
     */
    private boolean jumping;
    /**
     * Height of the placeholder image last laid out, or 0; renderPage uses it to correct the saved
     * scroll once the real image arrives.
     */
    private int imageHeight;
    /**
     * Layout mode: 1 puts the image on top with a title overlay, 2 uses the current paper's header
     * and returns to owner on close, and any other value uses the standard layout with spacers and
     * extra cells.
     */
    private int mode;

    private static Image arrowIcon;
    /**
     * Width left for the banner label once both arrows, the counter and a 4 px margin are taken.
     */
    private int centerWidth = 0;
    private int arrowWidth = 0;
    private int counterWidth = 0;
    /**
     * Added to the command nodes only when renderPage ends with a real image and offerSaveImage is
     * on.
     */
    private final TreeNode saveImageButton = new TreeNode("Save Image", null, null, Command.OK, 1);
    /**
     * URL of the real image shown last; the save command fetches its bytes and derives the file
     * name from it.
     */
    public String currentImageUrl;
    /**
     * In mode 1, keeps the title overlay drawn until a down key press clears it.
     */
    public boolean hintVisible;
    public String titleText;
    /**
     * Replaced on every mode 1 showPage, since a cancelled java.util.Timer cannot schedule again.
     */
    private Timer autoTimer = new Timer();
    /**
     * Title wrapped into lines by showPage and drawn by paint as the mode 1 overlay.
     */
    private Vector titleLines = new Vector(1, 1);
    public boolean imageLoaded = false;
    /**
     * Last positive focus index, kept across re-renders; while it is positive the selection is
     * recomputed from the scroll.
     */
    private int savedFocus;
    /**
     * Screen shown again when a mode 2 page is closed.
     */
    private BaseCanvas owner;
    public String pageLink;
    /**
     * Set when a "more" link starts loading so the next render shows the wait caption in place of
     * the button.
     */
    public boolean showingLink;
    /**
     * Index of the load-image cell in the standard layout, or -1 when none was added.
     */
    public int focusIndex = -1;
    /**
     * Auto-refresh timer; null after onPause.
     */
    private Timer refreshTimer;
    private Animation animation;
    /**
     * ItemButton whose panel paint draws below the list; null when no panel is shown.
     */
    private ItemButton activeItem;
    /**
     * Shared by every instance, and passed to the tracker both when binding and when unbinding.
     */
    private static final int[] adSlots = {1, 0, 0};
    /**
     * Scroll offset applied when the screen reopens an entry; Geometry.NONE disables it.
     */
    public int defaultTop;
    /**
     * Schedules the delayed panel task for a button chosen in onData; a newer call cancels it.
     */
    private Timer delayTimer;
    /**
     * Behaves like the '5' key; it is only added for pages that have body parts.
     */
    public final TreeNode refreshButton = new TreeNode(AppConfig.strings[47], (!(AppConfig.compact)) ? "[5]" : null, null, Command.OK, 1);
    public static boolean refreshOnKey = false;

    /**
     * Registers itself as listener and as the loader's listener, caches the shared arrow icon, and
     * measures the banner columns once, so the widths stay fixed for the instance's lifetime.
     */
    public PageReaderScreen() {
        super(null);
        System.currentTimeMillis();
        defaultTop = Geometry.NONE;
        loader = new ImageLoader(this);
        listener = this;
        arrowIcon = (Image) DisplayHost.images.get("arrow");
        if (arrowIcon != null) {
            arrowWidth = arrowIcon.getWidth();
        }
        if (UiLayout.titleText.mode == 1) {
            BaseCanvas.measurer.setFont(UiLayout.titleText.fontSize, UiLayout.titleText.fontStyle, UiLayout.titleText.color);
            // "88/88" sizes the page counter for two digits on each side. For a mode other
            // than 0 or 1, counterWidth stays 0.
            counterWidth = BaseCanvas.measurer.textWidth("88/88".toCharArray(), 0, 5);
        } else if (UiLayout.titleText.mode == 0) {
            counterWidth = Font.getFont(Font.FACE_SYSTEM, UiLayout.titleText.fontStyle, UiLayout.titleText.fontSize).stringWidth("88/88");
        }
        // Example: a 240 px screen, a 10 px arrow and a 30 px counter leave 240 - (2 * 10 + 30 +
        // 4) = 186 px for the label.
        centerWidth = BaseCanvas.screenWidth - (arrowWidth * 2 + counterWidth + 4);
    }

    /**
     * Resets all per-page state, rebuilds the command nodes, resolves the page and renders it.
     * With forward true the footer and tracker viewport are restored and the screen is navigated
     * to after rendering; with false only the content changes, as when switching pages with the
     * arrow keys.
     */
    public final void showPage(PageEntry p, boolean forward, int mode, BaseCanvas owner) {
        System.currentTimeMillis();
        page = p;
        if (animation != null) {
            animation.stop();
        }
        // No load-image cell is known until renderPage adds one.
        focusIndex = -1;
        this.mode = mode;
        pageLink = p.url;
        setViewport(UiLayout.footerPanel);
        animation = null;
        showingLink = false;
        this.owner = owner;
        // Outside modes 0 and 2, the title is wrapped once here into titleLines, which paint() draws as
        // an overlay at the bottom of the list.
        if (mode != 0 && mode != 2) {
            // The title wraps to the screen width minus the left margin, the scroll frame and a
            // small gap, and its height is limited to the area above the bottom bar.
            primaryPainter.setBounds(10, 0, BaseCanvas.screenWidth - (12 + UiLayout.scrollFrame.width), UiLayout.bottomBar.top - 2);
            titleText = page.title != null ? page.title : "";
            char[] buf = titleText.toCharArray();
            primaryPainter.setFont(UiLayout.titleText.fontSize, UiLayout.titleText.fontStyle, -1);
            titleLines = primaryPainter.setTextAndGetLines(buf, buf.length);
            this.hintVisible = true;
        } else {
            this.imageHeight = 0;
        }
        wasLoading = false;
        jumping = false;
        resetSelection();
        removeAllItems();
        savedFocus = 0;
        setWrapAround(false);
        if (mode == 2) {
            setTitle(AppConfig.currentPaper.title, ImageLoader.load(AppConfig.currentPaper.logoUrl));
        } else {
            setTitle(" ", null);
        }
        // Each call removes all items, so the command nodes are added again in this fixed order.
        addNode(AppConfig.closeCommand);
        if (this.page.bodyParts.size() > 0) {
            addNode(refreshButton);
        }
        addNode(AppConfig.backCommand);
        addNode(AppConfig.exitCommand);
        super.owner = this;
        PageCommand com = null;
        // A resolved command with code -1 shows the strings[81] alert and stops here: the list is
        // already emptied and the screen is neither rendered nor navigated to.
        if ((com = loader.resolve(p)) != null && com.commandCode == -1) {
            AppConfig.showAlert(null, AppConfig.strings[81], 2, null, null, null, null, false, false);
            return;
        }
        // Only forward navigation restores the full footer height and rebinds the tracker; the
        // screen is shown after rendering.
        if (forward == true) {
            activeItem = null;
            // Example: a 320 px screen with a 30 px banner and a 40 px bottom bar gives the footer
            // 250 px.
            UiLayout.footerPanel.height = BaseCanvas.screenHeight - (UiLayout.bannerBar.height + UiLayout.bottomBar.height);
            setViewport(UiLayout.footerPanel);
            if (false == AppConfig.animationsOff) {
                AppConfig.tracker.setListener(this, adSlots);
            }
            // The tracker's viewport is applied even when animations are off and no listener was
            // bound.
            setViewport(AppConfig.tracker.viewport());
        }
        renderPage(com, null);
        if (forward == true) {
            AppConfig.navigate(this);
        }
        // Only mode 1 starts the two-second task; a down key press in handleKey cancels it and
        // hides the hint.
        if (mode == 1) {
            autoTimer.cancel();
            autoTimer = new Timer();
            autoTimer.schedule(new SessionTimeoutTask(this), 2000);
        }
    }

    /**
     * Rebuilds every list item from com, saving scroll and selection first and restoring them in
     * the finally block. The request is non-null when a network reply triggers the render; while
     * the controller is loading, a reply with status class 0, 4 or 5 leaves the screen as it is.
     * The steps after the try block fix up focus, the save-image node, the reopen position, and
     * bring the focus into view.
     */
    public final void renderPage(PageCommand com, HttpRequest request) {
        // Locks the same string literal as the footer resize in onData, so a rebuild and
        // a resize never run at once. Literals are interned, so any other code that locks an equal
        // literal shares this lock.
        synchronized("Examplesoft") {
            Image image = null;
            // Removed first so it comes back only if this render ends with a real image.
            this.removeNode(saveImageButton);
            // Returning here keeps the old content and items, because nothing has been cleared
            // yet.
            if (AppConfig.controller.loading && request != null) {
                if (request.statusClass == 0 || request.statusClass == 5 || request.statusClass == 4) {
                    return;
                }
            }
            this.content = com;
            // Captured before removeAllItems resets them, so the finally block can put them back.
            int oldScroll = scrollY, oldSelected = selected, oldFocused = focused;
            if (focused > 0) {
                savedFocus = focused;
            }
            removeAllItems();
            try {
                if (com != null) {
                    // in the non-reader mode an entry without body text keeps the previous entry's text
                    String text = null;
                    // Only PageEntry items produce list items; anything else in the command is
                    // skipped here.
                    for (int i = 0; i < com.items.size(); i++) {
                        Object item = com.items.elementAt(i);
                        if (item instanceof PageEntry) {
                            // Cleared for each entry and set again only when a real image is
                            // found, so saving uses the last entry's image.
                            currentImageUrl = null;
                            PageEntry page = (PageEntry) item;
                            // A missing image shows the placeholder when images load lazily or in
                            // mode 1; otherwise a load button is offered further down. Clearing
                            // oldSelected stops the finally block from restoring the selection while the
                            // image is pending.
                            if (((image = (Image) loader.fetch(0, page.imageUrl, false)) == null && page.imageUrl != null && true == AppConfig.advancedMode)
                                    || (image == null && page.imageUrl != null && this.mode == 1)) {
                                image = (Image) DisplayHost.images.get("loadimg");
                                oldSelected = 0;
                                imageLoaded = false;
                                imageHeight = image.getHeight();
                            } else if (image != null) {
                                currentImageUrl = page.imageUrl;
                                imageLoaded = true;
                                // The placeholder was laid out at imageHeight. Now that the real
                                // image replaces it, the saved scroll moves by the difference.
                                // Example: a 16 px placeholder, a 116 px image and oldScroll 300 give 300
                                // - (116 - 16) = 200. This is skipped when no scroll was saved
                                // (Geometry.NONE).
                                if (imageHeight > 0 && oldScroll != Geometry.NONE) {
                                    oldScroll -= image.getHeight() - imageHeight;
                                    imageHeight = 0;
                                }
                                // onItemSelected stores the placeholder under the image's URL
                                // while it downloads, so a fetch can return the placeholder
                                // itself; it is treated as still pending.
                                if (image.equals((Image) DisplayHost.images.get("loadimg"))) {
                                    oldSelected = 0;
                                    imageHeight = image.getHeight();
                                }
                            }
                            // Mode 1 order: image, title, body, then the link URL in the highlight
                            // colour while the linked page is not yet fetched.
                            if (this.mode == 1) {
                                if (image != null) {
                                    this.addItem(new ImageTextItem(image, false, null, ImageTextItem.IMAGE_TYPE, true, null));
                                }
                                PageEntry linked = null;
                                if (null != page.linkUrl && !page.linkUrl.equals("")) {
                                    linked = (PageEntry) loader.fetch(2, page.linkUrl, false);
                                }
                                Vector lines = new Vector();
                                // The body is decoded as UTF-8 and the linked page's body is
                                // appended when it was fetched; an entry without body bytes shows
                                // the fixed "not available" text.
                                text = page.bodyBytes != null ? new String(page.bodyBytes, 0, page.bodyBytes.length, "UTF-8") + (linked != null ?
                                        new String(linked.bodyBytes, 0, linked.bodyBytes.length, "UTF-8") : "") : "Page currently not available.";
                                WrappedTextItem body = new WrappedTextItem(text, UiLayout.selectorTop, false);
                                body.wrappedLines = lines.size() > 0 && page.collapsible ? lines : null;
                                this.addItem(new WrappedTextItem(page.title, UiLayout.titleText, false));
                                this.addItem(body);
                                boolean hasLink = false;
                                if (null != page.linkUrl && !page.linkHidden && !page.linkUrl.equals("")) {
                                    hasLink = true;
                                    if (hasLink && linked == null) {
                                        this.addItem(new WrappedTextItem(page.linkUrl, WrappedTextItem.highlightColor, true));
                                    }
                                }
                            } else {
                                // Standard layout: spacer, title, spacer, then the image, or a
                                // strings[100] cell that onItemSelected treats as a request to
                                // load the image.
                                this.addItem(new SpacerItem(10));
                                this.addItem(new WrappedTextItem(page.title, UiLayout.titleText, false));
                                this.addItem(new SpacerItem(5));
                                if (image != null) {
                                    this.addItem(new ImageTextItem(image, false, null, ImageTextItem.IMAGE_TYPE, false, null));
                                    this.addItem(new SpacerItem(5));
                                } else if (page.imageUrl != null) {
                                    this.addItem(new EditableCell(AppConfig.strings[100], "", 3, 10, 1, 0));
                                    // Recorded so the focus can return to this cell after the next
                                    // render.
                                    focusIndex = items.size() - 1;
                                    this.addItem(new SpacerItem(5));
                                }
                                PageEntry linked = null;
                                if (null != page.linkUrl && !page.linkUrl.equals("")) {
                                    linked = (PageEntry) loader.fetch(2, page.linkUrl, false);
                                }
                                Vector lines = new Vector();
                                if (page.bodyBytes != null) {
                                    text = new String(page.bodyBytes, 0, page.bodyBytes.length, "UTF-8") + (linked != null ?
                                            new String(linked.bodyBytes, 0, linked.bodyBytes.length, "UTF-8") : "");
                                } else if (page.bodyParts.size() <= 0) {
                                    text = "Page currently not available.";
                                }
                                WrappedTextItem body = new WrappedTextItem(text, UiLayout.selectorTop, false);
                                body.wrappedLines = lines.size() > 0 && page.collapsible ? lines : null;
                                this.addItem(body);
                                // The link row appears only while the linked page is not cached.
                                // During a load it is a grey wait caption between spacers of 2% of
                                // the screen height each (6 px on a 320 px screen); otherwise it
                                // is a cell labelled moreLabel, when that label is non-empty.
                                if (page.linkUrl != null && !page.linkHidden && loader.fetch(2, page.linkUrl, false) == null) {
                                    if (showingLink) {
                                        this.addItem(new SpacerItem(BaseCanvas.screenHeight * 2 / 100));
                                        this.addItem(new WrappedTextItem(page.waitText, -11184811, false));
                                        this.addItem(new SpacerItem(BaseCanvas.screenHeight * 2 / 100));
                                    } else if (null != page.moreLabel && !page.moreLabel.equals("")) {
                                        this.addItem(new EditableCell(page.moreLabel, "", 3, 15, 1, 0));
                                    }
                                }
                                // Each part is decoded as UTF-8 if it is a byte array, or else
                                // converted with toString. A part starting with "<table>" becomes
                                // an HtmlTable; a part whose trimmed text starts with "<b>" shows
                                // only the text between its first "<b>" and "</b>" in the
                                // overlayIcon style; any other part is shown as plain text.
                                if (page.bodyParts.size() > 0) {
                                    this.addItem(new SpacerItem(2));
                                    int partCount = page.bodyParts.size();
                                    for (int j = 0; j < partCount; j++) {
                                        String part;
                                        if (page.bodyParts.elementAt(j) instanceof byte[]) {
                                            byte[] bytes = (byte[]) page.bodyParts.elementAt(j);
                                            part = new String(bytes, 0, bytes.length, "UTF-8");
                                        } else {
                                            part = page.bodyParts.elementAt(j).toString();
                                        }
                                        if (part.startsWith("<table>")) {
                                            HtmlTable table = new HtmlTable(part, this);
                                            table.setColors(table.headerBackground, -1, 0, -1);
                                            this.addItem(table);
                                            this.addItem(new SpacerItem(3));
                                        } else {
                                            this.addItem(new SpacerItem(2));
                                            if (part.trim().startsWith("<b>")) {
                                                this.addItem(new WrappedTextItem(part.substring(part.indexOf("<b>") + 3, part.indexOf("</b>")), UiLayout.overlayIcon, false));
                                            } else {
                                                this.addItem(new WrappedTextItem(part, UiLayout.selectorTop, false));
                                            }
                                            this.addItem(new SpacerItem(2));
                                        }
                                    }
                                }
                                // One cell per named resource; selecting it runs that resource in
                                // a ScriptRunner.
                                for (int j = 0; j < page.links.size(); j++) {
                                    this.addItem(new EditableCell("" + ((NamedResource) page.links.elementAt(j)).name, "", 3, 10, 1, 0));
                                }
                            }
                            appendNotice(page);
                        }
                    }
                }
                // The finally block still runs, restoring savedPos and clearing jumping, but the
                // focus fix-up, the save-image node and scrollIntoView below are skipped.
                if (jumping && request != null && !request.complete) {
                    AppConfig.showAlert(null, AppConfig.strings[71], 2, null, null, null, this, false, false);
                    return;
                }
                // With animations on, an empty item ends the list; handleKey checks for focus on
                // the last item.
                if (false == AppConfig.animationsOff) {
                    this.addItem(new WrappedTextItem("", 16777215, false));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                wasLoading = false;
                // Runs on every exit from the try, including the early alert return.
                AppConfig.controller.cancelPending();
                if (jumping) {
                    scrollY = savedPos;
                    jumping = false;
                } else {
                    scrollY = oldScroll;
                    // A value of 0 means the selection was cleared because an image is pending, so
                    // it is left unrestored.
                    if (oldSelected > 0) {
                        selected = focused = oldSelected;
                    }
                }
            }
            // savedFocus holds the last positive focus index; when it is set, the selection is
            // recomputed from the restored scroll.
            if (savedFocus > 0) {
                updateSelectionFromScroll();
            }
            // Keeps the focus when it was on the cell recorded in focusIndex during this render.
            if (oldFocused == focusIndex) {
                focused = oldFocused;
            }
            if (AppConfig.offerSaveImage) {
                if (null != image && !image.equals((Image) DisplayHost.images.get("loadimg")) && !SelectionState.saveFailed) {
                    this.addNode(saveImageButton);
                }
            }
            // Reopening moves both focus and scroll to defaultTop; the constructor sets it to
            // Geometry.NONE, which disables this.
            if (AppConfig.screen.reopenEntry && defaultTop != Geometry.NONE) {
                focused = itemIndexAt(defaultTop);
                this.scrollY = defaultTop;
            }
            scrollIntoView();
        }
    }

    /**
     * Adds a help cell for shareable pages when a help label is configured; selecting it runs the
     * configured script.
     */
    private void appendNotice(PageEntry page) {
        if (page.shareable && AppConfig.helpLabel != null) {
            this.addItem(new SpacerItem(3));
            this.addItem(new EditableCell(AppConfig.helpLabel, "", 3, 10, 1, 0));
        }
    }

    /**
     * Close and back stop the loader's polling and clear the list and panel, then return either to
     * owner (mode 2) or through navigate(4), after scrolling the choice list to the model's
     * selected index. Refresh replaces any pending timer with one that runs almost at once.
     */
    public final void onCommand(TreeNode item) {
        if (item == AppConfig.closeCommand || item == AppConfig.backCommand) {
            loader.pollTimer.cancel();
            removeAllItems();
            resetSelection();
            activeItem = null;
            if (mode == 2) {
                ((ChoiceList) AppConfig.screen.getSelectedChoice()).scrollToItem(AppConfig.screen.model.selectedIndex);
                AppConfig.displayHost.show(owner);
            } else {
                ((ChoiceList) AppConfig.screen.getSelectedChoice()).scrollToItem(AppConfig.screen.model.selectedIndex);
                AppConfig.navigate(4);
            }
        } else if (item == refreshButton) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            scheduleRefresh(1);
        } else if (item == AppConfig.exitCommand) {
            AppConfig.navigate(-1);
        } else if (item == saveImageButton) {
            // Fetched with the last argument true, which makes the result a byte array rather than
            // the Image used for display.
            byte[] bytes = null;
            if ((bytes = (byte[]) loader.fetch(0, currentImageUrl, true)) != null) {
                int start = currentImageUrl.indexOf("image=");
                // The name is the text between "image=" and "&npKey=". Example:
                // "?image=abc.jpg&npKey=7" gives start 1, so the substring runs from 1 + 6 = 7 up
                // to the index of "&npKey=", giving "abc.jpg".
                String imageName = currentImageUrl.substring("image=".length() + start, currentImageUrl.indexOf("&npKey="));
                AppConfig.imageSaver.save(bytes, imageName);
            }

        }
    }

    /**
     * Synchronized with paint, so a key is handled entirely between two repaints. The order
     * matters: the static refresh request, '0', '5', left/right page switches, routing to the
     * active item, then the list's own handling.
     */
    public final synchronized void handleKey(int keyCode) {
        // content is null while a story that came without its text is still loading.
        if (content != null) {
            content.items.size();
        }
        // refreshOnKey is static, so a request set through any instance is served by the next key
        // press on whichever screen gets it.
        if (refreshOnKey) {
            scheduleRefresh(page.delayMs);
            refreshOnKey = false;
        }
        // '0' does not return, so the key still goes through the checks below.
        if (keyCode == Canvas.KEY_NUM0) {
            AppConfig.navigate(-1);
        }
        // '5' does what refreshButton does; the button's label shows "[5]" unless the compact layout
        // is on.
        if (keyCode == Canvas.KEY_NUM5) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            scheduleRefresh(1);
            return;
        }
        // Pending HTTP work is dropped before switching page. Mode 2 uses the gallery stack
        // without a count check. Otherwise the page switches only when the stack holds more than
        // one entry, but auto-refresh is rescheduled from the target's delay either way.
        if (keyCode == KeyCodes.keyLeft) {
            HttpClient.cancelAll();
            HttpClient.clearQueue();
            if (mode == 2) {
                // Left shows pageAt(1) and right shows pageAt(0), both without a forward
                // transition.
                showPage(AppConfig.screen.model.pageAt(1), false, mode, owner);
                return;
            }
            PageEntry target = AppConfig.screen.model.pageAt(1);
            if (AppConfig.screen.model.count > 1) {
                showPage(target, false, mode, owner);
            }
            scheduleRefresh(target.delayMs);
            return;
        }
        if (keyCode == KeyCodes.keyRight) {
            HttpClient.cancelAll();
            HttpClient.clearQueue();
            if (mode == 2) {
                showPage(AppConfig.screen.model.pageAt(0), false, mode, owner);
                return;
            }
            PageEntry target = AppConfig.screen.model.pageAt(0);
            if (AppConfig.screen.model.count > 1) {
                showPage(target, false, mode, owner);
            }
            scheduleRefresh(target.delayMs);
            return;
        }
        // Fire, clear or action on a non-focusable item goes to the active item, if it has a
        // target or landingUrl, instead of to the list.
        if (focused >= 0 && focused < items.size() && !((Component) items.elementAt(focused)).focusable && null != activeItem && (activeItem.targets[0] != null || activeItem.landingUrl != null) && (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyClear || keyCode == KeyCodes.keyAction)) {
            AppConfig.navigate(activeItem);
            return;
        }
        // Stops the mode 1 hint task and hides the overlay that paint draws while hintVisible is
        // set.
        if (mode == 1 && keyCode == KeyCodes.keyDown) {
            autoTimer.cancel();
            hintVisible = false;
        }
        super.handleKey(keyCode);
        // When the focus lands on the last item and the panel has a target, the list selection is
        // cleared so that fire, clear or action goes to the panel (see the check above).
        if (false == AppConfig.animationsOff && focused == items.size() - 1 && null != activeItem && (activeItem.targets[0] != null || activeItem.landingUrl != null)) {
            selected = -1;
            scrollIntoView();
        }
    }

    /**
     * Replaces any pending auto-refresh. A delay of 0 schedules nothing, and nothing is scheduled
     * for a page without body parts.
     */
    private void scheduleRefresh(int delay) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // A new Timer is needed because a cancelled java.util.Timer cannot schedule again.
        refreshTimer = new Timer();
        if (delay != 0) {
            if (page.bodyParts.size() > 0) {
                // The delay counts from page.timestamp, not from now. Example: a delay of 5000
                // with 1200 ms gone runs after 3800 ms; once more than the delay has passed, it
                // runs at once. A delay of 1, as used by '5' and refreshButton, runs almost
                // immediately.
                long diff = System.currentTimeMillis() - page.timestamp;
                // The elapsed time is cast to int only when it does not exceed the int delay, so
                // the subtraction cannot go negative.
                refreshTimer.schedule(new RefreshTask(this), diff > delay ? 0 : delay - (int) diff);
            }
        }
    }

    /**
     * Stops every activity the screen started: pending controller work, the panel animation, the
     * tracker binding and both timers.
     */
    public final void onPause(boolean animate) {
        // Records whether a load was running so onShown can restore the controller state. The delay
        // timer is cancelled but kept, while refreshTimer is dropped.
        wasLoading = AppConfig.controller.loading;
        AppConfig.controller.cancelPending();
        if (animation != null) {
            animation.stop();
            animation = null;
        }
        AppConfig.tracker.setListener(null, adSlots);
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // Dropped so onShown skips the cancel and scheduleRefresh creates a new timer.
        refreshTimer = null;
    }

    /**
     * Reverses onPause: shows the controller state again if a load was interrupted, rebinds the
     * tracker when animations are on, and restarts auto-refresh.
     */
    public final void onShown(boolean restored) {
        if (wasLoading) {
            AppConfig.controller.showState(UiLayout.mainArea);
        }
        if (false == AppConfig.animationsOff) {
            AppConfig.tracker.setListener(this, adSlots);
            setViewport(AppConfig.tracker.viewport());
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // Each show restarts the auto-refresh from the current page's delay.
        scheduleRefresh(page.delayMs);
    }

    /**
     * Draws the banner (background, a 1 px separator at its bottom, arrows, counter and label),
     * then the list, then the mode 1 title overlay, then the active item's panel.
     */
    public final synchronized void paint() {
        // These defaults are drawn if reading the model throws.
        String counter = "0";
        String header = "";
        try {
            if (mode == 2) {
                counter = AppConfig.screen.model.currentIndex() + "/" + AppConfig.screen.model.count;
                header = AppConfig.screen.model.currentLabel();
            } else {
                counter = AppConfig.screen.model.currentIndex() + "/" + AppConfig.screen.model.count;
                header = AppConfig.screen.model.currentLabel();
            }
        } catch (Exception ex) {
            getItem(BaseCanvas.errorCode);
        }
        BaseCanvas.graphics.setColor(-2216663);
        BaseCanvas.graphics.fillRect(Geometry.originX, 0, BaseCanvas.screenWidth, UiLayout.bannerBar.height);
        BaseCanvas.graphics.setColor(13421772);
        BaseCanvas.graphics.fillRect(UiLayout.bannerBar.left, UiLayout.bannerBar.top + UiLayout.bannerBar.height + 0 - 1, UiLayout.bannerBar.width, 1);
        if (arrowIcon != null) {
            // With platform 1, the banner runs from the left: mirrored arrow, counter, arrow,
            // then the label. Otherwise the label comes first and the arrows and counter sit at
            // the right edge.
            if (KeyCodes.platform == 1) {
                BaseCanvas.graphics.drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), Sprite.TRANS_MIRROR, 0, 0 + UiLayout.bannerBar.height / 2, Graphics.LEFT | Graphics.VCENTER);
                // Platform 1 example with a 10 px arrow, a 30 px counter and a 186 px label: the
                // counter is centred at 10 + 15 = 25, the right arrow starts at 40, and the label
                // is centred at 2 * 10 + 30 + 93 = 143.
                BaseCanvas.graphics.drawImage(arrowIcon, arrowWidth + counterWidth, 0 + UiLayout.bannerBar.height / 2, Graphics.LEFT | Graphics.VCENTER);
            } else {
                BaseCanvas.graphics.drawImage(arrowIcon, BaseCanvas.screenWidth, 0 + UiLayout.bannerBar.height / 2, Graphics.RIGHT | Graphics.VCENTER);
                // On a 240 px screen with the same sizes: the arrow ends at 240, the mirrored
                // arrow ends at 240 - 10 - 30 = 200, the counter is centred at 240 - 15 - 10 =
                // 215, and the label is centred at 93.
                BaseCanvas.graphics.drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), Sprite.TRANS_MIRROR, BaseCanvas.screenWidth - arrowWidth - counterWidth, 0 + UiLayout.bannerBar.height / 2, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
        if (KeyCodes.platform == 1) {
            BaseCanvas.drawText(counter, 0, counter.length(), 0 + arrowWidth + counterWidth / 2, 0 + UiLayout.bannerBar.height / 2, UiLayout.titleText.mode, UiLayout.titleText.fontSize, UiLayout.titleText.fontStyle,
                    -1, UiLayout.selectorTop.color, counterWidth, UiLayout.selectorTop.lineGap, Graphics.HCENTER | Graphics.VCENTER);
            BaseCanvas.drawText(header, 0, header.length(), 0 + 2 * arrowWidth + counterWidth + centerWidth / 2, 0 + UiLayout.bannerBar.height / 2, UiLayout.titleText.mode, UiLayout.titleText.fontSize, UiLayout.titleText.fontStyle, -1, UiLayout.selectorTop.color, centerWidth, 4, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            BaseCanvas.drawText(counter, 0, counter.length(), 0 + BaseCanvas.screenWidth - counterWidth / 2 - arrowWidth, 0 + UiLayout.bannerBar.height / 2, UiLayout.titleText.mode, UiLayout.titleText.fontSize, UiLayout.titleText.fontStyle,
                    -1, UiLayout.selectorTop.color, counterWidth, UiLayout.selectorTop.lineGap, Graphics.HCENTER | Graphics.VCENTER);
            BaseCanvas.drawText(header, 0, header.length(), 0 + centerWidth / 2, 0 + UiLayout.bannerBar.height / 2, UiLayout.titleText.mode, UiLayout.titleText.fontSize, UiLayout.titleText.fontStyle, -1, UiLayout.selectorTop.color, centerWidth, 4, Graphics.HCENTER | Graphics.VCENTER);
        }
        super.paint();
        // Mode 1 draws the overlay while the hint is visible or the image has not loaded.
        if ((hintVisible || !imageLoaded) && this.mode == 1) {
            // Two lines when titleLines holds at least three entries, otherwise one. Example: 4
            // entries give 2 lines and 2 entries give 1, and the box then starts lineHeight *
            // lines + 8 px above the footer's bottom.
            int overlayLines = titleLines.size() - 1 >= 2 ? 2 : 1;
            BaseCanvas.graphics.drawRect(5, UiLayout.footerPanel.top + UiLayout.footerPanel.height - UiLayout.titleText.lineHeight * overlayLines - 8, BaseCanvas.screenWidth - (10 + UiLayout.scrollFrame.width) - 1, UiLayout.titleText.lineHeight * overlayLines + 2);
            DisplayHost.flush();
            // The first colour is used when the display reports more than two alpha levels, the
            // second otherwise.
            int background = DisplayHost.display.numAlphaLevels() > 2 ? -1070780898 : -13816290;
            BaseCanvas.fillColorRect(background, 5, UiLayout.footerPanel.top + UiLayout.footerPanel.height - UiLayout.titleText.lineHeight * overlayLines - 8, BaseCanvas.screenWidth - (10 + UiLayout.scrollFrame.width), UiLayout.titleText.lineHeight * overlayLines + 3);
            primaryPainter.setFont(UiLayout.titleText.fontSize, UiLayout.titleText.fontStyle, -1);
            primaryPainter.setLines(titleText.toCharArray(), titleLines, titleLines.size() - 1);
            primaryPainter.setBounds(10, UiLayout.footerPanel.top + UiLayout.footerPanel.height - UiLayout.titleText.lineHeight * overlayLines - 5, BaseCanvas.screenWidth - (12 + UiLayout.scrollFrame.width), UiLayout.footerPanel.top + UiLayout.footerPanel.height - 2);
            primaryPainter.paint(BaseCanvas.graphics);
        }
        if (activeItem != null && (false == AppConfig.animationsOff)) {
            paintActiveItem();
        }
    }

    public final void onProgress(PageCommand com, int progress) {
    }

    /**
     * An image item opens the ItemButton whose text equals its label; a text item opens the
     * ItemButton with the same label.
     */
    public final void onItemSelected(Component component) {
        if (component instanceof ImageTextItem) {
            ImageTextItem imageItem = (ImageTextItem) component;
            Object o;
            // The first matching button wins; buttons later in the command are not checked.
            for (int i = 0; i < content.items.size(); i++) {
                if (false == (content.items.elementAt(i) instanceof ItemButton)) {
                    continue;
                }
                if ((o = (ItemButton) content.items.elementAt(i)) != null) {
                    if (((ItemButton) o).text.equals(imageItem.label)) {
                        AppConfig.navigate(content.items.elementAt(i));
                        break;
                    }
                }
            }
        } else if (component instanceof EditableCell) {
            EditableCell cell = (EditableCell) component;
            String label = cell.getText();
            Object obj;
            if (AppConfig.helpLabel != null && label.equals(AppConfig.helpLabel)) {
                if (AppConfig.scriptUrl != null) {
                    new ScriptRunner(AppConfig.scriptUrl, AppConfig.scriptContext);
                }
                return;
            }
            if (content != null && content.items.size() > 0) {
                for (int i = 0; i < content.items.size(); i++) {
                    obj = content.items.elementAt(i);
                    if (obj instanceof PageEntry) {
                        PageEntry page = (PageEntry) obj;
                        if (null != page.linkUrl && !page.linkUrl.equals("")) {
                            // The caption replaces the button while the link loads; jumping,
                            // set after that re-render, marks the load whose reply returns to
                            // savedPos (or shows strings[71] when it failed).
                            if (label.equals(page.moreLabel)) {
                                savedPos = scrollY;
                                if (focused > 0) {
                                    savedFocus = focused;
                                }
                                showingLink = true;
                                renderPage(content, null);
                                // Setting this before renderPage would let that call's finally
                                // block use savedPos and clear the flag at once.
                                jumping = true;
                                loader.enqueue(page.linkUrl, 2, ImageLoader.MODE_LOAD, true, true);
                                break;
                            }
                        }
                        if (label.equals(AppConfig.strings[100]) && page.imageUrl != null) {
                            // Storing the placeholder under the image URL makes the following
                            // render show it as pending until the download replaces it.
                            loader.store(0, new NamedValue(page.imageUrl, (Image) DisplayHost.images.get("loadimg"), null));
                            loader.enqueue(page.imageUrl, 0, "" + page.url, false, true);
                            renderPage(content, null);
                            break;
                        }
                        // There is no break, so every link whose name matches and that has a
                        // resource starts its own script.
                        for (int j = 0; j < page.links.size(); j++) {
                            NamedResource link = (NamedResource) page.links.elementAt(j);
                            if (label.equals(link.name) && link.resource != null) {
                                new ScriptRunner(link.resource, null);
                            }
                        }
                    }
                }
            }
        }
        // Matches the item's text against the ItemButtons in content and navigates to the first
        // match.
        if (component instanceof WrappedTextItem) {
            WrappedTextItem textItem = (WrappedTextItem) component;
            Object obj;
            if (content != null && content.items.size() > 0) {
                for (int i = 0; i < content.items.size(); i++) {
                    obj = content.items.elementAt(i);
                    if (obj instanceof ItemButton) {
                        ItemButton button = (ItemButton) obj;
                        if (button.text.equals(textItem.getText())) {
                            AppConfig.navigate(button);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the list only; the top argument is not used.
     */
    public final void refresh(int top) {
        removeAllItems();
    }

    /**
     * No image is supplied for any key.
     */
    public final Image imageFor(String key) {
        return null;
    }

    /**
     * Draws a panel of the active item's bubbleHeight just below the footer: a white base, an
     * outer rounded border, then an inner rounded fill. Kind 1 shows the item's text and kind 2
     * shows its image or animation. Nothing is drawn while the list is suspended.
     */
    private void paintActiveItem() {
        Graphics g = BaseCanvas.graphics;
        if (activeItem != null && suspended == false) {
            g.setColor(-1);
            g.fillRect(0, UiLayout.footerPanel.top + UiLayout.footerPanel.height, BaseCanvas.screenWidth, activeItem.bubbleHeight);
            // The border uses the first colour when keys would go to the panel (the same condition
            // as in handleKey) and the second otherwise.
            g.setColor(focused >= 0 && focused < items.size() && !((Component) items.elementAt(focused)).focusable && (activeItem.targets[0] != null
                    || activeItem.landingUrl != null) ? -16776961 : -3355444);
            g.fillRoundRect(1, UiLayout.footerPanel.top + UiLayout.footerPanel.height + 1, BaseCanvas.screenWidth - 2,
                    activeItem.bubbleHeight - 2, 7, 7);
            g.setColor(-527369);
            g.fillRoundRect(3, UiLayout.footerPanel.top + UiLayout.footerPanel.height + 3, BaseCanvas.screenWidth - 6,
                    activeItem.bubbleHeight - 6, 5, 5);
            if (activeItem.kind == 1) {
                TextArea ta = new TextArea(4, UiLayout.footerPanel.top + UiLayout.footerPanel.height + 3,
                        BaseCanvas.screenWidth - (8 - 4), UiLayout.footerPanel.top + UiLayout.footerPanel.height
                        + activeItem.bubbleHeight, AppConfig.currentPaper.phoneFont ? 0 : 1);
                ta.setFont(AppConfig.currentPaper.phoneFont ? Font.SIZE_SMALL : UiLayout.iconSizes[0], UiLayout.selectorTop.fontSize, -16776961);
                ta.setText(activeItem.text.toCharArray(), activeItem.text.length());
                ta.paint(BaseCanvas.graphics);
            } else if (activeItem.kind == 2) {
                Image frame = null;
                if (activeItem.animation != null) {
                    // The item's animation becomes this screen's animation, so onPause and
                    // showPage can stop it.
                    animation = activeItem.animation;
                } else if (activeItem.image != null) {
                    frame = activeItem.image;
                }
                int dx = Geometry.originX + BaseCanvas.screenWidth / 2,
                        dy = UiLayout.footerPanel.top + UiLayout.footerPanel.height + activeItem.bubbleHeight / 2;
                if (animation != null) {
                    // Restarted at the panel centre and advanced once on each paint, then the
                    // current frame is drawn; a still image is drawn when there is no animation.
                    animation.start(dx, dy, Graphics.HCENTER | Graphics.VCENTER, false);
                    animation.advance();
                    frame = animation.frames.getFrame(animation.frameIndex);
                }
                if (frame != null) {
                    g.drawImage(frame, dx, dy, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Picks the first ItemButton with state 0 that is not kind 4. Every kind 4 button it passes
     * clears the panel and restores the full footer height under the lock shared with renderPage.
     * When no button is picked, the animation stops. Otherwise, unless it is already active, a
     * panel task for it is scheduled 1500 ms later, replacing any that is pending.
     */
    public final void onData(PageCommand com) {
        ItemButton btn = null;
        for (int i = 0; i < com.items.size(); i++) {
            if (com.items.elementAt(i) instanceof ItemButton) {
                btn = (ItemButton) com.items.elementAt(i);
                if (btn.state == 0 && !(btn.kind == 4)) {
                    break;
                }
                if (btn.kind == 4) {
                    activeItem = null;
                    synchronized("Examplesoft") {
                        UiLayout.footerPanel.height = BaseCanvas.screenHeight - (UiLayout.bannerBar.height + UiLayout.bottomBar.height);
                        setViewport(UiLayout.footerPanel);
                        layoutDirty = true;
                    }
                    // Called outside the lock, after the footer and viewport are updated.
                    scrollIntoView();
                }
                // Cleared so that a scan ending without a break leaves btn null.
                btn = null;
            }
        }
        if (btn == null) {
            if (animation != null) {
                animation.stop();
            }
            return;
        }
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        // The pending timer is already cancelled, so re-reporting the active button schedules
        // nothing new.
        if (activeItem == btn) {
            return;
        }
        delayTimer = new Timer();
        delayTimer.schedule(new BubbleAnimTask(this, btn), 1500);
    }

    /**
     * Static accessors give code outside this class access to the private animation and activeItem
     * fields of a given screen.
     */
    public static Animation getAnimation(PageReaderScreen screen) {
        return screen.animation;
    }

    /**
     * Returns the value just assigned, so a caller can set it and use it in one expression.
     */
    public static Animation setAnimation(PageReaderScreen screen, Animation animation) {
        return screen.animation = animation;
    }

    /**
     * Setting null removes the panel on the next paint; a non-null item is drawn by paint when
     * animations are on.
     */
    public static ItemButton setActiveItem(PageReaderScreen screen, ItemButton item) {
        screen.activeItem = item;
        return item;
    }

    public static ItemButton getActiveItem(PageReaderScreen screen) {
        return screen.activeItem;
    }
}
