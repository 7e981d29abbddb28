/*
 * Checks over HTTP the stores the WebDAV server mounts beside the database store. These are the
 * read-only administration tree, the memory and file stores, configuration files that add and
 * remove database stores in Domain.xml, request statistics, repair mode and the repairer, and the
 * security stores. Every request goes through WebDavServer.send, which starts the shared server on
 * first use. home resolves paths in the server's home directory so tests can check what the stores
 * leave on disk.
 */
package com.zallador.xtools.xdav.servlet;

import static com.zallador.xtools.xdav.servlet.WebDavServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Test;

/** The stores beside the database store, over HTTP. */
public class AdministrationStoresTest {

    private static final String ALLPROP = "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

    private static String propfind(String path) throws Exception {
        // Sends an allprop PROPFIND at depth 1 and requires 207, showing the body when the status
        // differs.
        ContentResponse response = send("PROPFIND", path, ALLPROP, "Depth", "1");
        assertEquals(response.getContentAsString(), 207, response.getStatus());
        return response.getContentAsString();
    }

    private static File home(String path) throws Exception {
        // start is called first so the home directory exists and has been prepared before the path
        // is used.
        WebDavServer.start();
        return new File(System.getProperty("taminowebdavserver.home"), path);
    }

    @Test
    public void theDefaultStoreCanBeBrowsedButNotWritten() throws Exception {
        String administration = propfind("/administration");
        assertTrue(administration, administration.contains("/administration/configuration"));
        // A PUT into the administration tree and a MKCOL at the root are both refused with 403.
        assertEquals(403, send("PUT", "/administration/note.txt", "text").getStatus());
        assertEquals(403, send("MKCOL", "/newcollection", null).getStatus());
    }

    @Test
    public void memoryAndFileStores() throws Exception {
        // Both stores get the same sequence: 201 for the new folder and file, 204 for overwriting
        // the existing file, and GET returning the latest content.
        for (String store : new String[] {"/memory", "/files"}) {
            assertEquals(201, send("MKCOL", store + "/folder", null).getStatus());
            assertEquals(201, send("PUT", store + "/folder/note.txt", "kept").getStatus());
            assertEquals("kept", send("GET", store + "/folder/note.txt", null).getContentAsString());
            assertEquals(204, send("PUT", store + "/folder/note.txt", "kept again").getStatus());
            assertEquals("kept again", send("GET", store + "/folder/note.txt", null).getContentAsString());
            assertTrue(propfind(store + "/folder").contains(store + "/folder/note.txt"));
        }
        // The file store writes through to the home directory under files/, so the second content
        // must be on disk.
        assertEquals("kept again", new String(Files.readAllBytes(home("files/folder/note.txt").toPath()), StandardCharsets.UTF_8));
        for (String store : new String[] {"/memory", "/files"}) {
            // Deleting the folder removes its contents too, so the note is then 404 and the
            // directory is gone from disk.
            assertEquals(204, send("DELETE", store + "/folder", null).getStatus());
            assertEquals(404, send("GET", store + "/folder/note.txt", null).getStatus());
        }
        assertFalse(home("files/folder").exists());
    }

    @Test
    public void theConfigurationStoreShowsCreatesAndRemovesDatabaseStores() throws Exception {
        assertTrue(propfind("/administration/configuration").contains("/administration/configuration/ino.xml"));
        String ino = send("GET", "/administration/configuration/ino.xml", null).getContentAsString();
        assertTrue(ino, ino.contains("configuration.dtd") && ino.contains("<parameter name=\"collection\">ino</parameter>"));

        String extra = "<?xml version=\"1.0\"?><!DOCTYPE configuration SYSTEM \"../etc/configuration.dtd\">"
            + "<configuration namespace=\"taminowebdavserver\"><parameter name=\"taminoBase\">http://localhost:1/tamino</parameter>"
            + "<parameter name=\"database\">other</parameter><parameter name=\"collection\">extra</parameter></configuration>";
        // A new configuration file must add a store named after its collection parameter to
        // Domain.xml, and deleting the file must remove that store again.
        assertEquals(201, send("PUT", "/administration/configuration/extra.xml", extra).getStatus());
        File domain = home("Domain.xml");
        assertTrue(new String(Files.readAllBytes(domain.toPath()), StandardCharsets.UTF_8).contains("<store name=\"extra\""));
        assertEquals(204, send("DELETE", "/administration/configuration/extra.xml", null).getStatus());
        assertFalse(new String(Files.readAllBytes(domain.toPath()), StandardCharsets.UTF_8).contains("<store name=\"extra\""));

        // The same configuration without the namespace attribute must be rejected with an error
        // status.
        String invalid = extra.replace("<configuration namespace=\"taminowebdavserver\">", "<configuration>");
        assertTrue(send("PUT", "/administration/configuration/invalid.xml", invalid).getStatus() >= 400);
    }

