package unnamed;

/**
 * The search screen (navigate(8)), built from the current page's search settings: the page's own
 * <search> or, failing that, the first entry that carries one; a page without any reuses the last
 * search shown. It is a form with one text input and its button; the form hands the entered text
 * to this sender, which loads the reply into the categories screen's selected row, where the
 * results open like headlines. An advanced search form is offered as a command of that form
 * (action "advancedSearch", run through ScriptRunner) and opens on its own when there is no simple
 * search or the entry asks for it (autoPopup); its commands are sent the same way.
 */
public final class SearchScreen implements RequestSender {
    // stands for the entered text in the form's templates
    private static final String TOKEN = "$query$";

    private String link;
    private String name;
    private String method;
    // sent when the text is left empty
    private String emptyValue;
    private String listLink;
    private String listValue;
    private DataBlock advanced;
    private String advancedText;
    // true for an advanced form: its url and body are sent as they come
    private boolean raw;

    // the last search shown, for pages without one (such as a search's results)
    private static SearchScreen lastSearch;
    private static DataBlock lastBlock;

    public static void open() {
        PageCommand page = AppConfig.screen.model.currentPage;
        SearchScreen search = new SearchScreen();
        DataBlock block = null;
        if (page != null && (page.searchLink != null || page.advancedPopup != null)) {
            search.link = page.searchLink;
            search.name = page.searchName;
            search.method = page.searchMethod;
            search.emptyValue = page.defaultValue;
            search.listLink = page.listLink;
            search.listValue = page.listValue;
            search.advanced = page.advancedPopup;
            search.advancedText = page.advancedText;
            if (page.searchLink != null) block = search.buildForm(page.exText, page.searchValue, page.buttonText, page.editType, page.editUnicode);
        } else if (page != null) {
            for (int i = 0; i < page.items.size(); i++) {
                if (!(page.items.elementAt(i) instanceof PageEntry)) continue;
                PageEntry entry = (PageEntry) page.items.elementAt(i);
                if (entry.buttonText == null && entry.searchMethod == null && entry.advancedPopup == null) continue;
                // The parser keeps no name for an entry's search; the value goes to the link as is.
                search.link = entry.link;
                search.method = entry.searchMethod;
                search.emptyValue = entry.defaultValue;
                search.listLink = entry.listLink;
                search.listValue = entry.listValue;
                search.advanced = entry.advancedPopup;
                search.advancedText = entry.advancedText;
                if (!entry.autoPopup || entry.advancedPopup == null) {
                    block = search.buildForm(entry.exText, entry.searchValue, entry.buttonText, entry.editType, entry.editUnicode);
                }
                break;
            }
        }
        if (block == null && search.advanced != null) {
            lastSearch = search;
            lastBlock = null;
            openAdvanced();
            return;
        }
        if (block == null) {
            search = lastSearch;
            block = lastBlock;
        }
        if (block == null) {
            if (search != null && search.advanced != null) {
                openAdvanced();
            } else {
                AppConfig.showAlert(null, AppConfig.strings[59], 2, null, null, null, null, false, false);
            }
            return;
        }
        lastSearch = search;
        lastBlock = block;
        show(block, search);
    }

    /**
     * The advanced form of the last search, with its commands sent as they come.
     */
    public static void openAdvanced() {
        SearchScreen search = new SearchScreen();
        search.raw = true;
        search.link = lastSearch.link;
        show(lastSearch.advanced, search);
    }

    private static void show(DataBlock block, SearchScreen sender) {
        // A form shown before is marked done; this one is shown afresh.
        block.shown = false;
        FormScreen form = new FormScreen(block);
        form.sender = sender;
        form.buildForm();
    }

    /**
     * One text input whose button sends the text: a GET puts it into the link, anything else
     * posts it.
     */
    private DataBlock buildForm(String hint, String value, String buttonText, int editType, boolean unicode) {
        DataBlock block = new DataBlock();
        block.title = AppConfig.strings[10];
        FormItem item = new FormItem();
        item.type = 3;
        item.label = hint;
        item.defaultText = value;
        item.format = editType;
        item.unicodeEditor = unicode;
        item.token = TOKEN;
        item.template = TOKEN;
        FormButton button = new FormButton();
        button.label = buttonText != null ? buttonText : AppConfig.strings[10];
        button.method = "GET".equals(method) || method == null ? "GET" : method;
        button.url = "GET".equals(button.method) ? prefix() + TOKEN : link;
        button.token = TOKEN;
        button.template = TOKEN;
        item.button = button;
        block.formItems.addElement(item);
        if (advanced != null) {
            FormField adv = new FormField();
            adv.type = "adv";
            adv.label = advancedText != null ? advancedText : AppConfig.strings[10];
            adv.kind = "advancedSearch";
            block.fields.addElement(adv);
        }
        // The way back: a command that is not "pos" and has no action closes the form.
        FormField cancel = new FormField();
        cancel.type = "neg";
        cancel.label = AppConfig.strings[1];
        block.fields.addElement(cancel);
        return block;
    }

    /**
     * The link with its query separator and the name, ready for the value.
     */
    private String prefix() {
        String sep = link.endsWith("?") || link.endsWith("&") || link.endsWith("=") ? "" : link.indexOf('?') < 0 && link.startsWith("http") ? "?" : "&";
        return link + sep + (name != null ? name + "=" : "");
    }

    public final void send(String url, String body) {
        if (!raw) {
            // The form leaves the token in place when the text is empty.
            String query = body != null ? body : url.substring(prefix().length());
            if (TOKEN.equals(query) || query.trim().length() == 0) {
                if (emptyValue != null) {
                    query = emptyValue;
                } else if (listLink != null) {
                    // The default list, with its entry preselected on pages that restore one.
                    if (listValue != null && AppConfig.currentKey != null) AppConfig.presetEntryKeys.put(AppConfig.currentKey, listValue);
                    load(listLink, null);
                    return;
                } else {
                    AppConfig.showAlert(null, "Please fill up the empty fields !!!", 2, null, null, null, null, false, false);
                    return;
                }
            }
            if (body == null) {
                url = prefix() + encode(query);
            } else {
                url = link;
                body = (name != null ? name + "=" : "") + encode(query);
            }
        }
        load(url, body);
    }

    /**
     * The reply becomes the selected row's page list, as entries that expand in place do.
     */
    private void load(String url, String body) {
        CategoriesScreen screen = AppConfig.screen;
        AppConfig.showScreen(screen);
        HttpClient.getInstance();
        HttpClient.cancelAll();
        if (body == null) {
            screen.model.setTarget(screen.selectedIndex, url);
            screen.reloadItems(false, true);
        } else {
            final String postUrl = url;
            final String postBody = body;
            new Thread() {
                public void run() {
                    HttpRequest req = new HttpRequest(2, postUrl, "POST", postBody, 1, null, false);
                    req.cacheable = false;
                    try {
                        PageCommand page = ResponseParser.parsePageList(HttpClient.getInstance().execute(req));
                        if (page == null) {
                            AppConfig.showAlert(null, AppConfig.strings[83], 2, null, null, null, null, false, false);
                            return;
                        }
                        TaskQueue.processNext();
                        AppConfig.screen.model.setPage(AppConfig.screen.selectedIndex, page);
                        AppConfig.screen.reloadItems(false, false);
                    }
                    catch (Exception e) {
                        AppConfig.handleError(e, req);
                    }
                }
            }.start();
        }
    }

    /**
     * URL-encodes the UTF-8 bytes of s; letters, digits and -_.* stay, a space becomes '+'.
     */
    private static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(c >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
