/*
 * Shows a paper's categories as rows on a custom list screen, with a sidebar menu, the category
 * filter screen, the send-to-friend and feedback forms, and a background-refreshed ticker.
 * showCategories builds the menu nodes and one row per category, then reloadItems asks the
 * CategoryModel for the selected row's page. A page the model returns at once goes straight to
 * onResponse; otherwise the screen shows a loading state, and page data reaches it through the
 * onResponse and onItemData callbacks. Menu nodes are dispatched by identity in onCommand, and
 * LCDUI commands from the text box and form go to commandAction. State is shared through AppConfig
 * (currentPaper, npKey, currentKey) and through the restorePosition, reopenEntry, noPage and
 * reloading flags.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Category browser: a list of categories with a sidebar menu, the send-to-friend and
// feedback forms, the category selection screen and a ticker refreshed in the background.
public final class CategoriesScreen extends ChoiceScreen implements HttpResponseListener, ScreenEvents, KeyCommandListener, Runnable, CommandListener {

    /**
     * Built in the constructor around this screen; it holds the category items, the current page
     * and selectedIndex, and does the page fetching that reloadItems relies on.
     */
    public CategoryModel model;

    // --- Sidebar menu nodes ---
    public final TreeNode _openItem      = new TreeNode(AppConfig.strings[41], null, null, Command.OK, 1);
    /**
     * Added only while the last response carried a subscriptionId whose record has a popup;
     * onResponse replaces its name with the record's label.
     */
    private final TreeNode _subscribeItem      = new TreeNode(AppConfig.strings[42], null, null, Command.OK, 1);
    private final TreeNode _showLinkItem      = new TreeNode(AppConfig.strings[44], null, null, Command.OK, 1);
    /**
     * True while a fetch is outstanding and a loading image exists; paintLoading draws the loading
     * label and image only while it is set, and onResponse clears it.
     */
    private boolean reloading;
    /**
     * Split on "##": the first part is the label and the second the key hint, so the string needs
     * a second part whenever AppConfig.compact is false.
     */
    private String[] papersText         = StringUtil.split(AppConfig.strings[45], "##");
    /**
     * Sits at the top level of the menu, and key 1 triggers it through handleKey.
     */
    public final TreeNode _papersItem = new TreeNode(papersText[0], !AppConfig.compact ? papersText[1] : null, null, Command.OK, 2);
    public final TreeNode _accountItem= new TreeNode(AppConfig.strings[46], null, null, Command.OK, 6);
    /**
     * Key 5 (and the codes grouped with it in handleKey) triggers the same refresh.
     */
    public final TreeNode _refreshItem = new TreeNode(AppConfig.strings[47], !AppConfig.compact ? "[5]" : null, null, Command.OK, 4);
    public final TreeNode _homeItem = new TreeNode(AppConfig.strings[84], null,null, Command.CANCEL, 4);

    /**
     * Checked in its own if, ahead of the main dispatch chain, and it opens the shared HandlerMenu
     * instance.
     */
    public final TreeNode handlerMenuItem = new TreeNode("Handler Menu",null,null,Command.HELP,6);

    /**
     * Split the same way as papersText: a label, plus a hint that is used only when not compact.
     */
    private String[] customizeText = StringUtil.split(AppConfig.strings[48], "##");
    public final TreeNode _filterItem  = new TreeNode(customizeText[0], !AppConfig.compact ? customizeText[1] : null, null, Command.OK, 2);
    private final TreeNode _resetItem    = new TreeNode(AppConfig.strings[49], null, null, Command.OK, 5);
    /**
     * The label reflects advancedMode at construction; the toggle branch in onCommand flips the
     * mode and swaps the label to match.
     */
    public final TreeNode _toggleItem   = new TreeNode(AppConfig.advancedMode ? AppConfig.strings[51] : AppConfig.strings[50], null, null, Command.OK, 2);
    private final TreeNode _searchItem   = new TreeNode(AppConfig.strings[10], null, null, Command.OK, 8);
    public final TreeNode _tellFriendItem  = new TreeNode(AppConfig.strings[52], null, null, Command.OK, 4);
    /**
     * _sendCommand and _sendFeedback share a label but are distinct objects, so commandAction can
     * tell the number box from the feedback form by identity.
     */
    public final Command _sendCommand   = new Command(AppConfig.strings[53], Command.SCREEN, 1);
    private final Command _sendFeedback  = new Command(AppConfig.strings[53], Command.SCREEN, 1);
    /**
     * Shared by the number box and the feedback form; either one returns to AppConfig.screen and
     * drops both references.
     */
    public final Command _cancelCommand = new Command(AppConfig.strings[1], Command.BACK, 1);
    public final TreeNode _feedbackItem   = new TreeNode(AppConfig.strings[54], null, null, Command.OK, 5);
    private final TreeNode _updateItem    = new TreeNode(AppConfig.strings[55], null, null, Command.OK, 3);
    private final TreeNode _quitItem      = new TreeNode(AppConfig.strings[2], null, null, Command.EXIT, 1);
    private final TreeNode _saveItem      = new TreeNode(AppConfig.strings[56], null, null, Command.OK, 2);
    private final TreeNode _applyItem      = new TreeNode(AppConfig.strings[107], null, null, Command.OK, 2);
    /**
     * Offered on the filter screen only when the paper is already saved; it returns without
     * writing the checkbox state.
     */
    public final TreeNode _nextItem      = new TreeNode(AppConfig.strings[24], null, null, Command.BACK, 2);

    /**
     * Created again on every showCategories call, so a toggle item that onResponse adds to or
     * removes from its children lasts only until the next rebuild.
     */
    private TreeNode _menuItem;

    /**
     * Milliseconds that run sleeps between ticker fetches: 300000 ms is five minutes.
     */
    public static int refreshInterval = 300000;

    // Ticker
    private boolean tickerStarted;
    /**
     * Configured again on every showCategories call; started in onShown and stopped in onPause.
     */
    private Ticker ticker;

    /**
     * These LCDUI widgets are created on demand by onCommand and read later by commandAction.
     */
    private TextBox numberBox;
    /**
     * Holds the filter checkboxes between opening the filter screen and Save, Apply or Next, which
     * set it back to null.
     */
    private ChoiceItem2 categoryChoice;
    private Form feedbackForm;
    private TextField contactField;
    private TextField feedback;
    /**
     * The subscriptionId of the last page that had one, or null; the subscribe and show-link items
     * act on it.
     */
    private String currentLink;
    /**
     * Set true when onResponse receives a null page and false when a page arrives; the refresh
     * branch reads it.
     */
    private boolean noPage;

    /**
     * Passed to the tracker on every setListener call in this class.
     */
    private static final int[] adSlots = {1,1,0};

    /**
     * onItemData reads it to decide whether to carry the old selection and scroll over, and then
     * always sets it back to true.
     */
    public boolean restorePosition=true;
    /**
     * Set before a reload from the reader (RefreshTask): the reloaded row is not applied here,
     * onResponse opens the selected entry again instead.
     */
    public boolean reopenEntry;

    /**
     * Builds an empty screen: the model is tied to this screen, the ticker starts blank, and the
     * list's shared default icon comes from the host's image table.
     */
    public CategoriesScreen() {
        super("Categories",false,1);
        model = new CategoryModel(this, 0);

        ticker = new Ticker();
        ticker.setup("", 1, 30,
                UiLayout.titleText, UiLayout.bannerFrame);
        // Later used in onItemData as the fallback size for entries that give no image width or
        // height.
        ChoiceList.defaultIcon = (Image) DisplayHost.images.get("default");
    }


    /**
     * A null paper is ignored. The menu and rows are rebuilt from scratch on every call.
     */
    public final void showCategories(NetworkProvider paper, boolean navigate) {
        // Sets the title and logo from the paper, and the header font and language, before any
        // rows are built.
        if (paper == null) return;

        setTitle(paper.title, ImageLoader.load(paper.logoUrl));
        AppConfig.setHeader(paper.phoneFont, paper.language);

        // Rows and the screen state are cleared before rebuilding; resetState also drops the
        // model's current page and resets the HTTP client, so no page from the previous paper
        // stays in the model.
        clearChoices();
        refreshChoices();
        resetState();

        ticker.setup("", 1, 30,
                UiLayout.titleText, UiLayout.bannerFrame);

        // toItems turns the paper into the list of ContentItems that get a row each.
        Vector entries = model.toItems(paper);

        // _filterItem, _resetItem, _toggleItem (only when ads are enabled) and _updateItem go into
        // the _menuItem submenu, while _papersItem goes to the top level even though it is added
        // between them.
        addNode(_openItem);
        addNode(_refreshItem);
        _menuItem = new TreeNode(AppConfig.strings[58], null, null, Command.OK, 3);
        _menuItem.addChild(_filterItem);
        _menuItem.addChild(_resetItem);
        if (ApiFlags.adsEnabled) _menuItem.addChild(_toggleItem);
        addNode(_papersItem);
        _menuItem.addChild(_updateItem);
        addNode(_homeItem);
        addNode(_menuItem);
        addNode(_tellFriendItem);
        addNode(_feedbackItem);
        addNode(handlerMenuItem);
        addNode(_accountItem);
        addNode(_searchItem);
        addNode(AppConfig.closeItem);

        // Set so that callbacks routed through the screen's owner reach this instance.
        owner = this;

        // Three cases follow. Entries present: build rows and load the selected one. No entries,
        // but the paper has items: open the filter screen so the user can pick categories. No
        // items at all: go back to screen 5 with an alert.
        if (entries.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {
                ContentItem category = (ContentItem) entries.elementAt(i);
                // Each row's label is the category title, or its name when the title is null.
                String label = category.title != null ? category.title : category.name;
                ChoiceList row = new ChoiceList(label, 0, null);
                row.phoneFont = paper.phoneFont;
                row.owner = this;
                row.screen = this;
                row.scrollable = false;
                row.description = "";
                addChoice(row);
            }
            // The model's entries are handed to the screen after all rows exist, so the row
            // indexes line up with the model items.
            setChoices(model.getEntries());
            if (navigate) AppConfig.showScreen(this);
            // Empties the selected row and fetches its page; the tracker is then pointed at the
            // model for the current category key.
            reloadItems(true, false);
            AppConfig.tracker.setListener(model, CategoriesScreen.adSlots);
            AppConfig.tracker.addKey(AppConfig.currentKey);
        } else if (paper.items.size() > 0) {
            // Returning here skips the ticker thread. The filter screen's Save, Apply or Next
            // calls showCategories again later.
            onCommand(_filterItem);
            return;
        } else {
            // For papers with keepSearch, the pending search text is cleared before going back.
            if (paper.keepSearch) AppConfig.pendingText = "";
            AppConfig.clearNavigation();
            AppConfig.navigate(5);
            AppConfig.showAlert(null, AppConfig.strings[59], 2, null, null, null, null, false, false);
            return;
        }

        // The ticker is refreshed in the background only when ads are enabled.
        if (ApiFlags.adsEnabled) (new Thread(this)).start();
    }

    /**
     * Dispatches a menu node by identity. The handler-menu check and the open/papers check are
     * separate ifs, and the long else-if chain after them is tested for every item as well.
     */
    public final void onCommand(TreeNode item) {
        if (item == handlerMenuItem) HandlerMenu.instance.open();

        /* Open the selected category */
        if ( item == _confirmItem || item == _openItem) {
            // The default is to restore the row's position; only a same-row reload below turns it
            // off.
            this.restorePosition=true;
            ChoiceList row = (ChoiceList)this.getSelectedChoice();

            // A selected value of -1 means no item in the row is selected, so nothing opens.
            if (row != null && row.selected >= 0) {
                final Object picked = this.model.getItem(row.selected);
                if (picked instanceof PageEntry) {
                    final PageEntry entry = (PageEntry)picked;
                    // Entries of type 1, 2 or 5 load their link into this same row: the model's
                    // target for the row is set, in-flight requests are cancelled, and a forced
                    // reload follows. Any other type navigates away.
                    if (entry.type == 1 || entry.type == 5 || entry.type == 2) {
                        if (entry.link == null) {
                            return;
                        }
                        // Cleared so that onItemData does not scroll the new page to the old
                        // page's position.
                        this.restorePosition=false;
                        this.model.setTarget(super.selectedIndex, entry.link);
                        // getInstance is called before the static cancelAll so the client exists. This
                        // drops any in-flight request before the reload.
                        HttpClient.getInstance();
                        HttpClient.cancelAll();
                        this.reloadItems(false, true);
                    }
                    else {
                        // Remembering the row's selection lets the model bring back the entry when
                        // the user returns.
                        this.model.selectedIndex = row.selected;
                        AppConfig.navigate(entry);
                    }
                } else if (picked instanceof ItemButton) {
                    AppConfig.navigate(picked);
                }
            }
        } else if (item == _papersItem) {
            // Clears navigation and goes to screen 5, the same as the home item.
            AppConfig.clearNavigation();
            AppConfig.navigate(5);
        }

        if (item == _accountItem) {
            // resultPending is set before UpgradeScreen is constructed.
            AppConfig.resultPending = true;
            new UpgradeScreen((short) 1, true);
        } else if (item == _searchItem) {
            AppConfig.navigate(8);
        } else if (item == AppConfig.closeItem) {
            AppConfig.navigate(-1);
        } else if (item == _homeItem) {
            AppConfig.clearNavigation();
            AppConfig.navigate(5);
        } else if (item == _refreshItem) {


            // noPage, set by onResponse, decides between following the row's target and clearing
            // it with a refresh.
            ContentItem category = (ContentItem) model.items.elementAt(super.selectedIndex);

            // After a null response, the row is reloaded by force from the category's own link.
            // Otherwise the target is cleared and the row is emptied and refreshed.
            if (noPage) {
                model.setTarget(super.selectedIndex,category.link);
                this.reloadItems(false, true);
            }
            else {
                model.setTarget(super.selectedIndex,null);
                this.reloadItems(true, false);
            }
        }

        /*Info Menu*/

        /* Search */
        else if ( item == _searchItem) {
            AppConfig.navigate(8);

        }else if (item == _filterItem) {
            // The filter screen holds one multi-choice item with a line per category of the
            // current paper, in the paper's item order, so index i of the checkboxes matches item
            // i.
            ScrollListView filterScreen = new ScrollListView(AppConfig.strings[60]);
            this.categoryChoice = new ChoiceItem2(AppConfig.strings[57], 2, filterScreen);
            ContentItem category = null;
            NetworkProvider paper = AppConfig.currentPaper;
            int size = paper.items.size();

            if(size>0){

                for (int i = 0; i < size; i++) {
                    category = (ContentItem) paper.items.elementAt(i);
                    String label = category.title != null ? category.title : category.name;
                    // Rows carry no image; the label falls back to the name as in showCategories.
                    this.categoryChoice.addItem(label, null);
                    // The selection is inverted: a category is offered as selected when its
                    // checked flag is false, and saving writes the reverse.
                    if(!category.hidden)this.categoryChoice.select(i);
                }

                filterScreen.addItem(this.categoryChoice);

                // An unsaved paper offers only Apply; a saved one offers Save and Next.
                if (!AppConfig.currentPaper.saved)filterScreen.addNode(this._applyItem);
                else {
                    filterScreen.addNode(this._saveItem);
                    filterScreen.addNode(this._nextItem);
                }
                filterScreen.owner = this;
                // Synchronizing on a string literal uses the interned String's monitor, so this
                // block is mutually exclusive with the block in onItemData that locks the same
                // literal.
                synchronized("Quillbay"){
                    AppConfig.showScreen(filterScreen);
                }
            }else{
                // A paper with no items leads to screen 13 and no filter screen.
                AppConfig.navigate(13);
            }
        } else if (item == _resetItem) {
            // The confirm alert sends its answer back to onCommand as quitCommandItem (confirm) or
            // stayItem (cancel).
            AppConfig.showAlert(null, AppConfig.strings[61], 1 , AppConfig.quitCommandItem, AppConfig.stayItem,this, null, false, false);
        } else if (item == AppConfig.quitCommandItem) {
                // After the session is cleared, acknowledging the alert delivers _quitItem, which
                // ends the MIDlet.
                AppConfig.clearSession();
                AppConfig.showScreen(this);
                AppConfig.showAlert(null, AppConfig.strings[62], 1, _quitItem, null, this, null, true, false);
        } else if (item == AppConfig.stayItem) {
            AppConfig.showScreen(DisplayHost.currentScreen);
        } else if (item == _updateItem) {
            AppConfig.navigate(12);
        } else if (item == _quitItem) {
            ((MIDlet) AppConfig.midlet).notifyDestroyed();
        } else if (item == _saveItem || item == this._applyItem) {
            // At least one category must be checked; with none checked, the alert from strings[63]
            // appears and nothing is saved.
            boolean selected=false;
            for (int i = 0; i < AppConfig.currentPaper.items.size(); i++) {
                if(this.categoryChoice.isSelected(i)){
                    selected=true;
                    break;
                }
            }
            if(!selected)AppConfig.showAlert(null, AppConfig.strings[63], 2, null, null, null, null, false, false);
            else{
                AppConfig.clearNavigation();
                // The paper is marked saved and persisted before the per-category hidden flags are
                // written back.
                AppConfig.currentPaper.saved=true;

                ResourceLoader.savePaper(AppConfig.currentPaper, false, true);
                ContentItem category = null;
                for (int i = 0; i < AppConfig.currentPaper.items.size(); i++) {
                    category = (ContentItem) AppConfig.currentPaper.items.elementAt(i);
                    // Each hidden flag is the inverse of its checkbox: checked means visible.
                    if(this.categoryChoice.isSelected(i))category.hidden = false;
                    else category.hidden = true;
                }

                // Stored under the current npKey, and saveFlag(1) is recorded, before the list is
                // rebuilt from the updated flags.
                ResourceLoader.saveEntries(AppConfig.npKey, AppConfig.currentPaper.items);
                ResourceLoader.saveFlag(1);
                // Goes through the shared AppConfig.screen instance, which rebuilds the menu and
                // rows and shows the screen.
                AppConfig.screen.showCategories(AppConfig.currentPaper, true);
                this.categoryChoice=null;
            }
        } else if (item == this._nextItem) {
            // Next checks the stored hidden flags, not the current checkboxes: it goes ahead when
            // at least one category has hidden set to false.
            boolean ready = hasUnchecked(AppConfig.currentPaper);
            if (!ready) AppConfig.showAlert(null, AppConfig.strings[63], 2, null, null, null, null, false, false);
            else{
                // An unsaved paper is rebuilt and shown, then marked saved and persisted. A saved
                // one simply returns to this screen.
                if (!AppConfig.currentPaper.saved) {
                    AppConfig.clearNavigation();
                    AppConfig.screen.showCategories(AppConfig.currentPaper, true);
                    AppConfig.currentPaper.saved=true;
                    ResourceLoader.savePaper(AppConfig.currentPaper,false,true);
                }
                else AppConfig.showScreen(this);
                this.categoryChoice=null;
            }
        } else if(item==_feedbackItem)
        {
            // Contact input allows up to 50 characters and feedback up to 512; commandAction reads
            // both when Send is chosen.
            this.feedbackForm = new Form("Feedback");

            this.contactField=new TextField("Enter phone number / email id", "", 50, TextField.ANY);
            this.feedback=new TextField("Enter feedback", "", 512, TextField.ANY);
            this.feedbackForm.append(this.contactField);
            this.feedbackForm.append(this.feedback);
            this.feedbackForm.addCommand(this._sendFeedback);
            this.feedbackForm.addCommand(this._cancelCommand);
            this.feedbackForm.setCommandListener(this);
            DisplayHost.setDisplayable(this.feedbackForm);
        }
        else if (item == _subscribeItem) {
            // Acts on the subscriptionId recorded by the last onResponse.
            SubscriptionRegistry.subscribe(currentLink, true);
        }else if (item == _showLinkItem) {
            String label=SubscriptionRegistry.lookupLabel(currentLink);
            // A null or empty label shows nothing.
            if("".equals(label)|| label==null )return;
            else AppConfig.showAlert(null, label, 1, AppConfig.dismissItem, null, this, null, false, false);
        } else if (item == AppConfig.dismissItem) {
            AppConfig.showScreen(DisplayHost.currentScreen);
        } else if (item == this._toggleItem) {
            // The flipped mode is persisted with saveFlag(6) and the current row is fetched again
            // without clearing; getItemImage reads the mode when deciding whether entry icons
            // load.
            AppConfig.advancedMode=!AppConfig.advancedMode;
            this._toggleItem.name = AppConfig.advancedMode ? AppConfig.strings[51] : AppConfig.strings[50];

            ResourceLoader.saveFlag(6);
            this.reloadItems(false, false);
        } else if(item==_tellFriendItem) {
            // Phone-number input is limited to 13 characters.
            this.numberBox = new TextBox(AppConfig.strings[64], "", 13, TextField.PHONENUMBER);
            this.numberBox.addCommand(this._sendCommand);
            this.numberBox.addCommand(this._cancelCommand);
            this.numberBox.setCommandListener(this);
            DisplayHost.setDisplayable(this.numberBox);
        }
    }

    /**
     * Handles LCDUI commands from the number box and the feedback form, which both register this
     * screen as their listener.
     */
    public final void commandAction(final Command cmd, final Displayable d) {
        if (cmd == this._sendCommand) {
            // Input and ticker are locked for the whole handling, and both paths below release
            // them at the end.
            InputLock.locked = true;
            Ticker.locked = true;
            final String number = this.numberBox.getString();
            // An empty number shows an error alert and sends nothing; the box stays reachable
            // behind the alert.
            if (number.length() == 0) {
                final Alert alert = new Alert(AppConfig.strings[65], AppConfig.strings[66], null, AlertType.ERROR);
                DisplayHost.setDisplayable(alert);
            }
            else {
                // The tag goes onto the shared pending request body before the SMS task starts on
                // its own thread with this screen as its callback.
                AppConfig.pendingBody.append("<sendToFriend>" + number + "</sendToFriend>");
                AppConfig.showScreen(AppConfig.screen);
                (new Thread(new SmsHttpTask(number, UpgradeScreen.friendSms, true, this, null))).start();
            }
            InputLock.locked = false;
            Ticker.locked = false;
        }
        else if (cmd == this._cancelCommand) {
            // Both widget references are dropped, whichever of the two was showing.
            AppConfig.showScreen(AppConfig.screen);
            this.numberBox = null;
            this.feedbackForm = null;
        }
        else if (cmd == this._sendFeedback) {
            InputLock.locked = true;
            Ticker.locked = true;
            final String contact = this.contactField.getString();
            final String text = this.feedback.getString();
            // Empty feedback gives an error alert. The contact field may be empty.
            if (text != null && text.length() <= 0) {
                final Alert alert = new Alert(AppConfig.strings[65], AppConfig.strings[68], null, AlertType.ERROR);
                DisplayHost.setDisplayable(alert);
            }
            else {

                StringBuffer sb = new StringBuffer();
                // Both the feedback and the contact are escaped with xmlText before being put
                // inside the feedback element.
                sb.append("<feedback>" + xmlText(text) + "  ContactInfo: " + xmlText(contact) + "</feedback>");

                // Feedback is submitted on a SubmitThread only when AppConfig.feedbackLink is set;
                // an info alert is shown first.
                if(null!=AppConfig.feedbackLink){
                    final Alert alert = new Alert(AppConfig.strings[54], AppConfig.strings[118], null, AlertType.INFO);
                    DisplayHost.setDisplayable(alert);
                    (new SubmitThread(this, sb)).start();
                }
            }
            InputLock.locked = false;
            Ticker.locked = false;
        }
    }

    /**
     * Applies a page to the selected row's header and menu, or, when another screen is in front,
     * only ends the loading state. Every path that reaches the end clears reloading, cancels
     * pending loads and repaints.
     */
    public final void onResponse(final PageCommand page, final HttpRequest req) {
        try {
            // With another screen current, the page is not shown here. When reopenEntry is set,
            // the index of the entry whose key equals SelectionState.pendingKey becomes the
            // model's selection (the last match wins), and that item is shown.
            if (!(DisplayHost.currentScreen instanceof CategoriesScreen)) {
                this.reloading = false;
                AppConfig.controller.cancelPending();
                if (this.reopenEntry) {
                    // The index i counts every item in the page, not just PageEntry ones, so it
                    // matches the model's item positions.
                    for(int i=0;i<page.items.size();i++){
                        if(page.items.elementAt(i) instanceof PageEntry){
                            PageEntry entry=(PageEntry)page.items.elementAt(i);
                            if(entry.key.equals(SelectionState.pendingKey))this.model.selectedIndex=i;
                        }
                    }
                    AppConfig.showScreen(this.model.selectItem((this.model.selectedIndex)));
                    this.reopenEntry = false;
                    AppConfig.pendingItem = null;
                    return;
                }
                // Both returns in this branch skip the final repaint, but the loading state has
                // already been cleared above.
                return;
            }
            else {
                // With a pending script URL, while not busy and not closed, a ScriptRunner is
                // created and marked started, and the method returns before reloading is cleared.
                if (!AppConfig.busy && null != AppConfig.pendingUrl && !AppConfig.closed) {
                    (new ScriptRunner(AppConfig.pendingUrl, null)).started = true;return;
                }
                final ChoiceList choice = (ChoiceList)this.getSelectedChoice();
                if (page != null) {
                    AppConfig.tracker.setListener(this.model, CategoriesScreen.adSlots);

                    // Pages with command code 6 drop the toggle item from the submenu; other pages
                    // put it back when ads are enabled and it is missing.
                    if(page.commandCode==6){
                        this._menuItem.children.removeElement(this._toggleItem);
                    }
                    else if(!this._menuItem.children.contains(_toggleItem) &&  ApiFlags.adsEnabled){
                        this._menuItem.addChild(this._toggleItem);
                    }
                    // The subscribe and show-link items are removed on every response and re-added only for
                    // pages that carry a URL. This keeps currentLink and the menu in step.
                    this.removeNode(this._subscribeItem);
                    this.removeNode(this._showLinkItem);
                    currentLink=null;
                    ItemRecord record=null;

                    if (page.subscriptionId != null) {
                        // The record's label is read at once, so the lookup must find a record for
                        // any subscriptionId that pages carry.
                        record = SubscriptionRegistry.lookup(page.subscriptionId);
                        currentLink=page.subscriptionId;
                        this._subscribeItem.name=record.label;
                        // Subscribe appears only when the record has a popup; show-link appears
                        // for every page that has a subscriptionId.
                        if(record.popup!=null) this.addNode(this._subscribeItem);
                        this.addNode(this._showLinkItem);
                    }
                    this.updateHeader(choice);
                    CategoryModel listener;
                    // The tracker gets no listener when the page has no items.
                    if (page.items.size() <= 0) listener = null;
                    else listener = this.model;
                    AppConfig.tracker.setListener(listener, CategoriesScreen.adSlots);
                    // A page with items whose row is still empty returns here, before the final
                    // reset, so reloading and the pending load are left as they are until
                    // onItemData fills the row.
                    if (page.items.size() > 0 && choice.items.size() <= 0) return;
                    // strings[70] is split on "##" into two lines of row description; a record
                    // note replaces both when present.
                    final String[] desc = StringUtil.split(AppConfig.strings[70], "##");
                    choice.description = desc[0] + "\n" + desc[1];
                    if(record!=null && record.note!=null)choice.description=record.note;
                    this.noPage = false;
                } else {
                    // A null page sets the strings[71] description and noPage, so that the next
                    // refresh retries from the category link.
                    final String[] desc = StringUtil.split(AppConfig.strings[71], "##");
                    choice.description = desc[0] + "\n" + desc[1];
                    this.noPage = true;
                }
            }
        }
        catch (Exception ex) {
            // Any exception is only printed, and the flow goes on to the reset below.
            ex.printStackTrace();
        }
        this.reloading = false;
        AppConfig.controller.cancelPending();
        this.refresh();
    }

    /**
     * Collapses the row and sets the title and logo from the current paper.
     */
    private void updateHeader(ChoiceList choice) {
        choice.expanded = false;
        this.setTitle(AppConfig.currentPaper.title, ImageLoader.load(AppConfig.currentPaper.logoUrl));
        return;
    }

    /**
     * Rebuilds the row at index from a new page and replaces the old row object. Selection and
     * scroll are carried over unless the restorePosition flag says otherwise.
     */
    public final void onItemData(PageCommand page, int index) {
        // Returns early on a null page or a negative index. Any exception, including a failed
        // UTF-8 decode or a bad cast, drops the update silently.
        try {
            int storedIndex=0;
            if (page == null ) return;
            if (index < 0) return;

            // The old row's selection and scroll are read before the row object is replaced.
            ChoiceList choice = (ChoiceList)this.getChoice(index);
            int selIndex = choice.selected;
            int selScroll = choice.scrollY;
            // The same label as showCategories gives the row: the title, else the name.
            final ContentItem category = (ContentItem)this.model.items.elementAt(index);
            choice = new ChoiceList(category.title != null ? category.title : category.name, 0, null);
            choice.scrollable = false;
            choice.screen = this;
            choice.owner = this;
            choice.description = "";
            // Only command codes 1, 6 and 8 fill the row with items; any other code installs an
            // empty row.
            boolean fill = (page.commandCode == 1 || page.commandCode == 6 || page.commandCode == 8) && choice.items.size() <= 0;
            if(fill){
                this.updateHeader(choice);
                PageEntry entry = null;
                int rowHeight = 0;
                // Code 6 pages get one colour set and all other pages another, passed as packed
                // colour ints.
                if(page.commandCode==6)choice.setColors(-14215401, -9868951, -16777216, -16777216);
                else choice.setColors(-16754268, -16754779, -14277593, -11842741);
                for (int i = 0; i < page.items.size(); ++i) {
                    final Object obj = page.items.elementAt(i);
                    ListItem item = null;
                    if (obj instanceof PageEntry) {
                        entry = (PageEntry)obj;
                        String text = null;
                        if (entry.bodyBytes != null) {
                            // An entry's body bytes are decoded as UTF-8 into the row's secondary
                            // text; entries without a body get null text.
                            text = new String(entry.bodyBytes, 0, entry.bodyBytes.length, "UTF-8");
                        }
                        // With code 6, a visible entry's row height is its image height plus 10,
                        // for example 40 becomes 50, or the default icon's height plus 10 when the
                        // height is 0. rowHeight carries over between iterations, so a hidden entry
                        // reuses the previous height.
                        if(page.commandCode==6){
                            if(!entry.navigation){
                                entry.kind = 7;
                                if(entry.imageHeight == 0 ){
                                    if(ChoiceList.defaultIcon!=null)rowHeight=ChoiceList.defaultIcon.getHeight() + 10;
                                }
                                else rowHeight=entry.imageHeight + 10;
                                if(entry.imageWidth == 0 && ChoiceList.defaultIcon != null)entry.imageWidth = ChoiceList.defaultIcon.getWidth();
                            }
                        }else if(!ApiFlags.adsEnabled){
                            entry.kind=1;
                            entry.imageWidth = 0;
                            rowHeight=0;
                        }

                        // On code 8 pages, when the current category has a preset entry key,
                        // storedIndex records that entry's position in page.items; it stays 0 when
                        // nothing matches.
                        if(page.commandCode==8 && AppConfig.presetEntryKeys.containsKey(AppConfig.currentKey)){
                            String pendingKey=(String)AppConfig.presetEntryKeys.get(AppConfig.currentKey);
                            if(entry.key.equals(pendingKey))storedIndex=i;
                        }
                        // The item is flagged as actionable when the entry type is not 0.
                        item = new ListItem(entry.title, text, null, entry.kind, entry.imageWidth, rowHeight, entry.type != 0, false, false);
                    }
                    else {
                        // Objects that are neither entries nor buttons get no list item.
                        if (!(obj instanceof ItemButton)) continue;
                        ItemButton button = (ItemButton)obj;
                        // Buttons of kind 1 show their own label. Others use the shared loading
                        // label. A button is actionable when targets[0] or landingUrl is set, so
                        // targets must have at least one slot.
                        item = new ListItem((button.kind == 1) ? button.text : AppConfig.strings[72], null, null, (button.kind == 1) ? 6 : 4, button.width, button.height, button.targets[0] != null || button.landingUrl != null, false, true);
                    }
                    choice.addItem(item);
                }
            }
            synchronized("Quillbay"){
                // Code 8 pages scroll to the stored entry. Otherwise the old selection and scroll
                // come back only when restorePosition is set.
                if(page.commandCode==8){
                    choice.scrollToItem(storedIndex);
                }else if(this.restorePosition){choice.scrollToItem(selIndex);choice.scrollY=selScroll;}
                this.restorePosition=true;
                // The new row replaces the old one at the same index inside the locked block,
                // together with the scroll changes.
                this.setChoice(choice, index);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Subscribe and show-link items depend on the last response, so they are dropped and the data is
     * reloaded after the client is reset.
     */
    public final void onResize(final int width, final int height) {
        // After a resize, the HTTP client is reset and the row is fetched again without clearing
        // it.
        super.onResize(width, height);
        this.removeNode(this._subscribeItem);
        this.removeNode(this._showLinkItem);
        HttpClient.getInstance();
        HttpClient.reset();
        this.reloadItems(false, false);
    }

    /**
     * refresh empties the selected row before the fetch; force is passed through to the model.
     */
    public final void reloadItems(final boolean refresh, final boolean force) {
        if (refresh) ((ChoiceList)this.getSelectedChoice()).removeAllItems();
        // The pending key is published so that whoever handles the page can find the entry to
        // reopen.
        if (this.reopenEntry) AppConfig.pendingItem = SelectionState.pendingKey;
        // The model returns a page at once when it already has one, or null while the page is
        // still being loaded.
        final PageCommand page = this.model.fetch(super.selectedIndex, -1, refresh, force);
        // While an entry is to be reopened, the fetched page is not applied here. onResponse selects the
        // pending key when data arrives.
        if (this.reopenEntry) return;
        // No page yet: the tracker listener is removed, the row is emptied and collapsed, and the
        // title is restored.
        if (page == null) {
            AppConfig.tracker.setListener(null, CategoriesScreen.adSlots);
            final ChoiceList choice = (ChoiceList)this.getSelectedChoice();
            choice.description = "";
            if (choice.items.size() > 0) choice.removeAllItems();
            choice.expanded = false;
            setTitle(AppConfig.currentPaper.title, ImageLoader.load(AppConfig.currentPaper.logoUrl));
            // The assignment makes reloading true only when a loading image exists, and in that
            // case pending controller work is cancelled so that paintLoading shows the spinner
            // instead.
            if (this.reloading = (AppConfig.loadingImage != null)) {
                this.reloading = true;
                AppConfig.controller.cancelPending();
            }
            this.refresh();
            // Without a loading image, the controller shows its own state in the body panel.
            if (!this.reloading) AppConfig.controller.showState(UiLayout.bodyPanel);
            return;
        }
        // A page that is already available is applied right away, with no request object.
        this.onResponse(page, null);
    }

    /**
     * Showing this screen abandons any pending reopen, points the tracker back at the model and
     * un-hides the status.
     */
    public final void onShown(final boolean restored) {
        this.reopenEntry = false;
        AppConfig.tracker.setListener(this.model, CategoriesScreen.adSlots);
        AppConfig.hideStatus = false;
        // A screen that is not being restored reloads its row without clearing it.
        if (!restored) this.reloadItems(false, false);
        // The ticker starts and the base class runs only when this screen is actually current.
        if(!(DisplayHost.currentScreen instanceof CategoriesScreen))return;
        this.ticker.start();
        super.onShown(restored);
    }

    /**
     * Pausing stops the ticker, cancels a load in progress and detaches the tracker before the
     * base class pauses.
     */
    public final void onPause(final boolean animate) {
        this.ticker.stop();
        if (AppConfig.controller.loading) AppConfig.controller.cancelPending();
        AppConfig.tracker.setListener(null, CategoriesScreen.adSlots);
        super.onPause(animate);
    }

    /**
     * The left soft key first cancels pending controller work and then goes on to the switch,
     * where the default case passes it to the base class.
     */
    public final void handleKey(final int keyCode) {
        if (keyCode == KeyCodes.keyLeftSoft) {
            AppConfig.controller.cancelPending();
        }
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                AppConfig.navigate(-1);
                break;
            case Canvas.KEY_NUM1:
                this.onCommand(this._papersItem);
                break;
            case Canvas.KEY_NUM2:
                this.onCommand(this._filterItem);
                break;
            case Canvas.KEY_NUM5:
            // Key codes 71 and 103 trigger the same refresh as key 5.
            case 71:
            case 103:
                this.onCommand(this._refreshItem);
                break;
            default:
                super.handleKey(keyCode);
                break;
        }
    }

    /**
     * Only the first thread to run sees tickerStarted false and loops forever. Threads started by
     * later showCategories calls fetch once and end. An exception or interrupt ends the loop
     * silently.
     */
    public final void run() {
        try {
            if (!this.tickerStarted) {
                this.tickerStarted = true;
                // Refresh the ticker periodically for the lifetime of the application.
                while (true) {
                    this.fetchTicker();
                    Thread.sleep(CategoriesScreen.refreshInterval);
                }
            }
            this.fetchTicker();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Clears the API flags and tracker entries, resets the HTTP client, drops the model's page and
     * blanks the ticker; showCategories calls it before each rebuild.
     */
    public final void resetState() {
        ApiFlags.reset();
        AppConfig.tracker.clearEntries();
        HttpClient.getInstance();
        HttpClient.reset();
        model.currentPage = null;
        ticker.setText("");
    }

    /**
     * The request is tagged with the npKey current at creation. A response that arrives after
     * npKey has changed is dropped, because continue jumps to the loop condition, and the fetch
     * ends: the new paper's ticker is fetched on its own. Otherwise the fetch is retried at once,
     * with no delay, while the ticker text is empty. It returns after the first response that
     * parses.
     */
    private void fetchTicker() {
        // The request carries fKey and npKey. The titles of all items are joined with no
        // separator, so titles "A" and "B" give "AB".
        String text = "";
        HttpRequest req = new HttpRequest(2, "act=showTicker&fKey=" + AppConfig.fKey + "&npKey=" + AppConfig.npKey, "GET", null, 1, null, false);
        req.tag = AppConfig.npKey;
        do {
            try {
                byte[] response = HttpClient.getInstance().execute(req);
                if (!req.tag.equals(AppConfig.npKey)) continue;
                new ResponseParser();
                PageCommand cmd = ResponseParser.parsePageList(response);
                if (cmd != null) {
                    for (int i = 0; i < cmd.items.size(); ++i) {
                        final PageEntry entry = (PageEntry)cmd.items.elementAt(i);
                        if (entry.title != null) text = text + entry.title;
                    }
                    // Text of one character or less leaves the ticker unchanged, but the method
                    // still returns after a parsed page.
                    if (text.length() > 1) ticker.setText(text);
                    return;
                }
            }
            catch (Exception ignored) {
            }
        } while (req.tag.equals(AppConfig.npKey) && (this.ticker.getText() == null || "".equals(this.ticker.getText())));
    }

    /**
     * True as soon as one category has hidden set to false; an empty item list gives false.
     */
    private static boolean hasUnchecked(NetworkProvider paper) {
        boolean found = false;
        ContentItem category = null;
        for (int i = 0; i < paper.items.size(); i++) {
            category = (ContentItem) paper.items.elementAt(i);
            if(!category.hidden){
                found=true;
                break;
            }
        }
        return found;
    }

    /**
     * Entry icons load only in advanced mode or on code 6 pages, and that check reads
     * model.currentPage. Buttons use their own image, or their default image when it is null.
     */
    public final Object getItemImage(int index) {
        Object result = null;
        final Object item = this.model.getItem(index);
        if (item instanceof PageEntry) {
            if (!AppConfig.advancedMode && this.model.currentPage.commandCode != 6)return null;
            final PageEntry entry = (PageEntry)item;
            // The model loads the entry's icon from its iconUrl, with image slot 0.
            result = (Image) this.model.loadImage(0, entry.iconUrl, false);
        }
        else if (item instanceof ItemButton) {
            final ItemButton button = (ItemButton)item;
            result = ((button.image != null) ? button.image : button.defaultImage);
        }
        return result;
    }

    /**
     * Returns whether it drew the loading state: the label centred at the top of the content
     * panel, with the loading image below it.
     */
    public final boolean paintLoading() {
        boolean result = false;
        if (this.reloading) {
            String label = AppConfig.strings[72];

            // The arrow style is used when the current paper uses the phone font; the hidden-icon
            // style is used otherwise, or when there is no paper.
            TextStyle style= AppConfig.currentPaper==null?UiLayout.hiddenIcon:
                    (AppConfig.currentPaper.phoneFont?UiLayout.arrowIcon:UiLayout.hiddenIcon);

            drawText(label, 0, label.length(), UiLayout.contentPanel.left + UiLayout.contentPanel.width/2, UiLayout.contentPanel.top + 5, style.mode, style.fontSize, style.fontStyle, style.bgColor, style.color, style.maxWidth, 3, Graphics.TOP | Graphics.HCENTER);
            // The image top is lineHeight + 8 below the panel top, so a 14-pixel line puts it 22
            // pixels down.
            graphics.drawImage(AppConfig.loadingImage, UiLayout.contentPanel.left + UiLayout.contentPanel.width/2, UiLayout.contentPanel.top + style.lineHeight + 5 + 3, Graphics.TOP | Graphics.HCENTER);

            result = true;
        }
        return result;
    }

    /**
     * A negative index is ignored; otherwise that row's items are removed but the row stays.
     */
    public final void clearRow(int index) {
        if (index >= 0) {
            final ChoiceList choice = (ChoiceList)this.getChoice(index);
            choice.removeAllItems();
        }
    }

    /**
     * Reports the send result, with strings[73] on success and strings[74] on failure; nothing is
     * shown when KeyCodes.platform is 0.
     */
    public final void confirmSend(boolean ok) {
        String message = AppConfig.strings[73];
        if (!ok) message = AppConfig.strings[74];
        if (KeyCodes.platform != 0) AppConfig.showAlert(null, message, 2, null, null, null, null, false, false);
    }

    /**
     * The probe carries only the key, so Vector.contains and indexOf find the category through
     * ContentItem's equals. An unknown key does nothing.
     */
    public static void selectCategory(String key) {
        final ContentItem probe = new ContentItem();
        probe.key = key;
        if (AppConfig.currentPaper.items.contains(probe)) {
            AppConfig.clearNavigation();
            final ContentItem node = (ContentItem) AppConfig.currentPaper.items.elementAt(AppConfig.currentPaper.items.indexOf(probe));
            // A hidden category is made visible and the flags are persisted before the category is
            // opened.
            if(node.hidden){
                node.hidden=false;
                ResourceLoader.saveEntries(AppConfig.npKey, AppConfig.currentPaper.items);
            }
            // lastKey is kept only for keepSearch papers; currentKey is always set before the
            // rebuild.
            if(AppConfig.currentPaper.keepSearch)AppConfig.lastKey=key;
            AppConfig.currentKey=key;
            AppConfig.screen.showCategories(AppConfig.currentPaper, true);
        }
    }

    /**
     * The user's text for an XML request body: &, < and > as entities. Null stays null.
     */
    private static String xmlText(String s) {
        // & is replaced first, so the entities added for < and > are not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c".
        return StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
    }

    /**
     * Replaces the screen's feedback form reference and returns the same form.
     */
    public static Form setFeedbackForm(CategoriesScreen screen, Form form) {
        screen.feedbackForm = form;
        return form;
    }

}
