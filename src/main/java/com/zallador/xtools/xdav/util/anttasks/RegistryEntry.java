/*
 * Reads or writes one named string value of a Windows registry key by running regedit.exe through
 * an Ant exec task limited to the listed Windows os names. execute checks the required attributes,
 * creates the exec task and a temporary .reg file deleted at JVM exit, then delegates. The set
 * action writes a REGEDIT4 file with the key in brackets and name="data", and imports it silently
 * with /S. The get action exports the key with /E into the file, then scans it for the first line
 * that starts with the quoted name and stores the unquoted data in dataProperty.
 */
package com.zallador.xtools.xdav.util.anttasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.Commandline;

/**
 * Set or get values of windows registry
 */

public class RegistryEntry extends CallTarget {
	
	private static final String ACTION_SET = "set";

	private static final String ACTION_GET = "get";

	private static final String REG_PREFIX = "REGEDIT4";
	
	private String regKey;
	private String name;
  private String data;
  private String dataProperty;
  /**
   * Any action other than set, compared case-insensitively, takes the get path.
   */
  private String action = ACTION_GET;

  /**
   * Passed to ExecTask.setOs. On other systems regedit does not run, so a get finds nothing in the
   * empty temporary file.
   */
  private String osWindows = "Windows NT, Windows 2000";

ExecTask execTask;

	public RegistryEntry() {
		super();
	}

  public void execute() 
    throws BuildException {
		// Checks run in this order; set needs data and get needs dataProperty, and the check for
		// the other action is skipped.
		if (this.regKey == null || this.regKey.length() == 0) {
      throw new BuildException("Mandatory parameter key not supplied");
		}
		if (this.name == null || this.name.length() == 0) {
      throw new BuildException("Mandatory parameter name not supplied");
		}
    if (this.action.equalsIgnoreCase(ACTION_SET) && this.data == null) {
      throw new BuildException("Mandatory parameter data not supplied");
		}
    if (!this.action.equalsIgnoreCase(ACTION_SET) && this.dataProperty == null) {
      throw new BuildException("Mandatory parameter dataProperty not supplied");
		}

    this.execTask =
      (ExecTask)this.getProject().createTask("exec");
    // A failing regedit run fails the build instead of being ignored.
    this.execTask.setFailonerror(true);
    this.execTask.setOs(this.osWindows);
		File regFile = null;
		try {
			regFile = File.createTempFile("xdav", ".reg");
			regFile.deleteOnExit();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new BuildException();
		}

    // We have to use regedit
		
		if (this.action.equalsIgnoreCase(ACTION_SET)) {
			setRegistryEntry(regFile);
		} else {
			getRegistryEntry(regFile);
		}



  } // execute

	private void setRegistryEntry(File regFile)
    throws BuildException {
    Commandline cmd = new Commandline();
    String[] arguments = new String[2];
		StringBuffer regData = new StringBuffer(REG_PREFIX);
		// For key HKEY_CURRENT_USER\Environment, name Home and data abc, the file is REGEDIT4, a
		// blank line, [HKEY_CURRENT_USER\Environment], then "Home"="abc".
		regData.append("\n\n")
      .append(this.enBracket(this.regKey)).append('\n');
		regData.append('"').append(regEscape(name));
		regData.append("\"=\"").append(regEscape(data)).append("\"\n");

		try {
			FileWriter fw = new FileWriter(regFile);
			fw.write(regData.toString());
			fw.close();

			// Pass temp file to regedit.
      // cmd = regedit /S regfile
			
      arguments[0] = "/S";
      arguments[1] = regFile.getAbsolutePath();
      cmd.setExecutable("regedit.exe");
      cmd.addArguments(arguments);
      this.execTask.setCommand(cmd);
      this.execTask.execute();

		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new BuildException();
		}
	} // setRegistryEntry

	private void getRegistryEntry(File regFile)
    throws BuildException {
    Property prop = null;
    String data = "";
	  // The quotes make the match exact on the name, so "Home" does not match a line for
	  // "HomeDir".
	  String searchedFor = "\"" + regEscape(this.name) + "\"";
		Commandline cmd = new Commandline();
    String[] arguments = new String[3];
		
		// Use regedit to export to our file the content
		// of the passed in registry key
		// regedit /E regfile keyname
		arguments[0] = "/E";
    arguments[1] = regFile.getAbsolutePath();
    arguments[2] = this.regKey;
    cmd.setExecutable("regedit.exe");
    cmd.addArguments(arguments);
    this.execTask.setCommand(cmd);
    this.execTask.execute();

		// Let us search the regFile for the named value
		// and extract the data into property
		
		try {
			FileInputStream fis = new FileInputStream(regFile);
			int b0 = fis.read();
			int b1 = fis.read();
			fis.close();
			InputStreamReader reader = (b0 == 0xFF && b1 == 0xFE)
			  ? new InputStreamReader(new FileInputStream(regFile), "UTF-16")
			  : new FileReader(regFile);
			LineNumberReader lnr = new LineNumberReader(reader);
			String s;
      boolean found = false;
			do {
				s = lnr.readLine();
        if (s != null) {
          if (s.startsWith(searchedFor)) {
            found = true;
            break;
          }
				}
			} while (s != null);
      lnr.close();
      if (found) {
        // Takes the text after =" and drops its last character, the closing quote. For example,
        // "Home"="abc" gives abc. This form only fits quoted string values.
        int pos1 = s.indexOf("=\"") + 2;
        int pos2 = s.indexOf('"', pos1);
        data = s.substring(pos1);
        data = regUnescape(data.substring(0, data.length() - 1));
      } 

      // The property is set whether or not the name was found, and setLocation ties any error to
      // this task's position in the build file.
      prop = (Property)this.getProject().createTask("property");
      prop.setLocation(this.getLocation());
      prop.init();
      prop.setName(this.dataProperty);
      prop.setValue(data);
      prop.execute();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new BuildException();
		}
		
	} // getRegistryEntry
	
	//////////////////////////////////////////////////////////////////////////
	
  public void setAction(String action) {
    this.action = action;
  } // setAction
	
  public void setDataProperty(String dataProperty) {
    this.dataProperty = dataProperty;
  } // setDataProperty
	
	public void setRegkey(String regKey) {
		// One leading '[' and one trailing ']' are stripped; enBracket adds them back when the
		// .reg file is written.
		if (regKey.startsWith("[")) {
			regKey = regKey.substring(1);
		}
		if (regKey.endsWith("]")) {
			regKey = regKey.substring(0, regKey.length() - 1);
		}
		this.regKey = regKey;
	} // setRegKey
	
	public void setName(String name) {
		this.name = name;
	} // setName
	
	public void setData(String data) {
		this.data = data;
	} // setData

	//////////////////////////////////////////////////////////////////////////
	
	private String enBracket(String regKey) {
		if (!regKey.startsWith("[")) {
			regKey = "[" + regKey;
		}
		if (!regKey.endsWith("]")) {
			regKey += "]";
		}
		return regKey;
	} // enBracket
	
	private String enQuote(String data) {
		if (data.indexOf(" ") != -1) {
			data = "\"" + data + "\"";
		}
		return data;
	} // enQuote

	private String regEscape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	} // regEscape

	private String regUnescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	} // regUnescape
	
	//////////////////////////////////////////////////////////////////////////

} // class RegistryEntry
