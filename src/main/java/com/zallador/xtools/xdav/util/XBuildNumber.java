/*
 * Reads the product name, version, vendor and build number from the main attributes of a jar's
 * manifest in the web application's library directory. It combines them into a multi-line product
 * information string. The library directory is resolved once, when the class loads, from system
 * properties. Any attribute missing from the manifest keeps its default, and all defaults remain
 * if the jar can't be read. main prints the string for a jar named on the command line.
 */
package com.zallador.xtools.xdav.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class XBuildNumber {

  /**
   * "-1" stays when no Implementation-Version was read.
   */
  private String buildNumber = "-1";
  
  private String prodName = "Tamino WebDAV Server";
  private String prodVersion = "<unknown>";
  private String prodVendor = "Example Vendor";
  
  private String prodInfoString = null;
  

  /**
   * taminowebdavserver.home takes priority over tomcat.home; if neither property is set, this
   * stays null.
   */
  private static String libDirectory;
  
  static {
    
    String webdavHome = System.getProperty("taminowebdavserver.home");
    
    if (webdavHome == null){
      String tomcatHome = System.getProperty("tomcat.home");
      if (tomcatHome != null){
        // For example, tomcat.home=/tc gives /tc/webapps/taminowebdavserver/WEB-INF/lib on a '/'
        // separator system.
        libDirectory = tomcatHome + File.separator + "webapps" + File.separator + "taminowebdavserver" + File.separator + "WEB-INF" + File.separator + "lib";
      }
    }
    else
    {
      // For example, taminowebdavserver.home=/opt/dav gives /opt/dav/WEB-INF/lib.
      libDirectory = (webdavHome == null) ? "" : webdavHome + File.separator + "WEB-INF" + File.separator + "lib";
    }
  }

  
  public XBuildNumber(String jarName) {
      
    

    File file = new File(libDirectory, jarName);
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      Manifest man = jar.getManifest();
      if (man != null){
        Attributes attrib = man.getMainAttributes();
          
        String val = null;
        // Implementation-Version maps to the build number and the Specification version, title and
        // vendor map to the product fields.
        val = attrib.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        if (val != null) buildNumber = val;
        
        val = attrib.getValue(Attributes.Name.SPECIFICATION_VERSION);
        if (val != null) prodVersion = val;
        
        val = attrib.getValue(Attributes.Name.SPECIFICATION_TITLE);
        if (val != null) prodName = val;
        
        val = attrib.getValue(Attributes.Name.SPECIFICATION_VENDOR);
        if (val != null) prodVendor = val;
      }
    } catch (IOException e) {
      //keep standard values on exception
    }
    finally{
      if (jar != null) {
        try {
          jar.close();
        } catch (IOException e) {
          // nothing more to release
        }
      }
      // Built in finally, so the string is always set from whatever values were read before any
      // IOException.
      prodInfoString = prodName + ".\n" +
        "Version " + prodVersion + " (build " + buildNumber + ").\n" +
        "Copyright (c) 2001 - 2002 " + prodVendor + ".\n" +
        "All rights reserved.";
    }
  }

  public String getBuildNumber(){
    return buildNumber;
  }
  
  public String getProductInformationString(){
    return prodInfoString;
  }
  
  public static void main(String[] args){
    
    // Without an argument it reads xdav.jar.
    String jarName = args.length > 0 ? args[0] : "xdav.jar";
    XBuildNumber bn = new XBuildNumber(jarName);
    System.out.println(bn.getProductInformationString());
  }

}
