/*
 * Writes a jar that holds only a manifest into WEB-INF/lib under the taminowebdavserver.home
 * system property, and checks that XBuildNumber.main prints its attributes as four lines. A jar
 * that does not exist leaves the build number at -1.
 */
package com.zallador.xtools.xdav.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class XBuildNumberTest {

  @Test
  public void mainPrintsTheProductInformationOfTheJarsManifest() throws Exception {
    File lib = new File(System.getProperty("taminowebdavserver.home"), "WEB-INF/lib");
    lib.mkdirs();
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, "42");
    attributes.put(Attributes.Name.SPECIFICATION_VERSION, "4.1");
    attributes.put(Attributes.Name.SPECIFICATION_TITLE, "Test Server");
    attributes.put(Attributes.Name.SPECIFICATION_VENDOR, "Test Vendor");
    // The jar has a manifest and no entries; closing the stream writes it out.
    new JarOutputStream(new FileOutputStream(new File(lib, "buildnumber-test.jar")), manifest).close();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      XBuildNumber.main(new String[] {"buildnumber-test.jar"});
    } finally {
      System.setOut(stdout);
    }
    assertEquals("Test Server.\nVersion 4.1 (build 42).\nCopyright (c) 2001 - 2002 Test Vendor.\nAll rights reserved.\n",
        out.toString().replace(System.lineSeparator(), "\n"));
  }

  @Test
  public void aMissingJarKeepsTheStandardValues() {
    XBuildNumber buildNumber = new XBuildNumber("no-such.jar");
    assertEquals("-1", buildNumber.getBuildNumber());
  }
}
