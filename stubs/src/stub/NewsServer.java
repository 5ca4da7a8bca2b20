package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's news server and its ad engine: a small HTTP server on 127.0.0.1 that
 * builds every reply from the data set in stubs/data (papers.xml, forms.xml, ads.xml,
 * server.properties) and from the request's parameters, and records what the app sends.
 *
 * App requests go to /nh?act=NAME&... (the JAD's baseUrl is http://127.0.0.1:PORT/nh?):
 * config, npList, list, story, more, img, showTicker, search, feedback, formSubmit, subscribe,
 * register, upgrade. The ad engine is /ads, its beacons /beacon?ad=ID, the SMS stand-in posts to
 * /sms. GET /recorded lists what was recorded
 * (?kind=NAME filters, ?clear=1 empties it); it is also appended to the log file.
 *
 * Run: java -cp target/classes stub.NewsServer [port [dataDir]]
 * (defaults 8765 and stubs/data; -Dstub.port, -Dstub.data, -Dstub.log set them too).
 */
public final class NewsServer implements HttpHandler {

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private final Properties settings = new Properties();
    private final Element papers;
    private final Element forms;
    private final Element ads;
    private final Map<String, Element> stories = new HashMap<String, Element>();
    private final List<String> recorded = new ArrayList<String>();
    /** The Content-Type of the last recorded request of each kind (for the tests). */
    public final Map<String, String> contentTypes = new HashMap<String, String>();
    private final File log;
    private final Map<String, Integer> adTurn = new HashMap<String, Integer>();
    private final Set<String> subscribed = new HashSet<String>();
    private boolean registered;
    /** Client ids handed out so far: the next new client gets the next one. */
    private int clients;
    /** Prints each request and its status (set when run as a program). */
    private boolean verbose;

    private NewsServer(int port, File dataDir, File log) throws Exception {
        InputStream in = new FileInputStream(new File(dataDir, "server.properties"));
        try {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        papers = load(new File(dataDir, "papers.xml"));
        forms = load(new File(dataDir, "forms.xml"));
        ads = load(new File(dataDir, "ads.xml"));
        for (Element paper : kids(papers, "paper")) {
            for (Element category : kids(paper, "category")) {
                for (Element story : kids(category, "story")) {
                    stories.put(story.getAttribute("id"), story);
                }
            }
        }
        registered = "Y".equals(settings.getProperty("registered"));
        this.log = log;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
    }

    /** Starts a server on port (0 picks a free one) with the data set in dataDir. */
    public static NewsServer start(int port, File dataDir) throws Exception {
        String logPath = System.getProperty("stub.log", "target/stub-recorded.log");
        NewsServer server = new NewsServer(port, dataDir, new File(logPath));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8765"));
        File data = new File(args.length > 1 ? args[1] : System.getProperty("stub.data", "stubs/data"));
        NewsServer server = start(port, data);
        server.verbose = true;
        System.out.println("stub news server on " + server.base() + " data " + data + " log " + server.log);
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    public int port() {
        return port;
    }

    /** The base URL the app's requests start with (the JAD's baseUrl). */
    public String base() {
        return "http://127.0.0.1:" + port + "/nh?";
    }

    /** What was recorded so far, one entry a line: seq, kind, request, body (tab separated). */
    public List<String> recorded() {
        synchronized (recorded) {
            return new ArrayList<String>(recorded);
        }
    }

    /** One request at a time: the data set's DOM is not safe for concurrent reads. */
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code;
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/nh")) {
                String act = q.containsKey("act") ? q.get("act") : "";
                if (post || act.equals("formSubmit")) {
                    record(act, ex, body);
                }
                code = app(ex, act, q, body);
            } else if (path.equals("/ads")) {
                record("adping", ex, body);
                code = adReply(ex, params(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/beacon")) {
                record("beacon", ex, body);
                code = send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/sms")) {
                record("sms", ex, body);
                code = send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/recorded")) {
                code = recordedReply(ex, q);
            } else {
                code = fail(ex, 404, "unknown path " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = fail(ex, 500, String.valueOf(e));
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        }
    }

    private int app(HttpExchange ex, String act, Map<String, String> q, byte[] body) throws Exception {
        if (act.equals("config")) return config(ex, q);
        if (act.equals("npList")) return npList(ex);
        if (act.equals("list")) return list(ex, q);
        if (act.equals("story")) return story(ex, q);
        if (act.equals("more")) return more(ex, q);
        if (act.equals("img")) return image(ex, q);
        if (act.equals("showTicker")) return ticker(ex, q);
        if (act.equals("search")) return search(ex, q, body);
        if (act.equals("feedback")) return feedback(ex, body);
        if (act.equals("formSubmit")) return formSubmit(ex, q);
        if (act.equals("subscribe")) return subscribe(ex, q);
        if (act.equals("register")) return registerPopup(ex);
        if (act.equals("upgrade")) return upgrade(ex, q);
        return fail(ex, 404, "unknown act " + act);
    }

    // ---- replies of the app's server ----

    /**
     * The configuration: settings, links and the paper list; the client id and version come from
     * the request, and a client that sends no id is new: it gets the next id.
     */
    private int config(HttpExchange ex, Map<String, String> q) throws IOException {
        String clientId = q.get("clientId");
        if (clientId == null || clientId.length() == 0 || clientId.equals("null")) {
            clientId = settings.getProperty("clientIdPrefix") + String.format("%04d", ++clients);
        }
        String latest = settings.getProperty("latestVersion");
        Xml x = envelope("Success", null);
        x.open("config");
        x.leaf("clientId", clientId);
        x.leaf("baseUrl", base());
        if (!latest.equals(q.get("appver"))) {
            x.leaf("appUpgradeUrl", base() + "act=upgrade&ver=" + latest, "optional", settings.getProperty("upgradeOptional"));
        }
        x.leaf("nfNpListUrl", "act=npList&fKey=" + (q.containsKey("fKey") ? q.get("fKey") : ""));
        x.leaf("friendSMS", settings.getProperty("friendSMS"));
        x.leaf("feedBackLink", "act=feedback");
        x.leaf("adengine", "http://127.0.0.1:" + port + "/ads", "app-id", ads.getAttribute("appId"), "enabled", ads.getAttribute("enabled"),
                "p1index", ads.getAttribute("p1index"), "p2index", ads.getAttribute("p2index"));
        x.leaf("registration", "act=register", "status", registered ? "Y" : "N", "optional", settings.getProperty("registrationOptional"));
        family(x);
        x.close("config");
        return send(ex, 200, x.done());
    }

    private int npList(HttpExchange ex) throws IOException {
        Xml x = envelope("Success", null);
        family(x);
        return send(ex, 200, x.done());
    }

    /** The papers as a family of np elements, each with its logo and its categories. */
    private void family(Xml x) {
        x.open("family", "key", papers.getAttribute("family"), "nameEng", papers.getAttribute("familyName"),
                "npListVer", papers.getAttribute("npListVer"), "groupByLang", "N", "downloadLogo", "Y");
        for (Element p : kids(papers, "paper")) {
            String key = p.getAttribute("key");
            x.open("np", "key", key, "nameEng", p.getAttribute("nameEng"), "nameUni", p.getAttribute("nameUni"),
                    "language", p.getAttribute("language"), "ctListVer", p.getAttribute("ctListVer"), "isPhoneFont", "N");
            x.leaf("imgLink", imageUrl("logo-" + key + ".png", key, 120, 30));
            for (Element c : kids(p, "category")) {
                x.empty("ct", "key", c.getAttribute("key"), "nameEng", c.getAttribute("nameEng"), "nameUni", uni(c),
                        "link", base() + "act=list&npKey=" + key + "&ctKey=" + c.getAttribute("key"),
                        "optional", c.hasAttribute("optional") ? c.getAttribute("optional") : null);
            }
            x.close("np");
        }
        x.close("family");
    }

    /** One page of a category's headlines, with paging entries and the page's search, forms and subscription. */
    private int list(HttpExchange ex, Map<String, String> q) throws IOException {
        Element paper = paper(q.get("npKey"));
        Element category = paper == null ? null : child(paper, "category", "key", q.get("ctKey"));
        if (category == null) {
            return fail(ex, 404, "no category " + q.get("ctKey") + " in paper " + q.get("npKey"));
        }
        String npKey = paper.getAttribute("key"), ctKey = category.getAttribute("key");
        List<Element> all = kids(category, "story");
        int size = Integer.parseInt(settings.getProperty("pageSize"));
        int pg = q.containsKey("pg") ? Integer.parseInt(q.get("pg")) : 0;
        if (pg < 0 || (pg > 0 && pg * size >= all.size())) {
            return fail(ex, 404, "no page " + pg + " in " + ctKey);
        }
        // A grid category is an image grid (commandCode 6), its pictures under pgImgLink/pgiconLink.
        boolean grid = "Y".equals(category.getAttribute("grid"));
        Xml x = envelope("Success", null, "responseType", grid ? "6" : "1", "refreshTime", settings.getProperty("refreshTime"));
        pageExtras(x, paper);
        if (category.hasAttribute("subscription")) {
            subscription(x, category.getAttribute("subscription"));
        }
        if (pg == 0 && category.hasAttribute("form")) {
            form(x, category.getAttribute("form"));
        }
        if (pg == 0 && !registered) {
            x.open("registration");
            form(x, "register");
            x.close("registration");
        }
        for (int i = pg * size; i < all.size() && i < (pg + 1) * size; i++) {
            item(x, all.get(i), npKey, grid);
        }
        String listUrl = base() + "act=list&npKey=" + npKey + "&ctKey=" + ctKey + "&pg=";
        if (pg > 0) {
            // Every entry carries a uid: the app's reselect after a refresh reads each entry's key.
            x.empty("previous", "title", settings.getProperty("previousLabel"), "uid", ctKey + "-pg" + (pg - 1), "action", "1", "link", listUrl + (pg - 1));
        }
        if ((pg + 1) * size < all.size()) {
            x.empty("next", "title", settings.getProperty("nextLabel"), "uid", ctKey + "-pg" + (pg + 1), "action", "1", "link", listUrl + (pg + 1));
        }
        return send(ex, 200, x.done());
    }

    /** The search box, the advanced search form and the paper's default list. */
    private void pageExtras(Xml x, Element paper) {
        String npKey = paper.getAttribute("key");
        x.empty("search", "exText", settings.getProperty("searchHint"), "buttonText", settings.getProperty("searchButton"),
                "name", settings.getProperty("searchParam"), "value", "", "link", "act=search&npKey=" + npKey, "method", "GET",
                "isUnicodeEditor", "English".equals(paper.getAttribute("language")) ? "N" : "Y");
        x.open("advancedSearch", "text", settings.getProperty("advancedSearchLabel"));
        form(x, "advsearch");
        x.close("advancedSearch");
        Element first = kids(paper, "category").get(0);
        x.empty("defaultList", "title", first.getAttribute("nameEng"), "link", "act=list&npKey=" + npKey + "&ctKey=" + first.getAttribute("key"),
                "method", "GET", "value", first.getAttribute("key"));
    }

    private void subscription(Xml x, String id) {
        Element s = child(papers, "subscription", "id", id);
        x.open("subscription", "id", id, "subStatus", subscribed.contains(id) ? "Y" : "N", "option", s.getAttribute("option"));
        x.leaf("details", s.getAttribute("details"), "action", s.getAttribute("action"));
        x.leaf("defaultText", s.getAttribute("text"));
        form(x, s.getAttribute("form"));
        x.close("subscription");
    }

    /** A headline with its pictures, body parts (data, text, table in data order), continuation link and form. */
    private void item(Xml x, Element story, String npKey, boolean grid) {
        String id = story.getAttribute("id");
        // layout 2: the row shows the thumbnail beside the title (a grid row's kind is set by the app);
        // a story's layout attribute serves another (5: the title centred, no thumbnail).
        x.open("item", "title", story.getAttribute("title"), "uid", id, "layout", story.hasAttribute("layout") ? story.getAttribute("layout") : "2", "action", "0", "link", base() + "act=story&id=" + id + "&npKey=" + npKey,
                "share", "Y", "isReg", registered ? "Y" : "N");
        x.leaf(grid ? "pgImgLink" : "imgLink", imageUrl(id + ".png", npKey, 200, 120));
        int w = grid ? 60 : 40, h = grid ? 45 : 30;
        x.leaf(grid ? "pgiconLink" : "iconLink", imageUrl(id + "-t.png", npKey, w, h), "width", "" + w, "height", "" + h);
        for (Element part : kids(story, null)) {
            if (part.getTagName().equals("data") || part.getTagName().equals("text")) {
                x.leaf(part.getTagName(), part.getTextContent().trim());
            } else if (part.getTagName().equals("table")) {
                x.leaf("table", table(part));
            }
        }
        if (kids(story, "more").size() > 0) {
            moreLink(x, id, npKey, 1);
        }
        if (story.hasAttribute("form")) {
            form(x, story.getAttribute("form"));
        }
        x.close("item");
    }

    private void moreLink(Xml x, String id, String npKey, int part) {
        x.leaf("moreLink", settings.getProperty("moreLabel"), "link", base() + "act=more&id=" + id + "&npKey=" + npKey + "&part=" + part,
                "isDummy", "N", "waitText", settings.getProperty("moreWait"));
    }

    /** Rows of "a|b|c" as the HTML rows the app's table reads: th cells for a head row, else td. */
    private static String table(Element table) {
        StringBuilder sb = new StringBuilder();
        for (Element row : kids(table, "row")) {
            String cell = "Y".equals(row.getAttribute("head")) ? "th" : "td";
            sb.append("<tr>");
            for (String text : row.getTextContent().trim().split("\\|")) {
                sb.append('<').append(cell).append('>').append(text.trim()).append("</").append(cell).append('>');
            }
            sb.append("</tr>");
        }
        return sb.toString();
    }

    private int story(HttpExchange ex, Map<String, String> q) throws IOException {
        Element story = stories.get(q.get("id"));
        if (story == null) {
            return fail(ex, 404, "no story " + q.get("id"));
        }
        boolean grid = "Y".equals(((Element) story.getParentNode()).getAttribute("grid"));
        Xml x = envelope("Success", null, "responseType", grid ? "6" : "1");
        item(x, story, paperOf(story).getAttribute("key"), grid);
        return send(ex, 200, x.done());
    }

    /** Continuation part n of a story, linking to part n+1 when there is one. */
    private int more(HttpExchange ex, Map<String, String> q) throws IOException {
        Element story = stories.get(q.get("id"));
        int part = q.containsKey("part") ? Integer.parseInt(q.get("part")) : 1;
        List<Element> parts = story == null ? new ArrayList<Element>() : kids(story, "more");
        if (part < 1 || part > parts.size()) {
            return fail(ex, 404, "no continuation " + part + " of story " + q.get("id"));
        }
        String npKey = paperOf(story).getAttribute("key");
        Xml x = envelope("Success", null, "responseType", "1");
        x.open("item", "title", story.getAttribute("title"), "uid", story.getAttribute("id"), "action", "0");
        // The reader appends this right after the story's text, so it starts with a space.
        x.leaf("data", " " + parts.get(part - 1).getTextContent().trim());
        if (part < parts.size()) {
            moreLink(x, story.getAttribute("id"), npKey, part + 1);
        }
        x.close("item");
        return send(ex, 200, x.done());
    }

    /** The paper's headlines as ticker items, each followed by the separator (the app joins them as they are). */
    private int ticker(HttpExchange ex, Map<String, String> q) throws IOException {
        Element paper = paper(q.get("npKey"));
        if (paper == null) {
            return fail(ex, 404, "no paper " + q.get("npKey"));
        }
        Xml x = envelope("Success", null, "responseType", "1");
        for (Element c : kids(paper, "category")) {
            for (Element story : kids(c, "story")) {
                x.empty("item", "title", story.getAttribute("title") + settings.getProperty("tickerSeparator"));
            }
        }
        return send(ex, 200, x.done());
    }

    /** Stories whose title or text holds the query (any case), from one paper (npKey) or all. */
    private int search(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
        String name = settings.getProperty("searchParam");
        String query = q.containsKey(name) ? q.get(name) : form.get(name);
        String npKey = q.containsKey("npKey") ? q.get("npKey") : form.get("npKey");
        query = query == null ? "" : query.trim().toLowerCase();
        Xml x = envelope("Success", null, "responseType", "1");
        for (Element p : kids(papers, "paper")) {
            if (npKey != null && npKey.length() > 0 && !npKey.equals(p.getAttribute("key"))) continue;
            for (Element c : kids(p, "category")) {
                for (Element story : kids(c, "story")) {
                    if (query.length() > 0 && story.getTextContent().concat(" " + story.getAttribute("title")).toLowerCase().indexOf(query) >= 0) {
                        item(x, story, p.getAttribute("key"), false);
                    }
                }
            }
        }
        return send(ex, 200, x.done());
    }

    /** The feedback post; an empty one is refused. */
    private int feedback(HttpExchange ex, byte[] body) throws IOException {
        if (body.length == 0) {
            return fail(ex, 400, "empty feedback");
        }
        return ok(ex);
    }

    /** A form's submit: Success, or the form's fail text as the failure reason. */
    private int formSubmit(HttpExchange ex, Map<String, String> q) throws IOException {
        Element form = child(forms, "formPopup", "id", q.get("form"));
        if (form == null) {
            return fail(ex, 404, "no form " + q.get("form"));
        }
        if (form.hasAttribute("fail")) {
            return fail(ex, 200, form.getAttribute("fail"));
        }
        if (q.get("form").equals("register")) {
            registered = true;
        }
        return ok(ex);
    }

    /** Subscribes: the subscription shows subStatus Y from now on; the reply is a status reply. */
    private int subscribe(HttpExchange ex, Map<String, String> q) throws IOException {
        Element s = child(papers, "subscription", "id", q.get("id"));
        if (s == null) {
            return fail(ex, 404, "no subscription " + q.get("id"));
        }
        subscribed.add(q.get("id"));
        // No responseType: the form reads this reply as a page list, whose responseType must be a number.
        Xml x = envelope("Success", null, "status", "OK", "msg", "Subscribed: " + s.getAttribute("details"),
                "action", "close");
        return send(ex, 200, x.done());
    }

    private int registerPopup(HttpExchange ex) throws IOException {
        Xml x = envelope("Success", null);
        form(x, "register");
        return send(ex, 200, x.done());
    }

    private int upgrade(HttpExchange ex, Map<String, String> q) throws IOException {
        String text = settings.getProperty("upgradeText") + " (asked for version " + q.get("ver") + ")";
        return send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A picture: PNG, or an animated GIF for a .gif name; w and h give its size. */
    private int image(HttpExchange ex, Map<String, String> q) throws IOException {
        String name = q.get("image");
        if (name == null || name.length() == 0) {
            return fail(ex, 404, "no image name");
        }
        int w = clamp(q.get("w"), 200), h = clamp(q.get("h"), 120);
        String label = label(name);
        if (name.endsWith(".gif")) {
            return send(ex, 200, "image/gif", Pictures.gif(name, label, w, h, 6));
        }
        return send(ex, 200, "image/png", Pictures.png(name, label, w, h));
    }

    /** What a picture shows: its story's title, its paper's name, its ad's text, else its name. */
    private String label(String name) {
        String base = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
        if (base.endsWith("-t")) base = base.substring(0, base.length() - 2);
        if (base.startsWith("logo-")) base = base.substring(5);
        if (stories.containsKey(base)) return stories.get(base).getAttribute("title");
        if (paper(base) != null) return paper(base).getAttribute("nameEng");
        Element ad = child(ads, "ad", "image", name);
        return ad != null ? ad.getAttribute("text") : base;
    }

    // ---- the ad engine ----

    /** For each zone the ping asks for (p1 = slot 0, p2 = slot 1), the next ad of that zone in turn. */
    private int adReply(HttpExchange ex, Map<String, String> ping) throws IOException {
        Xml x = envelope("Success", null, "enabled", ads.getAttribute("enabled"));
        String zones = ping.containsKey("zone") ? ping.get("zone") : "";
        for (String zone : zones.split(":")) {
            List<Element> list = new ArrayList<Element>();
            for (Element ad : kids(ads, "ad")) {
                if (ad.getAttribute("zone").equals(zone)) list.add(ad);
            }
            if (list.isEmpty()) continue;
            Element ad;
            synchronized (adTurn) {
                int turn = adTurn.containsKey(zone) ? adTurn.get(zone) : 0;
                ad = list.get(turn % list.size());
                adTurn.put(zone, turn + 1);
            }
            boolean text = ad.getAttribute("type").equals("text");
            boolean typeAttr = ad.getAttribute("typeAs").equals("attribute");
            x.open("ad", "position", zone.equals("p1") ? "0" : "1", "type", typeAttr ? (text ? "1" : "2") : null,
                    "width", text ? null : ad.getAttribute("width"), "height", text ? null : ad.getAttribute("height"),
                    "span", ads.getAttribute("span").length() > 0 ? ads.getAttribute("span") : null);
            if (!typeAttr) x.leaf("type", text ? "1" : "2");
            x.open("content");
            if (text) {
                x.leaf("text", ad.getAttribute("text"));
            } else {
                x.leaf("imgLink", imageUrl(ad.getAttribute("image"), "ads", Integer.parseInt(ad.getAttribute("width")),
                        Integer.parseInt(ad.getAttribute("height"))));
            }
            x.close("content");
            if (!text) {
                x.leaf("altText", ad.getAttribute("text"));
            }
            x.open("action");
            x.leaf("a", base() + ad.getAttribute("link"), "k", "url");
            x.close("action");
            x.leaf("beaconUrl", "http://127.0.0.1:" + port + "/beacon?ad=" + ad.getAttribute("id"));
            x.leaf("landingUrl", base() + ad.getAttribute("link"));
            x.close("ad");
        }
        return send(ex, 200, x.done());
    }

    // ---- recording ----

    private void record(String kind, HttpExchange ex, byte[] body) throws IOException {
        String line;
        synchronized (recorded) {
            line = (recorded.size() + 1) + "\t" + kind + "\t" + ex.getRequestMethod() + " " + ex.getRequestURI() + "\t"
                    + new String(body, StandardCharsets.UTF_8).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            recorded.add(line);
            contentTypes.put(kind, ex.getRequestHeaders().getFirst("Content-Type"));
            if (log.getAbsoluteFile().getParentFile() != null) {
                log.getAbsoluteFile().getParentFile().mkdirs();
            }
            OutputStream out = new FileOutputStream(log, true);
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }
    }

    private int recordedReply(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder sb = new StringBuilder();
        synchronized (recorded) {
            for (String line : recorded) {
                if (!q.containsKey("kind") || line.split("\t")[1].equals(q.get("kind"))) {
                    sb.append(line).append('\n');
                }
            }
            if ("1".equals(q.get("clear"))) {
                recorded.clear();
            }
        }
        return send(ex, 200, "text/plain; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private String imageUrl(String name, String npKey, int w, int h) {
        return base() + "act=img&image=" + name + "&npKey=" + npKey + "&w=" + w + "&h=" + h;
    }

    /**
     * Copies a form of forms.xml into x, without its id and fail attributes, with the base URL for
     * {base} and an option for each paper of papers.xml for a papers element.
     */
    private void form(Xml x, String id) {
        copy(x, child(forms, "formPopup", "id", id));
    }

    private void copy(Xml x, Element e) {
        List<String> attrs = new ArrayList<String>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            String name = map.item(i).getNodeName();
            if (name.equals("id") || name.equals("fail")) continue;
            attrs.add(name);
            attrs.add(map.item(i).getNodeValue().replace("{base}", base()));
        }
        x.open(e.getTagName(), attrs.toArray(new String[attrs.size()]));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("papers")) {
                for (Element p : kids(papers, "paper")) {
                    x.leaf("option", p.getAttribute("nameEng"), "name", p.getAttribute("key"));
                }
            } else if (n instanceof Element) {
                copy(x, (Element) n);
            } else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
                x.text(n.getNodeValue().trim().replace("{base}", base()));
            }
        }
        x.close(e.getTagName());
    }

    private Element paper(String key) {
        return child(papers, "paper", "key", key);
    }

    private static Element paperOf(Element story) {
        return (Element) story.getParentNode().getParentNode();
    }

    /** A category's name in its paper's own script; none for one that has only its English name. */
    private static String uni(Element e) {
        return e.hasAttribute("nameUni") ? e.getAttribute("nameUni") : null;
    }

    private static Element load(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /** Child elements of e named tag (all with null). */
    private static List<Element> kids(Element e, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag))) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static Element child(Element e, String tag, String attr, String value) {
        for (Element k : kids(e, tag)) {
            if (k.getAttribute(attr).equals(value)) return k;
        }
        return null;
    }

    private static int clamp(String value, int dflt) {
        int v = value == null ? dflt : Integer.parseInt(value);
        return Math.max(8, Math.min(480, v));
    }

    private static Map<String, String> params(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    /** URL-decodes s; the ad ping's body is not encoded, so text that does not decode stays as it is. */
    private static String decode(String s) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts a reply: the root, the header with status (and reason), the body with its attributes. */
    private static Xml envelope(String status, String reason, String... bodyAttrs) {
        Xml x = new Xml();
        x.open("nh");
        if (reason == null) {
            x.empty("hdr", "status", status);
        } else {
            x.open("hdr", "status", status).leaf("reason", reason).close("hdr");
        }
        return x.open("body", bodyAttrs);
    }

    private int ok(HttpExchange ex) throws IOException {
        return send(ex, 200, envelope("Success", null).done());
    }

    private int fail(HttpExchange ex, int code, String reason) throws IOException {
        return send(ex, code, envelope("Failure", reason).done());
    }

    private int send(HttpExchange ex, int code, String xml) throws IOException {
        return send(ex, code, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private int send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
        return code;
    }

    /** Writes compact XML (no whitespace between elements); null attribute values are left out. */
    private static final class Xml {
        private final StringBuilder sb = new StringBuilder();

        Xml open(String name, String... attrs) {
            start(name, attrs);
            sb.append('>');
            return this;
        }

        Xml empty(String name, String... attrs) {
            start(name, attrs);
            sb.append("/>");
            return this;
        }

        Xml leaf(String name, String text, String... attrs) {
            return open(name, attrs).text(text).close(name);
        }

        Xml text(String text) {
            sb.append(escape(text));
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        String done() {
            return close("body").close("nh").sb.toString();
        }

        private void start(String name, String[] attrs) {
            sb.append('<').append(name);
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                if (attrs[i + 1] != null) {
                    sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
                }
            }
        }

        private static String escape(String s) {
            return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
