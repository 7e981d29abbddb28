/*
 * Edits <home>/WEB-INF/classes/log4j.properties so that one category gets a chosen priority and
 * optional appender, writing the result to the same path with .TMP appended. execute reads the
 * input twice. The first pass collects the categories that already have a log4j.additivity line.
 * The second pass copies lines, rewrites the category's line through modifyLine, and appends a new
 * line from createLine when none was found. Both helpers consult additivityList so they add an
 * additivity=false line only for categories that lack one.
 */
package com.zallador.xtools.xdav.util.anttasks;

import com.zallador.xtools.xdav.common.XGlobals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Modifies log4j.properties file in WEB-INF/classes.
 * The parameters given are:
 * 
 * category: name of log4j category, such as
 *   "com.zallador.xtools.xdav.servlet.impl.ProgressRequestHandler"
 * priority: one of DEBUG, INFO, WARN, ERROR, FATAL
 * output: missing, we use default (standard.log) for logging,
 *         CONSOLE: log to stderr,
 *         FILE: Lets do this later
 * 
 */
public class ConfigureLog4j
  extends Task
  implements XGlobals {
	
	private static final String SEP = File.separator;
	private static final String CLASSES = "classes";
	private static final String LOG4JPROP = "log4j.properties";
  private static final String TMP = ".TMP";
  private static final String LOG4J_CAT = "log4j.category.";
  private static final String LOG4J_ADD = "log4j.additivity.";
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	private String category = null;
	/**
	 * Defaults used when the attributes are not given; an output of CONSOLE never adds an appender
	 * to a line.
	 */
	private String priority = "DEBUG";
	private String output = "CONSOLE";
	private String taminowebdavserverHome = null;
  /**
   * Category names taken from existing log4j.additivity.<category>= lines; the list is rebuilt on
   * every execute.
   */
  private List/*<String>*/ additivityList = null;

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	public ConfigureLog4j() { }

  //////////////////////////////////////////////////////////////////////////
  
  public void setCategory(String category) {
		this.category = category;
	}
	
	public void setPriority(String priority) {
		this.priority = priority;
	}
	
	public void setOutput(String output) {
		this.output = output;
	}
	
	public void setTaminowebdavserverHome(String taminowebdavserverHome) {
		this.taminowebdavserverHome = taminowebdavserverHome;
	}
	
  //////////////////////////////////////////////////////////////////////////

  public void execute()
    throws BuildException {
		
		//
		// process parameters:
		//
    String propFileName = 
      taminowebdavserverHome + SEP +
			"WEB-INF" + SEP + CLASSES + SEP + LOG4JPROP;
		// A null taminowebdavserverHome is concatenated as the text "null", which yields a
		// relative path.
		File inFile = new File(propFileName);
    File outFile = new File(propFileName + TMP);
    this.log("Starting with following parameters:");
    this.log("  infile: " + inFile);
    this.log("  outfile: " + outFile);
    this.log("  category: " + category);
		this.log("  priority: " + priority);
		this.log("  output: " + output);
		this.log("  taminowebdavserverHome: " + taminowebdavserverHome);
		
		// Without a category the task returns before opening any file, so the later doit checks
		// are always true.
		boolean doit = this.category != null && this.category.length() > 0;
		if (!doit) {
			this.log("Missing category - aborting...");
			return;
		}

    //////////////////////////////

    BufferedReader input = null;
    BufferedWriter writer = null;
		this.additivityList = new ArrayList();
    try {
			input = new BufferedReader(new FileReader(inFile));
			// First pass: it only gathers additivity names, so the rewrite in the second pass can
			// tell whether an additivity line already exists.
			String line = input.readLine();
      while (line != null) {
        String addCat = this.isAdditivity(line);
        if (addCat != null) {
          additivityList.add(addCat);
        }
				line = input.readLine();
			}
			input.close();
      input = new BufferedReader(new FileReader(inFile));
			writer = new BufferedWriter(new FileWriter(outFile));
			boolean foundCat = false;
			line = input.readLine();
			int lineNumber = 0;
      while (line != null) {
				lineNumber++;
        if (!this.isComment(line)) {
					// Matching is by the whole key before '='. Category a.b does not match the line
					// for a.b.c or a.bc.
					if (doit && 
						this.isCategoryLine(line)) {
            this.log("Found category in line: "+lineNumber);
						foundCat = true;
						line = this.modifyLine(line, this.priority, this.output);
          } else if (line.indexOf("DEBUG") >= 0 && !"DEBUG".equals(this.priority)) {
            this.log("Disabling DEBUG in line: "+lineNumber);
            line = this.modifyLine(line, this.priority, null);
          }
				}
				writer.write(line);
				writer.newLine();
				line = input.readLine();
			}
      // A category not found anywhere is appended at the end of the output.
      if (doit && !foundCat) {
				this.log("Creating new line for category: "+this.category);
				writer.write(createLine(category, priority, output));
				writer.newLine();
			}
			input.close();
			writer.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new BuildException(ioe.getMessage());
		} finally {
			if (input != null) {
				try { input.close(); } catch (IOException e) { }
			}
			if (writer != null) {
				try { writer.close(); } catch (IOException e) { }
			}
		}

  } // execute

  //////////////////////////////////////////////////////////////////////////

  private String isAdditivity(String line) {
    String addCat = null;
    // Returns the text between the prefix and the first '='. For example,
    // "log4j.additivity.a.b=false" gives "a.b", while a space before '=' stays in the name and
    // defeats later contains checks.
    if (line.startsWith(LOG4J_ADD)) {
      int pos = line.indexOf('=');
      if (pos > 0) {
        addCat = line.substring(LOG4J_ADD.length(), pos);
      } 
    } 
    return addCat;
  } // isAdditivity

  private boolean isCategoryLine(String line) {
    int pos = line.indexOf('=');
    return pos > 0 && line.substring(0, pos).trim().equals(LOG4J_CAT + this.category);
  }

  //////////////////////////////////////////////////////////////////////////

	private boolean isComment(String line) {
		// Only lines that begin exactly with ';' or '#' count as comments; indented comments are
		// processed like settings.
		return ((line.startsWith(";")) || (line.startsWith("#")));
	}
	
  //////////////////////////////////////////////////////////////////////////

  /**
   * Rewrites a category line with the given priority and output; an empty
   * priority or output keeps the one found in the line.
   */
  private String modifyLine(String input, String priority, String output) {
    StringBuffer sb = new StringBuffer();
    String[] tokens = new String[3];
		// Splitting on both '=' and ',' puts all appenders into the third token, so "x=INFO,A,B"
		// keeps x, INFO and "A,B". Spaces around tokens are kept. A line with no delimiter throws
		// NoSuchElementException at the second nextToken.
		StringTokenizer tok = new StringTokenizer(input, ("=,"));
    int i = 0;
		tokens[i] = tok.nextToken();  // log4j.category.com.zallador...
		i++;
		tokens[i] = tok.nextToken();  // priority
		i++;
		if (tok.hasMoreTokens()) {
			// appender may be there, or not
			tokens[i] = tok.nextToken();
			while (tok.hasMoreTokens()) {
				tokens[i] = tokens[i] + "," + tok.nextToken();
			}
			i++;
		}
		sb.append(tokens[0]);
    if (priority == null || priority.length() == 0) {
      sb.append("=").append(tokens[1]);
    } else {
      sb.append("=").append(priority);
    }
    if (output == null || output.length() == 0) {
      if (tokens[2] == null || tokens[2].length() == 0) {
        // no appender given
      } else {
        String app = tokens[2];
        // An existing CONSOLE appender is dropped. For example, "x=DEBUG,CONSOLE" with priority
        // INFO and no output becomes "x=INFO".
        if (!"CONSOLE".equals(app)) {
          sb.append(",").append(app);
          if (!additivityList.contains(this.category) && this.isCategoryLine(input)) {
            // The "\n" embeds a second property line in the returned string; the caller's newLine
            // then ends it.
            sb.append("\n");
            sb.append(LOG4J_ADD + this.category);
            sb.append("=").append("false");
          }
        } 
      }
    } else {
      // A given output replaces whatever appender the line had, and CONSOLE leaves the line with
      // no appender at all.
      if (!"CONSOLE".equals(output)) {
        sb.append(",").append(output);
        if (!additivityList.contains(this.category)) {
          // Disable additivity for this category:
          sb.append("\n");
          sb.append(LOG4J_ADD + this.category);
          sb.append("=").append("false");
        }
      }
		}
		return sb.toString();
	} // modifyLine
	
  //////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new log4j.properties - line for the category with the
	 * priority and the optional output parameter.
	 */
	private String createLine(String category, String priority, String output) {
		StringBuffer sb = new StringBuffer();
		sb.append(LOG4J_CAT + category);
		sb.append("=").append(priority);
    // For category a.b, priority WARN and output FILE, with no existing additivity line, this
    // gives "log4j.category.a.b=WARN,FILE" plus "log4j.additivity.a.b=false" on the next line.
    if (!(output == null || output.length() == 0 || 
             "CONSOLE".equals(output))) {
      sb.append(",").append(output);
      if (!additivityList.contains(category)) {
        // Disable additivity for this category:
        sb.append("\n");
        sb.append(LOG4J_ADD + category);
        sb.append("=").append("false");
      }
    }
		return sb.toString();
	} // createLine

} // ConfigureLog4j
