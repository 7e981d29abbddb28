/*
 * Decides at runtime whether contract checks apply to a given class. When the class is
 * initialised, the static block calls doInit. doInit fills the shared configMap from either the
 * "contract" resource bundle or a properties file named by a system property, turns each value
 * text into an integer state with getCheckValue, and drops values it does not know. On any failure
 * the map falls back to a single GLOBAL entry of DISABLED_BY_DEFAULT. isEnabled(Class) then walks
 * the class name from GLOBAL through each dotted prefix with the recursive isEnabled(String, int,
 * int). It reports true when the resulting state is above DISABLED_BY_DEFAULT.
 */
package com.zallador.common.instrumentation.contract;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Contract for managing runtime precondition and postcondition checking.
 *
 * <p>
 * Enables or disables preconditions and postconditions at runtime. By default,
 * preconditions and postconditions are disabled.
 *
 * <p>
 * The configuration is read from the resource bundle <code>contract</code>
 * (for example <code>contract.properties</code> on the classpath). If the
 * system property
 * <code>com.zallador.common.instrumentation.contract.ConfigFileName</code>
 * is set, the properties file it names is read instead.
 *
 * <p>
 * Each key is a class name or a package name prefix; the key
 * <code>GLOBAL</code> gives the setting for all classes. The value is one of
 * <code>enabled</code>, <code>disabled</code>, <code>enabledByDefault</code>
 * or <code>disabledByDefault</code>. Entries with other values are ignored.
 *
 * <p>
 * For a class, the entries are checked from <code>GLOBAL</code> through each
 * enclosing package up to the full class name. An <code>enabled</code> or
 * <code>disabled</code> entry settles the state; the more specific entries
 * below it are not checked. An <code>enabledByDefault</code> or
 * <code>disabledByDefault</code> entry applies unless a more specific entry
 * overrides it. For example
 *
 * <pre>
 *  com.example.pkg = disabledByDefault
 *  com.example.pkg.SomeState = enabled
 * </pre>
 *
 * enables the contract for <code>SomeState</code> and leaves the other classes
 * in the package disabled, while
 *
 * <pre>
 *  com.example.pkg = disabled
 *  com.example.pkg.SomeState = enabled
 * </pre>
 *
 * disables the contract for every class in the package, including
 * <code>SomeState</code>.
 *
 * <p>
 * The contract of a class is checked if its resulting state is
 * <code>enabled</code> or <code>enabledByDefault</code>.
 */

public class Contract
{
  /**
   * Static initializers run in source order, so this logger must stay declared above the static
   * block that calls doInit, which logs through it.
   */
  static Logger logger = LoggerFactory.getLogger(Contract.class.getName());

  /**
   * Returned by getCheckValue for unrecognised text, and passed as the starting position of the
   * recursive isEnabled so that its first step reads the GLOBAL entry.
   */
  final static int UNDEFINED          = -1;

  /**
   * The numeric order matters: isEnabled(Class) treats any state above DISABLED_BY_DEFAULT, that
   * is 3 or 4, as checked, so renumbering must keep both disabled states below both enabled ones.
   */
  final static int DISABLED           = 1;
  final static int DISABLED_BY_DEFAULT= 2;  // default state
  final static int ENABLED_BY_DEFAULT = 3;
  final static int ENABLED            = 4;

  // configMap contains class name prefixes as keys and check states as values.
  static String configFileProperty    = "com.zallador.common.instrumentation.contract.ConfigFileName";
  static String baseName              = "contract";
  /**
   * After doInit it is never null and holds only Integer states; it is a raw Map because it may be
   * the loaded Properties object itself.
   */
  static Map    configMap;

  static
  {
    // Runs once, when the class is initialised; every later isEnabled call reads the map built
    // here.
    doInit();
  }