    @Test
    public void theMonitoringStoreCountsRequests() throws Exception {
        String statistics = propfind("/administration/statistics");
        assertTrue(statistics, statistics.contains("/administration/statistics/ino") && statistics.contains("servlet.xml"));
        // The first snapshot's own GET is already counted, so the second snapshot must show
        // exactly one more.
        int before = gets(send("GET", "/administration/statistics/servlet.xml", null).getContentAsString());
        int after = gets(send("GET", "/administration/statistics/servlet.xml", null).getContentAsString());
        assertEquals(before + 1, after);
        assertTrue(send("GET", "/administration/statistics/ino/store.xml", null).getContentAsString().contains("Retrieve object [#]"));
    }

    private static int gets(String snapshot) {
        // The brackets in the counter name are escaped so the regex matches the literal text GET
        // [#].
        java.util.regex.Matcher counter = java.util.regex.Pattern.compile("<counter name=\"GET \\[#\\]\">(\\d+)<").matcher(snapshot);
        assertTrue(snapshot, counter.find());
        return Integer.parseInt(counter.group(1));
    }

    @Test
    public void repairModeRefusesWritesUntilReleased() throws Exception {
        String token = "<repairmode><parameter name=\"onOpenTA\">error</parameter><parameter name=\"waitTimeout\">1000</parameter></repairmode>";
        // Any 2xx status counts as the token being accepted, since a new or replaced resource may
        // answer differently.
        assertEquals(2, send("PUT", "/administration/repairer/ino/RepairModeToken.xml", token).getStatus() / 100);
        // While the token exists, writes to the ino store must fail; once it is deleted they
        // succeed again.
        assertTrue(send("PUT", "/ino/during-repair.xml", "<doc/>").getStatus() >= 400);
        assertEquals(204, send("DELETE", "/administration/repairer/ino/RepairModeToken.xml", null).getStatus());
        assertEquals(2, send("PUT", "/ino/after-repair.xml", "<doc/>").getStatus() / 100);
    }

    @Test
    public void theRepairerRunsInTheServerAndLeavesItsLog() throws Exception {
        // Rounded down to whole seconds, so a log whose modification time has only second
        // precision still counts as from this run.
        long started = System.currentTimeMillis() / 1000 * 1000;
        // start() returns the server's base URL, which goes into the url attribute of the start
        // document.
        String start = "<startrepairer url=\"" + WebDavServer.start() + "\"><parameter name=\"checkOnly\">true</parameter><parameter name=\"onOpenTA\">rollback</parameter></startrepairer>";
        assertEquals(201, send("PUT", "/administration/repairer/ino/StartRepairer.xml", start).getStatus());
        // waits on the disk for this run's whole log: a request to the store while the repairer
        // uploads its log can make the upload fail
        File log = null;
        // Polls up to 300 times at 100 ms, about 30 seconds, for a Log_ file from this run that
        // already contains Total time needed.
        for (int i = 0; i < 300 && log == null; i++) {
            Thread.sleep(100);
            for (File file : home("repairer/ino").listFiles()) {
                if (file.getName().startsWith("Log_") && file.lastModified() >= started
                        && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Total time needed")) {
                    log = file;
                }
            }
        }
        // the upload's request may still be finishing, and a PROPFIND then can answer 404
        ContentResponse logs = null;
        // Retries the PROPFIND up to 50 times while it answers 404; a missing log file or listing
        // entry then fails the final assertion.
        for (int i = 0; i < 50 && (logs == null || logs.getStatus() == 404); i++) {
            Thread.sleep(100);
            logs = send("PROPFIND", "/administration/repairer/ino", ALLPROP, "Depth", "1");
        }
        assertTrue(logs.getContentAsString(), log != null && logs.getContentAsString().contains("/administration/repairer/ino/" + log.getName()));
    }

    @Test
    public void securityStores() throws Exception {
        // The actions store need only answer 207, while the users store must list a principal.
        propfind("/administration/security/actions");
        assertTrue(propfind("/administration/security/users").contains("<D:principal />"));
        // A PUT into actions and a PROPFIND on roles must both be refused with 403.
        assertEquals(403, send("PUT", "/administration/security/actions/new", "x").getStatus());
        assertEquals(403, send("PROPFIND", "/administration/security/roles", ALLPROP, "Depth", "0").getStatus());
    }
}
