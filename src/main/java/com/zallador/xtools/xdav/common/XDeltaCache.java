package com.zallador.xtools.xdav.common;

import java.util.Collections;
import java.util.HashMap;

/**
 * This Cache for bulk delete lists is based on a simple HashMap without max size- management.
 */
public class XDeltaCache extends XCache implements IDeltaCache
{

  /**
   * Constructor
   */
	XDeltaCache()
	{
		// call base constructor
		super(Collections.synchronizedMap(new HashMap(11)));
	}
	
}