  static void doInit()
  {
    logger.fine("Contract", "static code", "started!!");
    String  configFileName = null;
    // Cleared first so that any branch or caught exception that leaves it null falls through to
    // the GLOBAL default at the end.
    configMap           = null;

    try
    {
      configFileName = System.getProperty(configFileProperty);

      // An empty property value counts as unset, so the resource bundle is used instead.
      if (configFileName == null || configFileName.length() == 0)
      {
        // Throws MissingResourceException when no bundle of that name is found; the catch below
        // turns that into the fallback default.
        final ResourceBundle resources   = ResourceBundle.getBundle(baseName);
        final Enumeration    enumeration = resources.getKeys();

        configMap = new HashMap();

        while (enumeration.hasMoreElements())
        {
          final String key = (String)enumeration.nextElement();

          // The values are cast to String in the conversion loop below, so the bundle must hold
          // text values.
          configMap.put(key, resources.getObject(key));
        }

        if (logger.isLoggable(Level.FINE))
        {
          logger.fine("Contract", "static code", "Properties read from resource bundle");
        }
      }
      else		// load properties from file specified by Property
      {
        // A missing file is only logged at FINE, so a mistyped path quietly leaves every class at
        // disabledByDefault.
        File  configFile  = new File(configFileName);                    // check for existence of config file
        if (!configFile.exists())
        {
          if (logger.isLoggable(Level.FINE))
          {
            logger.fine("Contract", "static code", "File '" + configFileName + "' does not exist");
          }

          configMap = null;
        }
        else if (!configFile.isFile())
        {
          if (logger.isLoggable(Level.SEVERE))
          {
            logger.severe("Contract", "static code", "File '" + configFileName + "' is not a file");
          }

          configMap = null;
        }
        else
        {
          Properties props = new Properties();

          // The Properties table itself becomes configMap, and its String values are replaced with
          // Integers in place by the loop below.
          FileInputStream in = new FileInputStream(new File(configFileName));
          try
          {
            props.load(in);
          }
          finally
          {
            in.close();
          }
          configMap = props;

          if (logger.isLoggable(Level.FINE))
          {
            logger.fine("Contract", "static code", "Properties read from file:" + configFileName + " specified by -D option");
          }
        }
      }

      // Conversion pass: each value text becomes its Integer state, and keys with unknown text are
      // dropped, so isEnabled never meets a String value.
      if (configMap != null)
      {
        for (Iterator iter = configMap.keySet().iterator(); iter.hasNext();)
        {
          String  entry = (String)iter.next();
          String  text  = (String)configMap.get(entry);
          int     state = getCheckValue(text);

          if (state == UNDEFINED)                                       // remove unknown enable/disable strings
          {
            if (logger.isLoggable(Level.FINE))
            {
              logger.fine("Contract", "static code", "Undefined precondition option '" + text + "' for entry '" + entry + "'");
            }

            // Removing through the iterator is what lets an entry be dropped here without a
            // ConcurrentModificationException.
            iter.remove();
          }
          else
          {
            if (logger.isLoggable(Level.FINE))
            {
              logger.fine("Contract", "static code", "Entry '" + entry + "' converted to '" + text + "::" + state + "'");
            }

            // Replacing the value of an existing key does not change the key set, so the iteration
            // can go on.
            configMap.put(entry, new Integer(state));
          }
        }
      }
    }
    catch (FileNotFoundException e)
    {
      if (logger.isLoggable(Level.SEVERE))
      {
        logger.severe("Contract", "static code", "Could not open properties file '" + configFileName + "'");
      }
      configMap=null;
    }
    catch (MissingResourceException e)
    {
      if (logger.isLoggable(Level.SEVERE))
      {
        logger.severe("Contract", "static code", "Could not find the resource bundle: Exception: " + e);
      }
      configMap=null;
    }
    catch (IOException ex)
    {
      if (logger.isLoggable(Level.SEVERE))
      {
        logger.severe("Contract", "static code", "Cannot load the properties from file: '" + configFileName + "'; error: " + ex);
      }
      configMap=null;
    }

    // Example: with no bundle found, the map becomes {GLOBAL=2} and isEnabled returns false for
    // every class.
    if (configMap == null)                                        // initialize on failure
    {
      configMap = new HashMap(1);
      configMap.put("GLOBAL", new Integer(DISABLED_BY_DEFAULT));
    }
  }

