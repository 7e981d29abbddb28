/*
 * Ant task that runs the inherited CallTarget only when the os attribute is unset or contains the
 * JVM's os.name as a substring; otherwise execute does nothing.
 */
package com.zallador.xtools.xdav.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.CallTarget;

public class CallTargetOn extends CallTarget {

	private String os;

	public void execute()
		throws BuildException {
			if (this.isValidOs()) {
				super.execute();
			}
	}

	public void setOs(String os) {
		this.os = os;
	}

  protected boolean isValidOs() {
		String testOs = System.getProperty("os.name");
  	if (this.os != null && this.os.indexOf(testOs) < 0) {
			return false;
		} else {
			return true;
		}
  }
}
