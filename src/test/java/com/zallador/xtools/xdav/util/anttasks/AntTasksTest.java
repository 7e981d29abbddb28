/*
 * Loads examples/build.xml into an Ant Project through Ant's API, with the user property work
 * pointing at target/anttasks-test. Each test runs one target and checks the files, properties or
 * log lines it leaves behind. read returns a file from that directory as UTF-8 text.
 */
package com.zallador.xtools.xdav.util.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/** The tasks as examples/build.xml declares and calls them, through Ant's API. */
public class AntTasksTest {

    private static Project project() {
        Project project = new Project();
        project.init();
        // Ant user properties cannot be overridden by the build file's own property tasks, so the
        // targets write under target/anttasks-test.
        project.setUserProperty("work", new File("target/anttasks-test").getAbsolutePath());
        File buildFile = new File("examples/build.xml");
        // ant.file is set as the Ant launcher sets it before the build file is parsed.
        project.setUserProperty("ant.file", buildFile.getAbsolutePath());
        ProjectHelper.configureProject(project, buildFile);
        return project;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File("target/anttasks-test", path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void configureLog4jSetsTheCategorysPriority() throws Exception {
        project().executeTarget("log4j");
        assertTrue(read("WEB-INF/classes/log4j.properties.TMP").contains("log4j.category.com.zallador.xtools.xdav=INFO"));
    }

    @Test
    public void configureApacheDoesChecksAndUndoes() throws Exception {
        Project project = project();
        project.executeTarget("apache");
        // The apache target adds an Include line to httpd.conf and then undoes it. The restored
        // copy must equal the original text, and patchHttpdConf.done must be true.
        assertTrue(read("httpd-configured.conf").contains("Include \"/opt/tomcat/conf/jk/xdav-apache.conf\""));
        assertEquals(read("httpd.conf"), read("httpd-restored.conf"));
        assertEquals("true", project.getProperty("patchHttpdConf.done"));
    }

    @Test
    public void callTargetOnRunsOnlyOnTheNamedOs() {
        Project project = project();
        StringBuilder log = new StringBuilder();
        // The listener collects every logged message. Splitting on "called on" with limit -1
        // counts its occurrences, and there must be exactly one.
        project.addBuildListener(new org.apache.tools.ant.DefaultLogger() {
            public void messageLogged(org.apache.tools.ant.BuildEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        project.executeTarget("callon");
        assertEquals(1, log.toString().split("called on", -1).length - 1);
    }

    @Test
    public void registryEntrySetsAndGetsThroughRegedit() throws Exception {
        new ProcessBuilder("true").start().waitFor(); // the JVM's process launcher reads os.name once
        String os = System.getProperty("os.name");
        Project project = project();
        // os.name reads as Windows 2000 only while the target runs. finally restores the real
        // value even if the target fails.
        System.setProperty("os.name", "Windows 2000");
        try {
            project.executeTarget("registry");
        } finally {
            System.setProperty("os.name", os);
        }
        // The registry target sets a value and reads it back, and registry.home must equal the
        // absolute work directory.
        assertEquals(new File("target/anttasks-test").getAbsolutePath(), project.getProperty("registry.home"));
    }
}