  /**
   * Matching is exact and case-sensitive, so "Enabled" or a value with trailing blanks yields
   * UNDEFINED, and doInit removes that entry.
   */
  static int getCheckValue(String state)
  {
    int retVal = UNDEFINED;

    if (state.equals("enabled"))
    {
      retVal = ENABLED;
    }
    else if (state.equals("enabledByDefault"))
    {
      retVal = ENABLED_BY_DEFAULT;
    }
    else if (state.equals("disabledByDefault"))
    {
      retVal = DISABLED_BY_DEFAULT;
    }
    else if (state.equals("disabled"))
    {
      retVal = DISABLED;
    }

    return retVal;
  }

  public static boolean isEnabled(Class classArg)
  {
    // A null class gives an empty name, for which only the GLOBAL entry is consulted.
    final String  name    = classArg != null ? classArg.getName() : "";
    // With no matching entry the state stays DISABLED_BY_DEFAULT and the result is false.
    final boolean retVal  = isEnabled(name, UNDEFINED, DISABLED_BY_DEFAULT) > DISABLED_BY_DEFAULT;

    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("Contract", "isEnabled()", name + ": result: " + retVal);
    }

    return retVal;
  }

  // recursive routine for class name.
  // e.g. "com.zallador.common.instrumentation.precondition":
  // Checked in order starting with the "GLOBAL" entry, then "com", "com.zallador", "com.zallador.common",
  // "com.zallador.common.instrumentation", and finally the entire string;
  // an enabled or disabled entry settles the state, otherwise the most specific entry found is used
  static int isEnabled(final String classNameArg, final int pos, int classStatus)
  {
    // Each call reads the entry for the prefix ending at pos and recurses with the next longer
    // prefix. Example: "a.b.C" with GLOBAL=disabledByDefault and a.b=enabledByDefault. pos -1
    // reads GLOBAL (2), pos 1 reads "a" (none), pos 3 reads "a.b" (3), and pos 5 reads "a.b.C"
    // (none) and ends. The call returns 3, which isEnabled(Class) reports as true.
    int          nextPos = 0;
    String       namePart= null;
    boolean      endFlag = false;

    // A negative pos, as on the first call, or an empty name reads GLOBAL instead of a prefix.
    if (pos >= 0 && classNameArg.length() > 0)
    {
      // The prefix stops just before the dot at pos, so "a.b.C" with pos 3 looks up "a.b".
      final Integer value = (Integer)configMap.get(classNameArg.substring(0, pos));  // look for class name as it stands at this point

      if (value != null)                    // if name present in state matrix:
      {
        classStatus = value.intValue();
      }
    }
    else
    {
      final Integer value = (Integer)configMap.get("GLOBAL");  // use the global settings

      if (value != null)
      {
        classStatus = value.intValue();
      }
    }

    // pos equals the length once the full class name itself has been looked up.
    if (pos >= classNameArg.length())           // the entire name has been checked
    {
      endFlag = true;
    }
    else          // skip to next "." or to the end of this name
    {
      // Searching from pos + 1 steps over the dot at pos; on the first call pos + 1 is 0, so the
      // end of the first segment is found.
      nextPos = classNameArg.indexOf('.', pos + 1);

      if (nextPos < 0)
      {
        nextPos = classNameArg.length();
      }
    }

    // An ENABLED or DISABLED state stops the walk, so entries for longer prefixes are never read.
    // The ByDefault states keep going and can be overwritten by a more specific entry.
    if (classStatus == ENABLED || classStatus == DISABLED || endFlag)                   // if status is settled or we are done, return status
    {
      return classStatus;
    }

    // The call depth is the number of dots plus two: one call for GLOBAL and one per prefix, e.g.
    // four calls for "a.b.C".
    return isEnabled(classNameArg, nextPos, classStatus);                               // recur with longer prefix
  }
}
