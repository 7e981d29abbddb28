/*
 * STAND-IN, not the real database server. A small in-memory XML database that answers over HTTP
 * the way the project's client API (com.zallador.tamino.db.api) expects, written from what that
 * client sends and reads: document GET/HEAD, _diagnose, the _ADMIN server parameter, _process,
 * _delete, _xql, _define/_undefine (schemas kept as documents of ino:collection), local
 * transaction sessions and cursors. Queries are evaluated for real with the JDK's XPath.
 * Nothing is kept on disk. Start: mvn -q test-compile exec:exec@xmldb [-Dxmldb.port=4010]
 */
package xmldb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDbServer {

    static final String INO = "http://namespaces.zallador.com/tamino/response2";
    static final String XQL = "http://metalab.unc.edu/xql/";
    static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    static final String SCHEMAS = "ino:collection";
    static final String SECURITY = "ino:security";

    private final HttpServer http;
    private final Map<String, Database> databases = new HashMap<>();
    private volatile String allowNonAuthenticatedUsers = System.getProperty("xmldb.allowNonAuthenticatedUsers", "ON");

    public XmlDbServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/tamino/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "xmldb");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("xmldb.port", 4010);
        XmlDbServer server = new XmlDbServer(port);
        server.start();
        System.out.println("XML database stand-in on http://localhost:" + server.getPort() + "/tamino/<database>");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** ON or OFF: what the _ADMIN request reports for "allow non-authenticated users". */
    public void setAllowNonAuthenticatedUsers(String value) {
        allowNonAuthenticatedUsers = value;
    }

    // ------------------------------------------------------------------ data

    /** A stored document; XML ones keep their parsed tree, non-XML ones their bytes. */
    static final class Doc {
        final String collection, doctype, id, docname, contentType;
        final byte[] body;
        final Document xml;
        final long modified = System.currentTimeMillis();

        Doc(String collection, String doctype, String id, String docname, String contentType, byte[] body, Document xml) {
            this.collection = collection;
            this.doctype = doctype;
            this.id = id;
            this.docname = docname;
            this.contentType = contentType;
            this.body = body;
            this.xml = xml;
        }
    }

    static final class Session {
        final String id, key;
        /** the session's own writes, by document key; null marks a deletion */
        final LinkedHashMap<String, Doc> changes = new LinkedHashMap<>();

        Session(String id, String key) {
            this.id = id;
            this.key = key;
        }
    }

    static final class Cursor {
        final String query;
        final List<Node> result;

        Cursor(String query, List<Node> result) {
            this.query = query;
            this.result = result;
        }
    }

    static final class Database {
        final LinkedHashMap<String, Doc> docs = new LinkedHashMap<>();
        final Map<String, Session> sessions = new HashMap<>();
        final Map<String, Cursor> cursors = new HashMap<>();
        int nextId = 1;

        /** what a session (or, without one, everybody) sees */
        LinkedHashMap<String, Doc> view(Session session) {
            if (session == null || session.changes.isEmpty()) {
                return docs;
            }
            LinkedHashMap<String, Doc> view = new LinkedHashMap<>(docs);
            for (Map.Entry<String, Doc> change : session.changes.entrySet()) {
                if (change.getValue() == null) {
                    view.remove(change.getKey());
                } else {
                    view.put(change.getKey(), change.getValue());
                }
            }
            return view;
        }

        void write(Session session, String key, Doc doc) {
            if (session != null) {
                session.changes.put(key, doc);
            } else if (doc == null) {
                docs.remove(key);
            } else {
                docs.put(key, doc);
            }
        }

        void commit(Session session) {
            for (Map.Entry<String, Doc> change : session.changes.entrySet()) {
                write(null, change.getKey(), change.getValue());
            }
            session.changes.clear();
        }
    }

    static String key(String collection, String id) {
        return collection + "\u0000" + id;
    }

    static List<Doc> docsOf(Map<String, Doc> view, String collection) {
        List<Doc> list = new ArrayList<>();
        for (Doc doc : view.values()) {
            if (doc.collection.equals(collection)) {
                list.add(doc);
            }
        }
        return list;
    }

    static Doc find(Map<String, Doc> view, String collection, String doctype, String name) {
        for (Doc doc : docsOf(view, collection)) {
            if (doc.doctype.equals(doctype)
                    && (name.startsWith("@") ? doc.id.equals(name.substring(1)) : name.equals(doc.docname))) {
                return doc;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ HTTP

    /** What a request asks: its database, path below it, parameters and session. */
    static final class Request {
        final HttpExchange exchange;
        final List<String> path = new ArrayList<>();
        final List<String[]> parts = new ArrayList<>();
        final Map<String, byte[]> bytes = new HashMap<>();
        final Map<String, String> types = new HashMap<>();
        Database db;
        Session session;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
        }

        String get(String name) {
            for (String[] part : parts) {
                if (part[0].equals(name)) {
                    return part[1];
                }
            }
            return null;
        }

        String collection() {
            return path.size() > 0 ? path.get(0) : "";
        }
    }

    /** An answer that is an ino:response document. */
    static final class Answer {
        final Document doc;
        final Element root;

        Answer() {
            doc = newDocument();
            root = doc.createElementNS(INO, "ino:response");
            root.setAttributeNS(XMLNS, "xmlns:ino", INO);
            root.setAttributeNS(XMLNS, "xmlns:xql", XQL);
            doc.appendChild(root);
        }

        Element add(String namespace, String qname) {
            Element element = doc.createElementNS(namespace, qname);
            root.appendChild(element);
            return element;
        }

        Answer message(String returnValue, String line) {
            Element message = add(INO, "ino:message");
            message.setAttributeNS(INO, "ino:returnvalue", returnValue);
            if (line != null) {
                Element messageLine = doc.createElementNS(INO, "ino:messageline");
                messageLine.setTextContent(line);
                message.appendChild(messageLine);
            }
            return this;
        }

        Answer error(String returnValue, String text) {
            Element message = add(INO, "ino:message");
            message.setAttributeNS(INO, "ino:returnvalue", returnValue);
            Element messageText = doc.createElementNS(INO, "ino:messagetext");
            messageText.setAttributeNS(INO, "ino:code", "INOXE" + returnValue);
            messageText.setTextContent(text);
            message.appendChild(messageText);
            Element messageLine = doc.createElementNS(INO, "ino:messageline");
            messageLine.setTextContent(text);
            message.appendChild(messageLine);
            return this;
        }

        Element line(Element message, String subject, String text) {
            Element messageLine = doc.createElementNS(INO, "ino:messageline");
            messageLine.setAttributeNS(INO, "ino:subject", subject);
            messageLine.setTextContent(text);
            message.appendChild(messageLine);
            return messageLine;
        }
    }

    /** A command that cannot be done: answered with its return value and text. */
    static final class Failure extends Exception {
        final String returnValue;

        Failure(String returnValue, String text) {
            super(text);
            this.returnValue = returnValue;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            String[] segments = exchange.getRequestURI().getRawPath().substring("/tamino/".length()).split("/");
            for (String segment : segments) {
                if (!segment.isEmpty()) {
                    request.path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
                }
            }
            if (request.path.isEmpty()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String dbName = request.path.remove(0);
            readParameters(request);
            synchronized (databases) {
                request.db = databases.computeIfAbsent(dbName, name -> new Database());
            }
            synchronized (request.db) {
                dispatch(request);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void readParameters(Request request) throws IOException {
        HttpExchange exchange = request.exchange;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                request.parts.add(new String[] {URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8")});
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
            readMultipart(request, readAll(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9).trim());
        }
    }

    /** multipart/form-data: each part's name, headers and raw bytes */
    private static void readMultipart(Request request, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                break;
            }
            headerStart += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0) {
                break;
            }
            int next = indexOf(body, delimiter, headerEnd + 4);
            int end = next < 0 ? body.length : next - 2; // the CRLF before the delimiter
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher contentType = Pattern.compile("(?im)^Content-Type:\\s*(.*)$").matcher(headers);
            if (name.find()) {
                byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
                request.parts.add(new String[] {name.group(1), new String(value, StandardCharsets.UTF_8)});
                request.bytes.put(name.group(1), value);
                if (contentType.find()) {
                    request.types.put(name.group(1), contentType.group(1).trim());
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void dispatch(Request request) throws Exception {
        HttpExchange exchange = request.exchange;
        String sessionId = request.get("_sessionid") != null ? request.get("_sessionid")
            : exchange.getRequestHeaders().getFirst("X-INO-Sessionid");
        String sessionKey = request.get("_sessionkey") != null ? request.get("_sessionkey")
            : exchange.getRequestHeaders().getFirst("X-INO-Sessionkey");
        Answer answer = new Answer();
        if (sessionId != null) {
            request.session = request.db.sessions.get(sessionId);
            if (request.session == null || !request.session.key.equals(sessionKey)) {
                sendAnswer(request, answer.error("9291", "Invalid session " + sessionId));
                return;
            }
        }
        if (request.get("_diagnose") != null) {
            sendAnswer(request, diagnose(request, answer));
        } else if (request.get("_ADMIN") != null) {
            Element parameters = answer.add(null, "parameters");
            Element parameter = answer.doc.createElement("parameter");
            parameter.setTextContent(allowNonAuthenticatedUsers);
            parameters.appendChild(parameter);
            sendAnswer(request, answer);
        } else if (request.parts.isEmpty()) {
            sendDocument(request);
        } else {
            try {
                command(request, answer);
            } catch (Failure failure) {
                answer.error(failure.returnValue, failure.getMessage());
            }
            sendAnswer(request, answer);
        }
    }

    private Answer diagnose(Request request, Answer answer) {
        Element message = answer.add(INO, "ino:message");
        message.setAttributeNS(INO, "ino:returnvalue", "0");
        String what = request.get("_diagnose");
        if (what.equals("ping")) {
            answer.line(message, "Server", "is alive");
        } else if (what.equals("version")) {
            answer.line(message, "Version", "4.1.4");
        } else if (what.equals("apiversion")) {
            answer.line(message, "apiVersion", "4.1.4");
        } else if (what.equals("time")) {
            // CPU time of the stand-in's live threads, in nanoseconds
            java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
            long user = 0, cpu = 0;
            for (long thread : threads.getAllThreadIds()) {
                user += Math.max(0, threads.getThreadUserTime(thread));
                cpu += Math.max(0, threads.getThreadCpuTime(thread));
            }
            answer.line(message, "User Time", String.valueOf(user / 1000000)).setAttributeNS(INO, "ino:unit", "ms");
            answer.line(message, "Kernel Time", String.valueOf((cpu - user) / 1000000)).setAttributeNS(INO, "ino:unit", "ms");
        } else if (what.equals("echo")) {
            HttpExchange exchange = request.exchange;
            String user = exchange.getRequestHeaders().getFirst("X-INO-Authentication");
            answer.line(message, "Authenticated User ID", user == null ? "" : user);
            answer.line(message, "Authentication Type", user == null ? "" : "Basic");
            answer.line(message, "Request Method", exchange.getRequestMethod());
            answer.line(message, "Client's IP address", exchange.getRemoteAddress().getAddress().getHostAddress());
            answer.line(message, "Client's DNS name", exchange.getRemoteAddress().getHostName());
            answer.line(message, "Webserver's hostname", exchange.getLocalAddress().getHostName());
            answer.line(message, "Server Software", "XML database stand-in");
            answer.line(message, "Accept-Charset", String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Charset")));
            answer.line(message, "Accept-Language", String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Language")));
        }
        return answer;
    }

    /** GET or HEAD of /coll/doctype/docname or /coll/doctype/@id */
    private void sendDocument(Request request) throws IOException {
        Doc doc = request.path.size() == 3
            ? find(request.db.view(request.session), request.path.get(0), request.path.get(1), request.path.get(2)) : null;
        sessionHeaders(request);
        if (doc == null) {
            send(request.exchange, 404, "text/plain", new byte[0]);
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        request.exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(doc.modified)));
        send(request.exchange, 200, doc.contentType, doc.xml != null ? serialize(doc.xml) : doc.body);
    }

    // ------------------------------------------------------------------ commands

    private void command(Request request, Answer answer) throws Exception {
        Database db = request.db;
        if (request.get("_connect") != null) {
            String id = String.valueOf(db.nextId++);
            request.session = new Session(id, String.valueOf(Math.abs((long) (Math.random() * Integer.MAX_VALUE)) + 1));
            db.sessions.put(id, request.session);
            answer.message("0", "Session connected");
        } else if (request.get("_disconnect") != null) {
            if (request.session != null) {
                db.sessions.remove(request.session.id);
            }
            request.session = null;
            request.exchange.getResponseHeaders().set("X-INO-Sessionid", "0");
            answer.message("0", "_DISCONNECT: session closed");
        } else if (request.get("_commit") != null || request.get("_rollback") != null) {
            if (request.session == null) {
                throw new Failure("9290", "No session to commit or roll back");
            }
            if (request.get("_commit") != null) {
                db.commit(request.session);
            } else {
                request.session.changes.clear();
            }
            answer.message("0", request.get("_commit") != null ? "Committed" : "Rolled back");
        } else if (request.get("_cursor") != null) {
            cursor(request, answer);
        } else if (request.get("_xql") != null) {
            String query = request.get("_xql");
            answer.add(XQL, "xql:query").setTextContent(query);
            List<Node> result = query(db.view(request.session), request.collection(), query);
            answer.message("0", "XQL Request processing");
            appendResult(answer, result);
            answer.message("0", "XQL Request processed, no error");
        } else if (request.get("_process") != null) {
            process(request, answer);
        } else if (request.get("_delete") != null) {
            Map<String, Doc> view = db.view(request.session);
            for (Node node : query(view, request.collection(), request.get("_delete"))) {
                Doc doc = (Doc) node.getOwnerDocument().getUserData("doc");
                db.write(request.session, key(doc.collection, doc.id), null);
            }
            answer.message("0", "Delete processed");
        } else if (request.get("_define") != null) {
            define(request, answer);
        } else if (request.get("_undefine") != null) {
            undefine(request, answer);
        } else {
            throw new Failure("8001", "Unknown command " + request.parts.get(0)[0]);
        }
    }

    private void process(Request request, Answer answer) throws Exception {
        Database db = request.db;
        String collection = request.collection();
        byte[] body = request.bytes.containsKey("_process") ? request.bytes.get("_process")
            : request.get("_process").getBytes(StandardCharsets.UTF_8);
        String contentType = request.types.getOrDefault("_process", "text/xml");
        String doctype = request.path.size() > 1 ? request.path.get(1) : null;
        String docname = request.path.size() > 2 ? request.path.get(2) : null;
        Map<String, Doc> view = db.view(request.session);
        Document xml = null;
        String id = docname != null && docname.startsWith("@") ? docname.substring(1) : null;
        docname = id != null ? null : docname;
        boolean nonXML = isNonXMLDoctype(view, collection, doctype)
            || !(contentType.startsWith("text/xml") || contentType.startsWith("application/xml"));
        if (!nonXML) {
            try {
                xml = parse(body);
            } catch (Exception e) {
                throw new Failure("8501", "Document is not well-formed: " + e.getMessage());
            }
            Element root = xml.getDocumentElement();
            if (doctype == null) {
                doctype = root.getTagName();
            }
            id = id != null ? id : attribute(root, "id");
            docname = docname != null ? docname : attribute(root, "docname");
            root.removeAttributeNS(INO, "id");
            root.removeAttributeNS(INO, "docname");
            root.removeAttribute("ino:id");
            root.removeAttribute("ino:docname");
            boolean inoUsed = false;
            NodeList all = xml.getElementsByTagName("*");
            for (int i = 0; i < all.getLength() && !inoUsed; i++) {
                NamedNodeMap attributes = all.item(i).getAttributes();
                inoUsed = INO.equals(all.item(i).getNamespaceURI());
                for (int j = 0; j < attributes.getLength() && !inoUsed; j++) {
                    inoUsed = INO.equals(attributes.item(j).getNamespaceURI());
                }
            }
            if (!inoUsed) {
                root.removeAttributeNS(XMLNS, "ino");
            }
            if (collection.equals(SECURITY)) {
                // a user, group or acl is known by its name attribute
                for (Doc other : docsOf(view, collection)) {
                    if (other.doctype.equals(doctype) && names(root).equals(names(other.xml.getDocumentElement()))
                            && (id == null || !id.equals(other.id))) {
                        throw new Failure("8610", "Document already exists");
                    }
                }
            }
        } else if (doctype == null) {
            doctype = "ino:nonXML";
        }
        Doc old = id != null ? find(view, collection, doctype, "@" + id)
            : docname != null ? find(view, collection, doctype, docname) : null;
        if (id != null && old == null) {
            throw new Failure("8300", "No document with ino:id " + id + " in " + collection + "/" + doctype);
        }
        id = old != null ? old.id : String.valueOf(db.nextId++);
        if (docname == null && old != null) {
            docname = old.docname;
        }
        Doc doc = new Doc(collection, doctype, id, docname, nonXML ? contentType : "text/xml", body, xml);
        db.write(request.session, key(collection, id), doc);
        answer.message("0", "Process processing");
        Element object = answer.add(INO, "ino:object");
        object.setAttributeNS(INO, "ino:collection", collection);
        object.setAttributeNS(INO, "ino:doctype", doctype);
        object.setAttributeNS(INO, "ino:id", id);
        answer.message("0", "Process processed");
    }

    /**
     * a schema goes into ino:collection: a TSD2 one joins the document of its collection, replacing
     * a doctype of the same name; a TSD3 one replaces the schema of the same collection and doctype
     */
    private void define(Request request, Answer answer) throws Exception {
        Document schema;
        try {
            schema = parse(request.bytes.containsKey("_define") ? request.bytes.get("_define")
                : request.get("_define").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Failure("8501", "Schema is not well-formed: " + e.getMessage());
        }
        String[] key = schemaKey(schema);
        if (key[0].isEmpty() || key[1].isEmpty()) {
            throw new Failure("8202", "Schema names no collection or doctype");
        }
        if (!"test".equals(request.get("_mode"))) {
            Database db = request.db;
            String id = null;
            boolean tsd2 = !isTSD3(schema);
            for (Doc doc : docsOf(db.view(request.session), SCHEMAS)) {
                if (tsd2 && !isTSD3(doc.xml) && key[0].equals(schemaKey(doc.xml)[0])) {
                    id = doc.id;
                    Document merged = (Document) doc.xml.cloneNode(true);
                    for (Element doctype : doctypes(schema)) {
                        removeDoctype(merged, attribute(doctype, "name"));
                        merged.getDocumentElement().appendChild(merged.importNode(doctype, true));
                    }
                    schema = merged;
                } else if (!tsd2 && java.util.Arrays.equals(key, schemaKey(doc.xml))) {
                    id = doc.id;
                }
            }
            id = id != null ? id : String.valueOf(db.nextId++);
            Doc doc = new Doc(SCHEMAS, schema.getDocumentElement().getTagName(), id, null, "text/xml", null, schema);
            db.write(request.session, key(SCHEMAS, id), doc);
        }
        answer.message("0", "Define processed");
    }

    /**
     * C drops the collection's schemas and documents; C/X drops the doctype X of a TSD2 schema or
     * the TSD3 schema named X, with the documents of the doctypes dropped
     */
    private void undefine(Request request, Answer answer) {
        String[] target = request.get("_undefine").split("/", 2);
        Map<String, Doc> view = request.db.view(request.session);
        List<String> dropped = new ArrayList<>();
        for (Doc doc : docsOf(view, SCHEMAS)) {
            if (!target[0].equals(schemaKey(doc.xml)[0])) {
                continue;
            }
            boolean tsd3 = isTSD3(doc.xml);
            Element info = first(doc.xml.getDocumentElement(), "schemaInfo");
            if (target.length == 1 || (tsd3 && info != null && target[1].equals(info.getAttribute("name")))) {
                for (Element doctype : doctypes(doc.xml)) {
                    dropped.add(attribute(doctype, "name"));
                }
                request.db.write(request.session, key(SCHEMAS, doc.id), null);
            } else if (!tsd3) {
                Document rest = (Document) doc.xml.cloneNode(true);
                if (removeDoctype(rest, target[1])) {
                    request.db.write(request.session, key(SCHEMAS, doc.id),
                        doctypes(rest).isEmpty() ? null : new Doc(SCHEMAS, doc.doctype, doc.id, null, "text/xml", null, rest));
                }
            }
        }
        for (Doc doc : new ArrayList<>(view.values())) {
            if (doc.collection.equals(target[0]) && (target.length == 1 || dropped.contains(doc.doctype) || doc.doctype.equals(target[1]))) {
                request.db.write(request.session, key(doc.collection, doc.id), null);
            }
        }
        answer.message("0", "Undefine processed");
    }

    private static boolean isTSD3(Document schema) {
        return schema.getDocumentElement().getLocalName().equals("schema");
    }

    /** the doctype elements of a TSD2 or TSD3 schema */
    private static List<Element> doctypes(Document schema) {
        List<Element> list = new ArrayList<>();
        NodeList doctypes = schema.getDocumentElement().getElementsByTagNameNS("*", "doctype");
        for (int i = 0; i < doctypes.getLength(); i++) {
            list.add((Element) doctypes.item(i));
        }
        return list;
    }

    /** takes the TSD2 doctype of that name out of the schema; true if there was one */
    private static boolean removeDoctype(Document schema, String name) {
        for (Element doctype : doctypes(schema)) {
            if (name.equals(attribute(doctype, "name"))) {
                doctype.getParentNode().removeChild(doctype);
                return true;
            }
        }
        return false;
    }

    /** collection and doctype a TSD2 (ino:collection) or TSD3 (xs:schema) schema defines */
    private static String[] schemaKey(Document schema) {
        Element root = schema.getDocumentElement();
        String collection = attribute(root, "name");
        Element doctype = first(root, "doctype");
        if (isTSD3(schema)) {
            Element tsdCollection = first(root, "collection");
            collection = tsdCollection == null ? "" : tsdCollection.getAttribute("name");
            return new String[] {collection, doctype == null ? "" : doctype.getAttribute("name")};
        }
        return new String[] {collection == null ? "" : collection, doctype == null ? "" : attribute(doctype, "name")};
    }

    private static boolean isNonXMLDoctype(Map<String, Doc> view, String collection, String doctype) {
        for (Doc doc : docsOf(view, SCHEMAS)) {
            if (doctype == null || !schemaKey(doc.xml)[0].equals(collection)) {
                continue;
            }
            for (Element type : doctypes(doc.xml)) {
                if (doctype.equals(attribute(type, "name"))) {
                    Element node = first(type, "node");
                    return first(type, "nonXML") != null || (node != null && "nonxml".equals(attribute(node, "map-type")));
                }
            }
        }
        return false;
    }

    private void cursor(Request request, Answer answer) throws Exception {
        Database db = request.db;
        String what = request.get("_cursor");
        if (what.equals("close")) {
            db.cursors.remove(request.get("_handle"));
            answer.message("0", "Cursor closed");
            return;
        }
        Cursor cursor;
        String handle;
        if (what.equals("open")) {
            String query = request.get("_xql");
            cursor = new Cursor(query, query(db.view(request.session), request.collection(), query));
            handle = String.valueOf(db.nextId++);
            db.cursors.put(handle, cursor);
        } else {
            handle = request.get("_handle");
            cursor = db.cursors.get(handle);
            if (cursor == null) {
                throw new Failure("8305", "No cursor " + handle);
            }
        }
        int position = request.get("_position") != null ? Integer.parseInt(request.get("_position")) : 1;
        int quantity = request.get("_quantity") != null ? Integer.parseInt(request.get("_quantity")) : cursor.result.size();
        answer.add(XQL, "xql:query").setTextContent(cursor.query);
        if (position < 1 || position > cursor.result.size()) {
            answer.error("8306", "No object at cursor position " + position);
            return;
        }
        List<Node> block = cursor.result.subList(position - 1, Math.min(cursor.result.size(), position - 1 + quantity));
        answer.message("0", "Cursor processing");
        appendResult(answer, block);
        Element element = answer.add(INO, "ino:cursor");
        element.setAttributeNS(INO, "ino:handle", handle);
        Element current = answer.doc.createElementNS(INO, "ino:current");
        current.setAttributeNS(INO, "ino:position", String.valueOf(position));
        current.setAttributeNS(INO, "ino:quantity", String.valueOf(quantity));
        element.appendChild(current);
        if (position - 1 + quantity < cursor.result.size()) {
            Element next = answer.doc.createElementNS(INO, "ino:next");
            next.setAttributeNS(INO, "ino:position", String.valueOf(position + quantity));
            element.appendChild(next);
        }
        if (position > 1) {
            Element prev = answer.doc.createElementNS(INO, "ino:prev");
            prev.setAttributeNS(INO, "ino:position", String.valueOf(Math.max(1, position - quantity)));
            element.appendChild(prev);
        }
        answer.message("0", "Cursor processed");
    }

    // ------------------------------------------------------------------ queries

    /**
     * Evaluates the query on each document of the collection. ino:id and ino:docname stand as
     * attributes of each root; the query's prefixes mean what the document declares for them.
     */
    static List<Node> query(Map<String, Doc> view, String collection, String expression) throws Failure {
        String xpath = expression.replace("&quot;", "\"");
        List<Node> result = new ArrayList<>();
        try {
            XPath syntax = XPathFactory.newInstance().newXPath();
            syntax.setNamespaceContext(namespaces(newDocument()));
            syntax.compile(xpath);
        } catch (Exception e) {
            throw new Failure("6353", "Invalid query " + expression + ": " + e.getMessage());
        }
        for (Doc doc : docsOf(view, collection)) {
            Document copy = queryCopy(doc);
            try {
                XPath evaluator = XPathFactory.newInstance().newXPath();
                evaluator.setNamespaceContext(namespaces(copy));
                NodeList nodes = (NodeList) evaluator.evaluate(xpath, copy, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    result.add(nodes.item(i));
                }
            } catch (Exception e) {
                throw new Failure("6353", "Invalid query " + expression + ": " + e.getMessage());
            }
        }
        return result;
    }

    /** the document as queries see it: a copy whose root carries ino:id and ino:docname */
    private static Document queryCopy(Doc doc) {
        Document copy = newDocument();
        Element root = doc.xml != null ? (Element) copy.importNode(doc.xml.getDocumentElement(), true)
            : copy.createElementNS(doc.doctype.startsWith("ino:") ? INO : doc.doctype.contains(":")
                ? "urn:undeclared:" + doc.doctype.substring(0, doc.doctype.indexOf(':')) : null, doc.doctype);
        copy.appendChild(root);
        root.setAttributeNS(INO, "ino:id", doc.id);
        if (doc.docname != null) {
            root.setAttributeNS(INO, "ino:docname", doc.docname);
        }
        copy.setUserData("doc", doc, null);
        return copy;
    }

    private static NamespaceContext namespaces(Document document) {
        Map<String, String> prefixes = new HashMap<>();
        NodeList all = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            NamedNodeMap attributes = all.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Attr attribute = (Attr) attributes.item(j);
                if (XMLNS.equals(attribute.getNamespaceURI()) && attribute.getPrefix() != null) {
                    prefixes.putIfAbsent(attribute.getLocalName(), attribute.getValue());
                }
            }
            Node element = all.item(i);
            if (element.getPrefix() != null) {
                prefixes.putIfAbsent(element.getPrefix(), element.getNamespaceURI());
            }
        }
        prefixes.put("ino", INO);
        return new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return prefixes.getOrDefault(prefix, "urn:undeclared:" + prefix);
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        };
    }

    /** elements as they are, an attribute by its owner holding only it, each with the ino:id */
    private static void appendResult(Answer answer, List<Node> nodes) {
        Element result = answer.add(XQL, "xql:result");
        for (Node node : nodes) {
            Doc doc = (Doc) node.getOwnerDocument().getUserData("doc");
            Element element;
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                Element owner = ((Attr) node).getOwnerElement();
                element = (Element) answer.doc.importNode(owner, false);
                NamedNodeMap attributes = element.getAttributes();
                for (int i = attributes.getLength() - 1; i >= 0; i--) {
                    Attr attribute = (Attr) attributes.item(i);
                    if (!XMLNS.equals(attribute.getNamespaceURI()) && !attribute.getName().equals(((Attr) node).getName())) {
                        element.removeAttributeNode(attribute);
                    }
                }
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element) answer.doc.importNode(node, true);
            } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
                element = (Element) answer.doc.importNode(((Document) node).getDocumentElement(), true);
            } else {
                result.appendChild(answer.doc.createTextNode(node.getTextContent()));
                continue;
            }
            element.setAttributeNS(INO, "ino:id", doc.id);
            if (doc.docname != null) {
                element.setAttributeNS(INO, "ino:docname", doc.docname);
            }
            declarePrefixes(element);
            result.appendChild(element);
        }
    }

    // ------------------------------------------------------------------ XML helpers

    /** each result declares the prefixes it uses, as clients take results out of the answer */
    private static void declarePrefixes(Element element) {
        declare(element, element.getPrefix(), element.getNamespaceURI());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Node attribute = attributes.item(i);
            if (!XMLNS.equals(attribute.getNamespaceURI()) && attribute.getPrefix() != null) {
                declare(element, attribute.getPrefix(), attribute.getNamespaceURI());
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                declarePrefixes((Element) child);
            }
        }
    }

    private static void declare(Element element, String prefix, String uri) {
        Node parent = element.getParentNode();
        boolean inherited = uri == null || parent instanceof Element && uri.equals(parent.lookupNamespaceURI(prefix));
        if (!inherited && !element.hasAttributeNS(XMLNS, prefix == null ? "xmlns" : prefix)) {
            element.setAttributeNS(XMLNS, prefix == null ? "xmlns" : "xmlns:" + prefix, uri);
        }
    }

    private static String attribute(Element element, String name) {
        if (element.hasAttributeNS(INO, name)) {
            return element.getAttributeNS(INO, name);
        }
        return element.hasAttribute("ino:" + name) ? element.getAttribute("ino:" + name)
            : element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** the attributes of an element but its namespace declarations, as name=value text */
    private static String names(Element element) {
        java.util.TreeMap<String, String> names = new java.util.TreeMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if (!XMLNS.equals(attributes.item(i).getNamespaceURI())) {
                names.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
        }
        return names.toString();
    }

    private static Element first(Element root, String localName) {
        NodeList list = root.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    /** written as the tree stands, so that each result keeps its own namespace declarations */
    static byte[] serialize(Document document) {
        org.w3c.dom.ls.DOMImplementationLS ls = (org.w3c.dom.ls.DOMImplementationLS) document.getImplementation();
        org.w3c.dom.ls.LSSerializer serializer = ls.createLSSerializer();
        serializer.getDomConfig().setParameter("namespaces", false);
        org.w3c.dom.ls.LSOutput output = ls.createLSOutput();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        output.setEncoding("UTF-8");
        output.setByteStream(bytes);
        serializer.write(document, output);
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void sessionHeaders(Request request) {
        if (request.session != null) {
            request.exchange.getResponseHeaders().set("X-INO-Sessionid", request.session.id);
            request.exchange.getResponseHeaders().set("X-INO-Sessionkey", request.session.key);
        }
    }

    private void sendAnswer(Request request, Answer answer) throws IOException {
        sessionHeaders(request);
        send(request.exchange, 200, "text/xml; charset=utf-8", serialize(answer.doc));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
