/*
 * Rewrites an Apache httpd configuration file line by line to add, remove or detect one Include
 * line, as chosen by the action attribute. The tomcatHome and connectorType setters substitute
 * their values into the configLine template as they are called. execute then opens the input and
 * dispatches to doConfig, undoConfig or checkConfig. The do and undo actions write a separate
 * output file, by default the input path plus .tmp, and leave the input as it was. The check
 * action writes nothing and sets an Ant property when the line is found.
 */
package com.zallador.xtools.xdav.util.anttasks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;

/** 
 * Modifies httpd.conf file of apache httpd server.
 * The modified property is:
 *
 * "Include ${tomcatHome}/conf/${connectorType}/xdav-apache.conf"
 *
 */
public class ConfigureApache
  extends Task {

  /**
   * Action values are compared case-insensitively, so "DO" and "do" behave the same.
   */
  private final static String ACTION_DO = "do";
  private final static String ACTION_UNDO = "undo";
  private final static String ACTION_CHECK = "check";
  /**
   * Set to "true" by checkConfig only when a matching Include line exists; otherwise it stays
   * unset.
   */
  private final static String PROPERTY_DONE = "patchHttpdConf.done";

  private String apacheConf;
  private String outFileName;
  private String action;
  private String tomcatHome;
  private String connectorType;
  private String ourComment = "Tamino WebDAV Server: out-of-process";
  /**
   * Marker lines that bracket an appended Include. isOurCommentLine matches them by exact
   * equality, so editing ourComment changes which existing lines count as ours.
   */
  private String beginOurComment = "## BEGIN Software AG, "+ourComment;
  private String endOurComment = "## END Software AG, "+ourComment;
  /**
   * A line counts as our Include when it starts with "Include" and ends with /xdav-apache.conf
   * followed by a quote. For example, Include "C:/tomcat/conf/jk/xdav-apache.conf" matches, while
   * the same line without quotes does not.
   */
  private String endConfigLine = "/xdav-apache.conf\""; 
  private String beginConfigLine = "Include"; // TODO ease our checks
																							// by one variable
																							// holding the beginning and end configLine
  private String configLine =
    "Include \"${tomcatHome}/conf/${connectorType}/xdav-apache.conf\"";
  private static final String TWS = "taminowebdavserver";

  //////////////////////////////////////////////////////////////////////////////

  public ConfigureApache() {
  } // ConfigureApache

  //////////////////////////////////////////////////////////////////////////////

  public void setOutFileName(String outFileName) {
    this.outFileName = outFileName;
  } // setOutFileName

  public void setApacheConf(String apacheConf) {
    this.apacheConf = apacheConf;
  } // setApacheConf

  public void setAction(String action) {
    this.action = action;
    // The check runs in the setter, so an unknown value fails the build when the attribute is set,
    // before execute. A null value throws NullPointerException here.
    if (this.action.equalsIgnoreCase(ACTION_DO) ||
      this.action.equalsIgnoreCase(ACTION_UNDO) ||
      this.action.equalsIgnoreCase(ACTION_CHECK)) {
      // OK
    } else {
      throw new BuildException("Unknown action: " + this.action);
    }
  } // setAction

  public void setConnectorType(String connectorType) {
    // Each setter fills its placeholder through replace, which substitutes only the first
    // occurrence; until a setter runs, its ${...} text stays literal in configLine.
    this.configLine = this.replace(configLine, "${connectorType}", connectorType);
    this.connectorType = connectorType;
  } // setConnectorType

  public void setTomcatHome(String tomcatHome) {
    this.configLine = this.replace(configLine, "${tomcatHome}", tomcatHome);
    this.tomcatHome = tomcatHome;
  } // setTomcatHome

  //////////////////////////////////////////////////////////////////////////////

  public void execute()
    throws BuildException {
    // action has no default, so execute refuses to run without it.
    if (this.action == null) {
      throw new BuildException("Mandatory parameter 'action' not set.");
    }
    File inFile = new File(apacheConf);
    // For example, apacheConf /etc/httpd.conf gives the output /etc/httpd.conf.tmp. apacheConf
    // itself must be set, because new File(null) throws NullPointerException.
    if (this.outFileName == null) {
      outFileName = this.apacheConf + ".tmp";
    }
    File outFile = new File(outFileName);
    
    this.log("Action: "+action);
    try {
      // The input is opened for every action, but only do and undo create the output file.
      BufferedReader input = new BufferedReader(new FileReader(inFile));
      try {
      if (this.action.equalsIgnoreCase(ACTION_DO)) {
        BufferedWriter output = new BufferedWriter(new FileWriter(outFile));
        try {
          this.doConfig(input, output);
        } finally {
          output.close();
        }
        this.log("Modified conf file: "+outFile.toString());
      } else if (this.action.equalsIgnoreCase(ACTION_UNDO)) {
        BufferedWriter output = new BufferedWriter(new FileWriter(outFile));
        try {
          this.undoConfig(input, output);
        } finally {
          output.close();
        }
        this.log("Modified conf file: "+outFile.toString());
      } else if (this.action.equalsIgnoreCase(ACTION_CHECK)) {
        this.checkConfig(input);
      }
      } finally {
        input.close();
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      // An IOException from any action is printed and rethrown as a BuildException carrying only
      // its message.
      throw new BuildException(ioe.getMessage());
    }
  } // execute

  private void doConfig(BufferedReader input, BufferedWriter output)
    throws IOException, BuildException {
    String line = null;
    // Every input line is copied, and each matching Include line is replaced by the current
    // configLine. Missing pieces are then appended at the end: with no markers and no Include,
    // both markers are written around a new Include. With markers but no Include, a bare Include
    // is appended after the existing end marker. With an Include but no markers, an empty
    // begin/end pair is appended.
    boolean commentPresent = false;
    boolean configPresent = false;
    int lineNumber = 0;
    do {
      line = input.readLine();
      if (line != null) {
        lineNumber++;
        if (this.isOurCommentLine(line)) {
          commentPresent = true;
        }
        if (this.isOurConfigLine(line)) {
          this.log("Found configuration; will be replaced by: ");
          this.log(configLine);
          output.write(configLine);
          output.newLine();
          configPresent = true;
        } else {
          output.write(line);
          output.newLine();
        }
      }
    } while (line != null);
    if (!commentPresent) {
      output.write(this.beginOurComment);
      output.newLine();
    }
    if (!configPresent) {
      output.write(configLine);
      output.newLine();
    }
    if (!commentPresent) {
      output.write(this.endOurComment);
      output.newLine();
    }
  } // doConfig

  private void undoConfig(BufferedReader input, BufferedWriter output)
    throws IOException, BuildException {
    String line = null;
    do {
      line = input.readLine();
      if (line != null) {
        // Drops both marker lines and every matching Include line, and copies all other lines
        // unchanged, so running undo after do restores the remaining content.
        if (!this.isOurCommentLine(line) && !this.isOurConfigLine(line)) {
          output.write(line);
          output.newLine();
        }
      }
    } while (line != null);
  } // undoConfig.

  private void checkConfig(BufferedReader input)
    throws IOException, BuildException {
    String line = null;
    // The scan stops at the first matching line, and the log message is chosen by whether one was
    // found.
    String logMessage = "Configuration is not present";
    do {
      line = input.readLine();
      if (line != null) {
        if (this.isOurConfigLine(line)) {
          // The property is set through a Property task created on the project, which makes it
          // visible to later targets and to if/unless tests.
          Property prop = (Property)this.getProject().createTask("property");
          prop.init();
          prop.setName(PROPERTY_DONE);
          prop.setValue("true");
          prop.execute();
          logMessage = "Configuration is present";
          break;
        }
      }
    } while (line != null);

    this.log(logMessage);
  } // checkConfig

  private boolean isOurConfigLine(String line) {
    return line.startsWith(beginConfigLine) && line.endsWith(endConfigLine);
  } // isOurConfigLine

  private boolean isOurCommentLine(String line) {
    // Exact equality, so a marker with leading or trailing whitespace is not recognized and is
    // copied like any other line.
    return line.equals(this.beginOurComment) || line.equals(this.endOurComment);
  } // isOurCommentLine

	////

	private String replace(String orgString, String oldString, String newString) {
		StringBuffer sb = new StringBuffer();
		// indexOf finds the first occurrence only. If oldString is absent, for example when a
		// setter is called a second time after its placeholder is gone, pos is -1 and substring(0,
		// -1) throws StringIndexOutOfBoundsException.
		int pos = orgString.indexOf(oldString);
		int len = oldString.length();
		sb.append(orgString.substring(0, pos)).append(newString).
       append(orgString.substring(pos + len));
		return sb.toString();
	} // replace

  public void log(String message) {
    // Project is needed. If it is null
    // we are not running inside ant
    if (project == null) {
      // Falls back to standard output when no Ant project is attached, as when the task runs from
      // main.
      System.out.println(message);
    } else {
      super.log(message);
    }
  } 

  //////////////////////////////////////////////////////////////////////////////
  
  public static void main(String[] args)
    throws Exception {
    // Test variables:
    String apacheConf =
    "E:\\projects\\XDAV\\xdav\\testsuite\\junit\\src\\com\\zallador\\xtools\\xdav\\util\\httpd.conf";
    String tomcatHome =
      "D:\\Program Files\\Software AG\\Tamino WebDav Server 1.0.0\\jakarta_tomcat";
    // Runs the task without an Ant project, so log output goes to standard output. connectorType
    // is never set, so ${connectorType} stays literal in the written Include line.
    ConfigureApache cLog = new ConfigureApache();
    cLog.setApacheConf(apacheConf);
    cLog.setTomcatHome(tomcatHome);
    cLog.setAction(ACTION_DO);
    cLog.execute();
  } // main
  	
  //////////////////////////////////////////////////////////////////////////////

} // class ConfigureApache
