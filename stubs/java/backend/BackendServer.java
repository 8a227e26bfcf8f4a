/*
 * A small working replacement of the app's backend (the real one can't be had), for this build's
 * tests and runs: every endpoint of RestServiceV1.GitApiInterface and UploadApiService under /api/,
 * on the JDK's HTTP server. State lives in memory and, when a folder is given, in that folder
 * (state.json plus the stored page files). Seed data and images come from stubs/data/.
 * Run: java -cp <classes+deps> backend.BackendServer [port] [dataDir]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.peltalor.o2obooks.utility.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /* Every error code it answers; the app shows the string resource of that name. */
    static final String EXPIRED = "E10001";       // session expired, sign in again
    static final String BAD_LOGIN = "E11001";     // wrong e-mail or password
    static final String EMAIL_TAKEN = "E11002";   // e-mail already registered
    static final String NO_ACCOUNT = "E11003";    // no account with this e-mail
    static final String BAD_SIGNUP = "E11004";    // invalid e-mail or empty password
    static final String UNKNOWN_CODE = "E21001";  // no book has this code
    static final String HAVE_BOOK = "E21002";     // book already in your list
    static final String NO_BOOK = "E21003";       // book not found among yours
    static final String CODE_USED = "E21004";     // code already used by another account
    static final String JOURNAL = "E21005";       // a journal code: use the journal app
    static final String NO_PAGE = "E31001";       // page not found
    static final String NO_PENDING = "E31002";    // no uploaded page waits for a number
    static final String BAD_NUMBER = "E31003";    // page number not 1..99
    static final String NOT_OWNER = "E31004";     // only the owner can change the page
    static final String BAD_UPLOAD = "E32001";    // no image received
    static final String FULL = "E32002";          // storage space full
    static final String NO_ATTACH = "E33004";     // attachment already removed
    static final String NOT_USER = "E41001";      // recipient has no account
    static final String SELF = "E41002";          // cannot share with yourself
    static final String BAD_EMAIL = "E41003";     // not a valid e-mail address
    static final String SHARED = "E41004";        // already shared with this recipient
    static final String BAD_LINK = "E51001";      // social account could not be linked
    static final String BAD_SOCIAL = "E51002";    // unknown social network
    static final String SERVER = "G00001";        // server error
    static final String MISSING = "G00002";       // a required value is missing or malformed

    static final String SHARED_PAGES = "999999999999998";
    static final long MB = 1024L * 1024L;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern EMAIL = Pattern.compile("[^@\\s;]+@[^@\\s;]+\\.[^@\\s;]+");
    static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");

    static class User {
        String id, email, password, token, state, name = "", address = "", birthDate = "", gender = "", country = "", city = "", registered, pathCode;
        boolean facebook, path;
        Map<String, String> bookmarks = new TreeMap<>();
        Map<String, Owned> library = new TreeMap<>();
    }

    static class Owned {
        String date;
        boolean sample;
    }

    static class Book {
        String code, owner, name, date, cover;
        List<Page> pages = new ArrayList<>();
        Page pending;
        List<Share> shares = new ArrayList<>();
    }

    static class Page {
        int no;
        String hash, tag = "", image;
        long size;
        Attach attach;
        List<Share> shares = new ArrayList<>();
    }

    static class Attach {
        String id, hash;
        long size;
    }

    static class Share {
        String id, user, email, date;
    }

    static class State {
        int lastId = 1000;
        List<User> users = new ArrayList<>();
        List<Book> books = new ArrayList<>();
    }

    /* stubs/data/seed.json */
    static class Seed {
        List<User> users;
        List<Code> codes;
        List<LibBook> library;
        List<Market> market;
        List<Help> help;
        List<Tag> tags;
        Map<String, String> terms;
        List<Map<String, String>> countries;
        String sharedCover;
    }

    static class Code {
        String code, title, cover;
        boolean journal;
    }

    static class LibBook {
        String code, title, author, year, description, cover;
        boolean free;
        int sample;
        List<Page> pages;
    }

    static class Market {
        String id, title, cover;
        List<String> books;
    }

    static class Help {
        String locale, type;
        List<String> images;
    }

    static class Tag {
        String id, image, description;
    }

    /* One request: its route, parameters, file part and the caller. */
    static class Req {
        String route, host;
        Map<String, String> params = new HashMap<>();
        byte[] file;
        User user;

        String opt(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        String req(String key) {
            String v = opt(key);
            if (v.isEmpty()) {
                throw new Fail(MISSING);
            }
            return v;
        }
    }

    static class Fail extends RuntimeException {
        final String code;

        Fail(String code) {
            super(code);
            this.code = code;
        }
    }

    static class Reply {
        int http = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mSeedDir = new File("stubs/data");
    private final File mStateFile, mFiles;
    private final boolean isTemp;
    private final Seed mSeed;
    private State mState;
    private String mSaved = "";
    private final SecureRandom mRandom = new SecureRandom();

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println("Backend on http://localhost:" + server.getPort() + "/api/");
    }

    /**
     * Starts the server on the port (0 picks a free one); dataDir may be null to keep state in
     * memory only.
     */
    public static BackendServer start(int port, String dataDir) throws IOException {
        return new BackendServer(port, dataDir);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        if (isTemp) {
            File[] files = mFiles.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            mFiles.delete();
        }
    }

    private BackendServer(int port, String dataDir) throws IOException {
        mSeed = GSON.fromJson(new String(Files.readAllBytes(new File(mSeedDir, "seed.json").toPath()), StandardCharsets.UTF_8), Seed.class);
        isTemp = dataDir == null;
        if (isTemp) {
            mFiles = Files.createTempDirectory("backend").toFile();
            mStateFile = null;
        } else {
            mFiles = new File(dataDir, "files");
            mFiles.mkdirs();
            mStateFile = new File(dataDir, "state.json");
        }
        if (mStateFile != null && mStateFile.exists()) {
            mSaved = new String(Files.readAllBytes(mStateFile.toPath()), StandardCharsets.UTF_8);
            mState = GSON.fromJson(mSaved, State.class);
        } else {
            mState = new State();
            for (User u : mSeed.users) {
                register(u.email, u.password, u.country).name = u.name;
            }
        }
        for (LibBook l : mSeed.library) {
            for (Page p : l.pages) {
                p.no = l.pages.indexOf(p) + 1;
                p.hash = store(read(p.image));
                p.size = new File(mFiles, p.hash).length();
            }
        }
        save();
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Reply r = serve(ex);
                ex.getResponseHeaders().set("Content-Type", r.type);
                ex.sendResponseHeaders(r.http, r.body.length == 0 ? -1 : r.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
                out.close();
            }
        });
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /* ---------- request plumbing ---------- */

    private synchronized Reply serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/api/".length());
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host != null ? host : "localhost:" + getPort();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type, r);
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        Reply reply;
        try {
            if (!isPublic(r.route)) {
                String token = ex.getRequestHeaders().getFirst("Authorization");
                User u = userById(r.opt("id"));
                if (u == null || token == null || !token.equals(u.token)) {
                    return expired(r.route);
                }
                r.user = u;
            }
            reply = route(r);
        } catch (Fail f) {
            reply = error(f.code);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(envelope(500, obj("ERROR_CODE", SERVER)));
        }
        save();
        return reply;
    }

    static boolean isPublic(String route) {
        switch (route) {
            case "GET country":
            case "GET user/email-check":
            case "POST user/register":
            case "POST user/reset":
            case "POST user/login":
            case "GET socmed/path-page":
                return true;
        }
        return false;
    }

    /* The auth-expired answer that each endpoint's caller handles. */
    static Reply expired(String route) {
        switch (route) {
            case "GET user/status":
            case "GET terms":
            case "GET book/list":
            case "GET socmed/path-url":
                return json(envelope(402, obj("ERROR_CODE", EXPIRED)));
            case "GET help":
            case "GET tag":
                return json(envelope(402, new JsonArray()));
            case "GET page/list":
            case "GET market":
                return json(envelope(401, new JsonArray()));
            case "GET library/free":
            case "GET library/sample":
                return json(obj("STATUS", "401"));
            case "DELETE socmed":
                return status(402);
            case "GET book/cover":
            case "GET page/image":
            case "GET page/attach":
            case "GET help/image":
            case "GET tag/image":
            case "GET market/cover":
                return status(401);
        }
        return json(envelope(401, obj("ERROR_CODE", EXPIRED)));
    }

    private Reply route(Req r) {
        User u = r.user;
        switch (r.route) {
            case "GET country":
                return ok(GSON.toJsonTree(mSeed.countries));
            case "GET user/email-check":
                return ok(obj("VALIDITY", userByEmail(r.req("email")) != null ? "0" : "1"));
            case "POST user/register":
                register(r.opt("email"), r.opt("password"), r.opt("country"));
                return ok(obj());
            case "POST user/reset":
                if (userByEmail(r.req("email")) == null) {
                    throw new Fail(NO_ACCOUNT);
                }
                return ok(obj());
            case "POST user/login": {
                User l = userByEmail(r.req("email"));
                if (l == null || !l.password.equals(r.opt("password"))) {
                    throw new Fail(BAD_LOGIN);
                }
                return ok(login(l));
            }
            case "GET user/auth":
                return ok(login(u));
            case "GET user/status":
                return ok(obj("USER_STATE", u.state));
            case "GET user/storage": {
                long max = max(u), used = used(u);
                return ok(obj("MAX_SPACE", "" + max, "USED_SPACE", "" + used, "LIMITED", used >= max ? "1" : "0",
                        "USED_PERCENTAGE", String.format(Locale.US, "%.2f", used * 100.0 / max)));
            }
            case "GET user/profile":
                return ok(obj("USER_ID", u.id, "REGISTERED_NAME", u.name, "REGISTERED_EMAIL", u.email, "ADDRESS", u.address,
                        "BIRTH_DATE", u.birthDate, "GENDER", u.gender, "COUNTRY", u.country, "CITY", u.city,
                        "REGISTERED_DATE", u.registered, "BOOK_COUNTRY_ID", u.country));
            case "POST user/profile": {
                String gender = r.opt("gender");
                if (!gender.isEmpty() && !gender.equals("L") && !gender.equals("P")) {
                    throw new Fail(MISSING);
                }
                u.name = r.opt("name");
                u.address = r.opt("address");
                u.birthDate = r.opt("birth_date");
                u.gender = gender;
                u.country = r.opt("country");
                u.city = r.opt("city");
                return ok(obj());
            }
            case "GET terms": {
                String html = mSeed.terms.get(pickLocale(mSeed.terms.keySet(), r.opt("locale")));
                return ok(obj("CONTENT", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8))));
            }
            case "POST book/add":
                return addBook(u, r.req("book_id"), r.opt("book_name"));
            case "PUT book/edit":
                ownBook(u, r.req("book_id")).name = r.req("book_name");
                return ok(obj());
            case "GET book/delete":
                deleteBook(u, r.req("book_id"), r.req("type"));
                return ok(obj());
            case "POST book/share": {
                Book b = ownBook(u, r.req("book_id"));
                return ok(obj("LOG", share(u, b.shares, r.opt("destination"))));
            }
            case "POST book/unshare": {
                Book b = ownBook(u, r.req("book_id"));
                unshare(b.shares, r, null);
                return ok(obj());
            }
            case "GET book/list":
                return unlessSame(ok(bookList(u)), r.opt("hash"));
            case "GET book/cover": {
                String cover = coverOf(u, r.opt("book_id"), r.opt("type"));
                return cover == null ? status(404) : image(read(cover));
            }
            case "GET page/list": {
                JsonArray list = new JsonArray();
                for (View v : pagesFor(u, r.opt("book_id"), r.opt("type"))) {
                    list.add(pageJson(u, r.opt("book_id"), v));
                }
                return unlessSame(ok(list), r.opt("hash"));
            }
            case "GET page/image":
            case "GET page/attach": {
                boolean attach = r.route.endsWith("attach");
                String hash = r.opt(attach ? "attach_hash" : "page_hash");
                for (String type : new String[]{r.opt("type"), "private", "share", "public"}) {
                    for (View v : pagesFor(u, r.opt("book_id"), type)) {
                        if (attach ? v.page.attach != null && v.page.attach.hash.equals(hash) : v.page.hash.equals(hash)) {
                            return image(blob(hash));
                        }
                    }
                }
                return status(404);
            }
            case "POST page/delete": {
                Book b = ownBook(u, r.req("book_id"));
                Page p = page(b, r.req("page_no"));
                b.pages.remove(p);
                forget(mState.users, b.code, p.no);
                release(p.hash);
                if (p.attach != null) {
                    release(p.attach.hash);
                }
                return ok(obj());
            }
            case "POST page/bookmark": {
                String bookmark = r.req("bookmark");
                if (!bookmark.matches("[0-6]")) {
                    throw new Fail(MISSING);
                }
                view(u, r.req("book_id"), r.opt("type"), r.req("page_no"));
                u.bookmarks.put(r.opt("book_id") + "/" + r.opt("page_no"), bookmark);
                return ok(obj());
            }
            case "POST page/attach/remove": {
                Book b = ownBook(u, r.req("book_id"));
                for (Page p : b.pages) {
                    if (p.attach != null && p.attach.id.equals(r.req("attach_id"))) {
                        String hash = p.attach.hash;
                        p.attach = null;
                        release(hash);
                        return ok(obj());
                    }
                }
                throw new Fail(NO_ATTACH);
            }
            case "POST page/share/email": {
                Book b = ownBook(u, r.req("book_id"));
                if (!page(b, r.req("page_no")).hash.equals(r.req("page_hash"))) {
                    throw new Fail(NO_PAGE);
                }
                JsonArray log = new JsonArray();
                for (String email : emails(r.opt("destination"))) {
                    log.add(EMAIL.matcher(email).matches() ? obj("STATUS", 200, "DEST_EMAIL", email) : logError(email, BAD_EMAIL));
                }
                return ok(obj("LOG", log));
            }
            case "POST page/share/o2o": {
                Book b = ownBook(u, r.req("book_id"));
                return ok(obj("LOG", share(u, page(b, r.req("page_no")).shares, r.opt("destination"))));
            }
            case "POST page/unshare/o2o": {
                Book b = bookByCode(r.req("book_id"));
                if (b != null && u.id.equals(b.owner)) {
                    unshare(page(b, r.req("page_no")).shares, r, null);
                } else {
                    for (Book any : mState.books) {
                        for (Page p : any.pages) {
                            unshare(p.shares, r, u.id);
                        }
                    }
                }
                return ok(obj());
            }
            case "POST page/number": {
                Book b = ownBook(u, r.req("book_id"));
                if (b.pending == null) {
                    throw new Fail(NO_PENDING);
                }
                int no = number(r.req("page_no"));
                for (Page p : new ArrayList<>(b.pages)) {
                    if (p.no == no) {
                        b.pages.remove(p);
                        forget(mState.users, b.code, no);
                        release(p.hash);
                        if (p.attach != null) {
                            release(p.attach.hash);
                        }
                    }
                }
                b.pending.no = no;
                insert(b, b.pending);
                b.pending = null;
                return ok(obj());
            }
            case "POST page/upload":
                return upload(u, r);
            case "POST page/upload-edit": {
                Book b = ownBook(u, r.req("book_id"), NOT_OWNER);
                Page p = null;
                for (Page q : b.pages) {
                    if (q.hash.equals(r.req("page_hash"))) {
                        p = q;
                    }
                }
                if (p == null) {
                    throw new Fail(NO_PAGE);
                }
                String old = p.hash;
                p.hash = storeUpload(u, r, p.size);
                p.size = new File(mFiles, p.hash).length();
                release(old);
                return ok(obj("PAGE_NO", "" + p.no, "PAGE_HASH", p.hash, "PAGE_TAG", p.tag, "DETECTED_PAGE_NO", "" + p.no));
            }
            case "POST page/attach/upload": {
                Book b = ownBook(u, r.req("book_id"), NOT_OWNER);
                Page p = page(b, r.req("page_no"));
                long old = p.attach == null ? 0 : p.attach.size;
                String hash = storeUpload(u, r, old);
                if (p.attach == null) {
                    p.attach = new Attach();
                    p.attach.id = "" + (++mState.lastId);
                }
                String before = p.attach.hash;
                p.attach.hash = hash;
                p.attach.size = new File(mFiles, hash).length();
                if (before != null) {
                    release(before);
                }
                return ok(obj("ATTACH_ID", p.attach.id, "ATTACH_HASH", hash));
            }
            case "POST socmed": {
                String type = r.req("type"), code = r.opt("auth_code");
                if (type.equals("facebook") && !code.isEmpty()) {
                    u.facebook = true;
                } else if (type.equals("path") && !code.isEmpty() && code.equals(u.pathCode)) {
                    u.path = true;
                    u.pathCode = null;
                } else {
                    String fail = type.equals("facebook") || type.equals("path") ? BAD_LINK : BAD_SOCIAL;
                    return json(envelope(400, obj("SYSTEM_MESSAGE", fail, "ERROR_CODE", fail)));
                }
                return ok(obj());
            }
            case "GET socmed":
                return ok(obj("FACEBOOK", u.facebook, "PATH", u.path));
            case "DELETE socmed":
                switch (r.opt("type")) {
                    case "facebook":
                        u.facebook = false;
                        return status(200);
                    case "path":
                        u.path = false;
                        return status(200);
                }
                return status(400);
            case "GET socmed/path-url": {
                if (!r.opt("type").equals("path")) {
                    throw new Fail(BAD_SOCIAL);
                }
                byte[] code = new byte[8];
                mRandom.nextBytes(code);
                u.pathCode = hex(code);
                return ok(obj("URL", base(r) + "socmed/path-page?code=" + u.pathCode));
            }
            case "GET socmed/path-page": {
                String code = r.opt("code");
                boolean issued = false;
                for (User any : mState.users) {
                    issued |= !code.isEmpty() && code.equals(any.pathCode);
                }
                Reply page = new Reply();
                page.type = "text/html; charset=utf-8";
                page.body = ("<html><body><h3>Path sign-in (stand-in of the test backend)</h3><p>"
                        + (issued ? "Signed in. Connecting to O2O Books..." : "This sign-in link has expired.")
                        + "</p><p_code>" + (issued ? code : "") + "</p_code></body></html>").getBytes(StandardCharsets.UTF_8);
                return page;
            }
            case "GET help": {
                String locale = pickLocale(helpLocales(r.opt("type")), r.opt("locale"));
                JsonArray list = new JsonArray();
                for (Help h : mSeed.help) {
                    if (h.locale.equals(locale) && h.type.equals(r.opt("type"))) {
                        for (int i = 0; i < h.images.size(); i++) {
                            list.add(obj("GUIDE_IMAGE_URL", base(r) + "help/image?gid=" + h.locale + "-" + h.type + (i + 1)));
                        }
                    }
                }
                return ok(list);
            }
            case "GET help/image":
                for (Help h : mSeed.help) {
                    for (int i = 0; i < h.images.size(); i++) {
                        if (r.opt("gid").equals(h.locale + "-" + h.type + (i + 1))) {
                            return image(read(h.images.get(i)));
                        }
                    }
                }
                return status(404);
            case "GET tag": {
                JsonArray list = new JsonArray();
                for (Tag t : mSeed.tags) {
                    list.add(obj("TAG_LINK", base(r) + "tag/image?tid=" + t.id, "TAG_IMAGE", t.image, "TAG_DESCRIPTION", t.description));
                }
                return ok(list);
            }
            case "GET tag/image":
                for (Tag t : mSeed.tags) {
                    if (t.id.equals(r.opt("tid"))) {
                        return image(read(t.image));
                    }
                }
                return status(404);
            case "GET market": {
                JsonArray list = new JsonArray();
                for (Market m : mSeed.market) {
                    list.add(obj("PARENT_ID", m.id, "PARENT_TITLE", m.title, "COVER_NAME", m.cover,
                            "COVER_LINK", base(r) + "market/cover?cover_type=parent&cover_id=" + m.id, "CHILD_CONTENT", GSON.toJsonTree(m.books)));
                }
                return ok(list);
            }
            case "GET market/cover":
                if (r.opt("cover_type").equals("parent")) {
                    for (Market m : mSeed.market) {
                        if (m.id.equals(r.opt("cover_id"))) {
                            return image(read(m.cover));
                        }
                    }
                } else if (r.opt("cover_type").equals("child") && lib(r.opt("cover_id")) != null) {
                    return image(read(lib(r.opt("cover_id")).cover));
                }
                return status(404);
            case "GET library/free":
            case "GET library/sample": {
                boolean sample = r.route.endsWith("sample");
                LibBook l = lib(r.opt("book_id"));
                if (l == null || (sample ? l.free || l.sample == 0 : !l.free)) {
                    return json(obj("STATUS", "300"));
                }
                Owned o = u.library.get(l.code);
                if (o == null || o.sample) {
                    o = new Owned();
                    o.date = now();
                    o.sample = sample;
                    u.library.put(l.code, o);
                }
                return json(obj("STATUS", "200"));
            }
        }
        return status(404);
    }

    /* ---------- accounts ---------- */

    private User register(String email, String password, String country) {
        if (!EMAIL.matcher(email).matches() || password.isEmpty()) {
            throw new Fail(BAD_SIGNUP);
        }
        if (userByEmail(email) != null) {
            throw new Fail(EMAIL_TAKEN);
        }
        User u = new User();
        u.id = "" + (++mState.lastId);
        u.email = email;
        u.password = password;
        byte[] token = new byte[16];
        mRandom.nextBytes(token);
        u.token = hex(token);
        u.state = "R"; // the paid state "P" comes from billing, which is not rebuilt: never granted here
        u.country = country;
        u.registered = now().substring(0, 10);
        for (LibBook l : mSeed.library) {
            if (l.free) {
                Owned o = new Owned();
                o.date = now();
                u.library.put(l.code, o);
            }
        }
        mState.users.add(u);
        return u;
    }

    static JsonObject login(User u) {
        return obj("USER_ID", u.id, "AUTH", u.token, "USER_STATE", u.state);
    }

    private User userById(String id) {
        for (User u : mState.users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User u : mState.users) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private long max(User u) {
        return u.state.equals("P") ? 1024 * MB : 100 * MB;
    }

    /* Bytes of the pages and attachments in the user's own books. */
    private long used(User u) {
        long used = 0;
        for (Book b : mState.books) {
            if (b.owner.equals(u.id)) {
                List<Page> all = new ArrayList<>(b.pages);
                if (b.pending != null) {
                    all.add(b.pending);
                }
                for (Page p : all) {
                    used += p.size + (p.attach == null ? 0 : p.attach.size);
                }
            }
        }
        return used;
    }

    /* ---------- books ---------- */

    private Reply addBook(User u, String id, String name) {
        for (Code c : mSeed.codes) {
            if (c.code.equalsIgnoreCase(id)) {
                if (c.journal) {
                    throw new Fail(JOURNAL);
                }
                Book taken = bookByCode(c.code);
                if (taken != null) {
                    throw new Fail(taken.owner.equals(u.id) ? HAVE_BOOK : CODE_USED);
                }
                Book b = new Book();
                b.code = c.code;
                b.owner = u.id;
                b.name = name.isEmpty() ? c.title : name;
                b.date = now();
                b.cover = c.cover;
                mState.books.add(b);
                return ok(obj());
            }
        }
        throw new Fail(UNKNOWN_CODE);
    }

    private void deleteBook(User u, String id, String type) {
        switch (type) {
            case "private": {
                Book b = ownBook(u, id);
                mState.books.remove(b);
                forget(mState.users, b.code, 0);
                for (Page p : b.pages) {
                    release(p.hash);
                    if (p.attach != null) {
                        release(p.attach.hash);
                    }
                }
                if (b.pending != null) {
                    release(b.pending.hash);
                }
                return;
            }
            case "share": {
                boolean found = false;
                for (Book b : mState.books) {
                    if (id.equals(SHARED_PAGES)) {
                        for (Page p : b.pages) {
                            found |= p.shares.remove(shareOf(p.shares, u.id));
                        }
                    } else if (b.code.equals(id)) {
                        found |= b.shares.remove(shareOf(b.shares, u.id));
                    }
                }
                if (found) {
                    return;
                }
                break;
            }
            case "public":
                if (u.library.remove(id) != null) {
                    forget(Collections.singletonList(u), id, 0);
                    return;
                }
                break;
        }
        throw new Fail(NO_BOOK);
    }

    private JsonObject bookList(User u) {
        JsonArray own = new JsonArray(), shared = new JsonArray(), library = new JsonArray();
        String lastPageShare = null;
        for (Book b : mState.books) {
            if (b.owner.equals(u.id)) {
                JsonArray history = new JsonArray();
                for (Share s : b.shares) {
                    history.add(obj("SHARE_ID", s.id, "DEST_EMAIL", s.email, "SHARE_DATE", s.date));
                }
                own.add(obj("BOOK_ID", b.code, "BOOK_NAME", b.name, "BOOK_HASH", md5(read(b.cover)), "DATE_ADD", b.date,
                        "EXPIRY_STATE", "A", "BOOK_EXPIRY", "", "SHARE_HISTORY", history, "SHARE_HISTORY_TEMP", new JsonArray()));
            }
            Share s = shareOf(b.shares, u.id);
            if (s != null) {
                shared.add(obj("BOOK_ID", b.code, "BOOK_NAME", b.name, "BOOK_HASH", md5(read(b.cover)), "DATE_ADD", s.date,
                        "EXPIRY_STATE", "A", "BOOK_OWNER", ownerName(b)));
            }
            for (Page p : b.pages) {
                Share ps = shareOf(p.shares, u.id);
                if (ps != null && (lastPageShare == null || ps.date.compareTo(lastPageShare) > 0)) {
                    lastPageShare = ps.date;
                }
            }
        }
        if (lastPageShare != null) {
            shared.add(obj("BOOK_ID", SHARED_PAGES, "BOOK_NAME", "Shared pages", "BOOK_HASH", md5(read(mSeed.sharedCover)),
                    "DATE_ADD", lastPageShare, "EXPIRY_STATE", "A", "BOOK_OWNER", ""));
        }
        for (Map.Entry<String, Owned> e : u.library.entrySet()) {
            LibBook l = lib(e.getKey());
            library.add(obj("BOOK_ID", l.code, "BOOK_NAME", l.title, "BOOK_HASH", md5(read(l.cover)), "DATE_ADD", e.getValue().date,
                    "EXPIRY_STATE", "A", "BOOK_AUTHOR", l.author, "PUBLISH_YEAR", l.year, "DESCRIPTION", l.description,
                    "BOOK_PAGES", "" + (e.getValue().sample ? l.sample : l.pages.size()),
                    "DOWNLOAD_STATE", e.getValue().sample ? "sample" : "full", "ARCHIVE_STATE", "0"));
        }
        return obj("PRIVATE", own, "SHARE", shared, "PUBLIC", library);
    }

    private String coverOf(User u, String id, String type) {
        if (type.equals("public") && u.library.containsKey(id)) {
            return lib(id).cover;
        }
        if (type.equals("share") && id.equals(SHARED_PAGES)) {
            return mSeed.sharedCover;
        }
        Book b = bookByCode(id);
        return b != null && (b.owner.equals(u.id) || shareOf(b.shares, u.id) != null) ? b.cover : null;
    }

    private Book bookByCode(String code) {
        for (Book b : mState.books) {
            if (b.code.equalsIgnoreCase(code)) {
                return b;
            }
        }
        return null;
    }

    private Book ownBook(User u, String code) {
        return ownBook(u, code, NO_BOOK);
    }

    private Book ownBook(User u, String code, String fail) {
        Book b = bookByCode(code);
        if (b == null || !b.owner.equals(u.id)) {
            throw new Fail(fail);
        }
        return b;
    }

    private String ownerName(Book b) {
        User o = userById(b.owner);
        return o.name.isEmpty() ? o.email : o.name;
    }

    private LibBook lib(String code) {
        for (LibBook l : mSeed.library) {
            if (l.code.equalsIgnoreCase(code)) {
                return l;
            }
        }
        return null;
    }

    /* ---------- shares ---------- */

    static List<String> emails(String destination) {
        List<String> list = new ArrayList<>();
        for (String e : destination.split(";")) {
            if (!e.trim().isEmpty() && !list.contains(e.trim())) {
                list.add(e.trim());
            }
        }
        if (list.isEmpty()) {
            throw new Fail(BAD_EMAIL);
        }
        return list;
    }

    /* One log row per address; registered users get a share, the others fail. */
    private JsonArray share(User u, List<Share> shares, String destination) {
        JsonArray log = new JsonArray();
        for (String email : emails(destination)) {
            User to = userByEmail(email);
            String fail = !EMAIL.matcher(email).matches() ? BAD_EMAIL : to == null ? NOT_USER : to == u ? SELF
                    : shareOf(shares, to.id) != null ? SHARED : null;
            if (fail != null) {
                log.add(logError(email, fail));
                continue;
            }
            Share s = new Share();
            s.id = "" + (++mState.lastId);
            s.user = to.id;
            s.email = to.email;
            s.date = now();
            shares.add(s);
            log.add(obj("STATUS", 200, "DEST_EMAIL", email, "SHARE_ID", s.id, "SHARE_TYPE", "permanent"));
        }
        return log;
    }

    static JsonObject logError(String email, String code) {
        return obj("STATUS", 400, "DEST_EMAIL", email, "ERROR_CODE", code, "SYSTEM_MESSAGE", code);
    }

    /* Removes the listed shares (all of them when unshare_all is "true"), only those of onlyUser if given. */
    static void unshare(List<Share> shares, Req r, String onlyUser) {
        List<String> ids = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(r.opt("unshare_list").isEmpty() ? "[]" : r.opt("unshare_list")).getAsJsonArray()) {
                ids.add(e.getAsJsonObject().get("SHARE_ID").getAsString());
            }
        } catch (RuntimeException e) {
            throw new Fail(MISSING);
        }
        boolean all = r.opt("unshare_all").equals("true");
        for (Share s : new ArrayList<>(shares)) {
            if ((all || ids.contains(s.id)) && (onlyUser == null || s.user.equals(onlyUser))) {
                shares.remove(s);
            }
        }
    }

    static Share shareOf(List<Share> shares, String userId) {
        for (Share s : shares) {
            if (s.user.equals(userId)) {
                return s;
            }
        }
        return null;
    }

    /* ---------- pages ---------- */

    /* A page as one user sees it in one book. */
    static class View {
        int no;
        Page page;
        String owner = "", date = "", shareId = "";
        boolean mine;
    }

    private List<View> pagesFor(User u, String id, String type) {
        List<View> list = new ArrayList<>();
        if (type.equals("public")) {
            Owned o = u.library.get(id);
            LibBook l = lib(id);
            if (o != null) {
                for (Page p : l.pages.subList(0, o.sample ? Math.min(l.sample, l.pages.size()) : l.pages.size())) {
                    list.add(view(p.no, p, "", "", ""));
                }
            }
            return list;
        }
        int n = 0;
        for (Book b : mState.books) {
            Share bs = shareOf(b.shares, u.id);
            for (Page p : b.pages) {
                Share ps = shareOf(p.shares, u.id);
                if (type.equals("private") && b.code.equals(id) && b.owner.equals(u.id)) {
                    View v = view(p.no, p, "", "", "");
                    v.mine = true;
                    list.add(v);
                } else if (type.equals("share") && id.equals(SHARED_PAGES) && ps != null) {
                    list.add(view(++n, p, ownerName(b), ps.date, ps.id));
                } else if (type.equals("share") && b.code.equals(id) && bs != null) {
                    list.add(view(p.no, p, ownerName(b), bs.date, bs.id));
                }
            }
        }
        return list;
    }

    static View view(int no, Page p, String owner, String date, String shareId) {
        View v = new View();
        v.no = no;
        v.page = p;
        v.owner = owner;
        v.date = date;
        v.shareId = shareId;
        return v;
    }

    private View view(User u, String id, String type, String no) {
        for (View v : pagesFor(u, id, type)) {
            if (("" + v.no).equals(no)) {
                return v;
            }
        }
        throw new Fail(NO_PAGE);
    }

    private JsonObject pageJson(User u, String id, View v) {
        Page p = v.page;
        JsonArray attach = new JsonArray(), shares = new JsonArray();
        if (p.attach != null) {
            attach.add(obj("ATTACH_ID", p.attach.id, "ATTACH_NAME", p.attach.hash));
        }
        if (v.mine) {
            for (Share s : p.shares) {
                shares.add(obj("SHARE_ID", s.id, "DEST_EMAIL", s.email, "SHARE_DATE", s.date));
            }
        }
        String bookmark = u.bookmarks.get(id + "/" + v.no);
        return obj("PAGE_NO", "" + v.no, "PAGE_HASH", p.hash, "BOOKMARK", bookmark == null ? "0" : bookmark, "PAGE_TAG", p.tag,
                "SHARED", p.shares.isEmpty() ? "0" : "1", "ATTACHMENT", attach, "SHARE_PERMANENT", shares,
                "SHARE_TEMPORARY", new JsonArray(), "OWNER", v.owner, "SHARE_DATE", v.date, "SHARE_ID", v.shareId);
    }

    /* Drops the bookmarks of a page (of every page when no is 0) of a book that went away. */
    static void forget(List<User> users, String code, int no) {
        for (User u : users) {
            for (String key : new ArrayList<>(u.bookmarks.keySet())) {
                if (no == 0 ? key.startsWith(code + "/") : key.equals(code + "/" + no)) {
                    u.bookmarks.remove(key);
                }
            }
        }
    }

    static Page page(Book b, String no) {
        for (Page p : b.pages) {
            if (("" + p.no).equals(no)) {
                return p;
            }
        }
        throw new Fail(NO_PAGE);
    }

    static int number(String no) {
        try {
            int n = Integer.parseInt(no);
            if (n >= 1 && n <= 99) {
                return n;
            }
        } catch (NumberFormatException e) {
            // falls through to the error
        }
        throw new Fail(BAD_NUMBER);
    }

    static void insert(Book b, Page p) {
        int i = 0;
        while (i < b.pages.size() && b.pages.get(i).no < p.no) {
            i++;
        }
        b.pages.add(i, p);
    }

    /*
     * A book's first page can't have its printed number read, so it waits for page/number with
     * PAGE_NO "-1"; later pages take the number after the highest.
     */
    private Reply upload(User u, Req r) {
        Book b = ownBook(u, r.req("book_id"), NOT_OWNER);
        if (!r.opt("type").equals("private")) {
            throw new Fail(NOT_OWNER);
        }
        Page p = new Page();
        p.hash = storeUpload(u, r, b.pending == null ? 0 : b.pending.size);
        p.size = new File(mFiles, p.hash).length();
        if (b.pages.isEmpty()) {
            String old = b.pending == null ? null : b.pending.hash;
            b.pending = p;
            if (old != null) {
                release(old);
            }
            return ok(obj("PAGE_NO", "-1", "PAGE_HASH", p.hash, "PAGE_TAG", "", "DETECTED_PAGE_NO", "1"));
        }
        p.no = b.pages.get(b.pages.size() - 1).no + 1;
        insert(b, p);
        return ok(obj("PAGE_NO", "" + p.no, "PAGE_HASH", p.hash, "PAGE_TAG", "", "DETECTED_PAGE_NO", "" + p.no));
    }

    /* Stores the uploaded userfile, freed is the size of what it replaces. */
    private String storeUpload(User u, Req r, long freed) {
        if (r.file == null || r.file.length == 0) {
            throw new Fail(BAD_UPLOAD);
        }
        if (used(u) - freed + r.file.length > max(u)) {
            throw new Fail(FULL);
        }
        return store(r.file);
    }

    /* ---------- files ---------- */

    /* Writes the bytes in the app's encoded form; the file is named by the MD5 of what was written. */
    private String store(byte[] raw) {
        File tmp = new File(mFiles, "upload.tmp");
        MD5.SaveImageEncrypt(raw, tmp.getName(), mFiles);
        try {
            String hash = md5(Files.readAllBytes(tmp.toPath()));
            File target = new File(mFiles, hash);
            if (target.exists()) {
                tmp.delete();
            } else if (!tmp.renameTo(target)) {
                throw new IOException("cannot store " + hash);
            }
            return hash;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] blob(String hash) {
        try {
            return Files.readAllBytes(new File(mFiles, hash).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /* Deletes a stored file that no page or attachment refers to any more. */
    private void release(String hash) {
        for (LibBook l : mSeed.library) {
            for (Page p : l.pages) {
                if (hash.equals(p.hash)) {
                    return;
                }
            }
        }
        for (Book b : mState.books) {
            List<Page> all = new ArrayList<>(b.pages);
            if (b.pending != null) {
                all.add(b.pending);
            }
            for (Page p : all) {
                if (hash.equals(p.hash) || (p.attach != null && hash.equals(p.attach.hash))) {
                    return;
                }
            }
        }
        new File(mFiles, hash).delete();
    }

    private byte[] read(String seedFile) {
        try {
            return Files.readAllBytes(new File(mSeedDir, seedFile).toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void save() {
        if (mStateFile == null) {
            return;
        }
        String json = GSON.toJson(mState);
        if (!json.equals(mSaved)) {
            try {
                Files.write(mStateFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
                mSaved = json;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* ---------- helpers ---------- */

    private List<String> helpLocales(String type) {
        List<String> list = new ArrayList<>();
        for (Help h : mSeed.help) {
            if (h.type.equals(type)) {
                list.add(h.locale);
            }
        }
        return list;
    }

    /* The exact locale, else one of the same language (as Locale names it, so Android's "in_ID"
       and Java's "id_ID" agree), else the first. */
    static String pickLocale(Collection<String> locales, String wanted) {
        String language = null, first = null;
        for (String l : locales) {
            if (l.equals(wanted)) {
                return l;
            }
            if (language == null && new Locale(l.split("_")[0]).getLanguage().equals(new Locale(wanted.split("_")[0]).getLanguage())) {
                language = l;
            }
            if (first == null) {
                first = l;
            }
        }
        return language != null ? language : first;
    }

    static String base(Req r) {
        return "http://" + r.host + "/api/";
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v == null ? "" : v.toString()));
        }
        return o;
    }

    static JsonObject envelope(int status, JsonElement data) {
        return obj("STATUS", status, "DATA", data);
    }

    static Reply ok(JsonElement data) {
        return json(envelope(200, data));
    }

    static Reply error(String code) {
        return json(envelope(400, obj("ERROR_CODE", code)));
    }

    /* 201 (unchanged) when the client already holds the MD5 of this exact body. */
    static Reply unlessSame(Reply r, String hash) {
        return md5(r.body).equals(hash) ? json(obj("STATUS", 201)) : r;
    }

    static Reply json(JsonElement body) {
        Reply r = new Reply();
        r.body = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Reply image(byte[] bytes) {
        if (bytes == null) {
            return status(404);
        }
        Reply r = new Reply();
        r.type = "application/octet-stream";
        r.body = bytes;
        return r;
    }

    static Reply status(int code) {
        Reply r = new Reply();
        r.http = code;
        r.type = "text/plain";
        return r;
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /*
     * Parts are taken by name: "userfile" is the file, the others are text. A part's own
     * Content-Type (the file part says multipart/form-data) is not looked at.
     */
    static void parseMultipart(byte[] body, String type, Req r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    Matcher name = PART_NAME.matcher(line.substring(line.indexOf(':') + 1));
                    if (name.find()) {
                        if (name.group(1).equals("userfile")) {
                            r.file = content;
                        } else {
                            r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            at = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
