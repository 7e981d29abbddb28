/*
 * Starts one shared WebDAV server for all tests. It runs a database server, copies src/main/webapp
 * fresh into the directory named by the taminowebdavserver.home property, and rewrites Domain.xml
 * there to point at that database and to add two extra stores. It then serves the result from an
 * embedded Jetty on a free port. start does this work once per JVM and returns the base URL; send
 * calls start first, so tests may issue requests in any order.
 */
package com.zallador.xtools.xdav.servlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

import xmldb.XmlDbServer;

/**
 * The web app of src/main/webapp, copied to the home the tests run with, in one embedded Jetty per
 * test run (Slide's domain is initialised once per JVM), with the XML database stand-in behind it.
 */
public final class WebDavServer {

    /**
     * Public so tests can reach the database behind the web app.
     */
    public static XmlDbServer database;
    /**
     * Null until start has finished, and used as the marker that everything is running.
     */
    private static String base;
    private static HttpClient client;

    private WebDavServer() {
    }

    /**
     * synchronized so concurrent callers cannot start two servers; later calls return the cached
     * URL, and if start throws before base is set the next call starts over.
     */
    public static synchronized String start() throws Exception {
        if (base == null) {
            database = new XmlDbServer(0);
            database.start();
            Path home = Paths.get(System.getProperty("taminowebdavserver.home"));
            if (Files.exists(home)) {
                try (Stream<Path> old = Files.walk(home)) {
                    // Reverse order deletes files before their parent directories, so each
                    // directory is empty when its turn comes.
                    old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Path webapp = Paths.get("src/main/webapp");
            try (Stream<Path> files = Files.walk(webapp)) {
                // The walk visits each directory before its contents, so copying the directory
                // creates it before its files are copied in.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, home.resolve(webapp.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Path domain = home.resolve("Domain.xml");
            // The shipped Domain.xml names localhost:4010, which is replaced by the running
            // database's port.
            String xml = new String(Files.readAllBytes(domain), StandardCharsets.UTF_8)
                .replace("localhost:4010", "localhost:" + database.getPort());
            // two more database stores: one that refuses non-XML documents, one whose database is down
            String store = xml.substring(xml.indexOf("      <store name=\"ino\""), xml.indexOf("      <scope "));
            String down;
            // A server socket bound to port 0 and closed at once yields a port with nothing
            // listening, which the down store points at.
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                down = "localhost:" + socket.getLocalPort();
            }
            // In the noxml copy, the true just before the autoCreate parameter becomes false. The
            // down copy gets the closed port and tryConnect 1. Both get scope entries ahead of the
            // root scope and subject nodes beside /ino.
            xml = xml.replace("      <scope match=\"/\"", store.replace("\"ino\"", "\"noxml\"").replace(">ino<", ">noxml<")
                    .replace(">true</parameter>\n        <parameter name=\"autoCreate", ">false</parameter>\n        <parameter name=\"autoCreate")
                + store.replace("\"ino\"", "\"down\"").replace("localhost:" + database.getPort(), down)
                    .replace("<parameter name=\"database\">", "<parameter name=\"tryConnect\">1</parameter>\n        <parameter name=\"database\">")
                + "      <scope match=\"/noxml\" store=\"noxml\"/>\n      <scope match=\"/down\" store=\"down\"/>\n      <scope match=\"/\"")
                .replace("uri=\"/ino\"/>", "uri=\"/ino\"/>\n        <objectnode classname=\"org.apache.slide.structure.SubjectNode\" uri=\"/noxml\"/>"
                    + "\n        <objectnode classname=\"org.apache.slide.structure.SubjectNode\" uri=\"/down\"/>");
            Files.write(domain, xml.getBytes(StandardCharsets.UTF_8));
            Server jetty = new Server(0);
            WebAppContext context = new WebAppContext(home.toString(), "/taminowebdavserver");
            // Parent-first loading makes the web app use classes from the test classpath.
            context.setParentLoaderPriority(true);
            ServletHolder serialised = context.addServlet(XWebdavServletSerialised.class, "/serialised/*");
            serialised.setInitParameter("domain", "/Domain.xml");
            serialised.setInitParameter("namespace", "taminowebdavserver");
            serialised.setInitParameter("default-servlet", "false");
            // initialised before the web.xml servlet, which then roots the monitored tree
            serialised.setInitOrder(0);
            jetty.setHandler(context);
            jetty.start();
            client = new HttpClient();
            client.start();
            base = "http://localhost:" + jetty.getURI().getPort() + "/taminowebdavserver";
        }
        return base;
    }

    public static ContentResponse send(String method, String path, String body, String... headers) throws Exception {
        String url = start() + path;
        Request request = client.newRequest(url).method(method);
        // Headers come as name and value pairs, so the array must have even length.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // Any body is sent as text/xml, including the plain-text PUTs.
            request.content(new StringContentProvider(body), "text/xml");
        }
        return request.send();
    }
}
