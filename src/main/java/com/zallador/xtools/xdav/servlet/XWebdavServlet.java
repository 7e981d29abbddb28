/*
 * Extends the Slide WebDAV servlet so that each request is counted and timed per HTTP method and
 * the servlet appears as a node in the monitoring framework. init sets up the monitor and reads
 * build information before Slide's own initialisation, and service wraps every request in a
 * counter increment and a timer start and stop. counter and timer create the monitored objects
 * lazily and cache them in maps shared by all requests. getMonProperty serves the build strings
 * under two keys.
 */
package com.zallador.xtools.xdav.servlet;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.XBuildNumber;
import com.zallador.xtools.xdav.util.monitoring.IMonitor;
import com.zallador.xtools.xdav.util.monitoring.IMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;
import com.zallador.xtools.xdav.util.monitoring.MonitoredCounter;
import com.zallador.xtools.xdav.util.monitoring.MonitoredTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.slide.webdav.WebdavServlet;

public class XWebdavServlet
	extends
		WebdavServlet
	implements
			IMonitorable {




	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);


	/*******************************************************************************************
	 * I M O N I T O R A B L E
	 *******************************************************************************************/

	// properties
	protected static final String PRODUCT_INFORMATION = "Product Information";
	protected static final String BUILD_NUMBER = "Build Number";

	/**
	 * Both stay null until init has read the xdav.jar build information, so getMonProperty returns
	 * null for them before that.
	 */
	protected String prodInfoString = null;
	protected String buildNumber = null;

	protected String monName = null;
	protected IMonitorable monParent = null;
	protected List monChildren = new ArrayList();
	protected Monitor monitor = null;

	private Map counterNames = new HashMap();
	private Map counters = new HashMap();
	private Map timerNames = new HashMap();
	private Map timers = new HashMap();




	/*******************************************************************************************
	 * M E T H O D S
	 *******************************************************************************************/

	/*--------------------------------------------------------------------------------------
	 * init
	 *--------------------------------------------------------------------------------------*/
	public void init()
			throws
				ServletException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "init");
		}

		monName = "WebDAV Servlet";
		// monitor must be set here, before registerProperty and before any request arrives,
		// because counter and timer call getCounter and getTimer on it.
		monitor = Monitor.getMonitor(this, true);

		try {
			XBuildNumber b = new XBuildNumber("xdav.jar");
			prodInfoString = b.getProductInformationString();
			buildNumber = b.getBuildNumber();
		}
		catch (Throwable t) {
			throw t;
		}

		monitor.registerProperty(PRODUCT_INFORMATION);
		// Only the product property is registered with the monitor, though getMonProperty also
		// answers for the build number.
		System.out.println(prodInfoString);

		// Slide's initialisation runs last, so a failure reading the build information stops init
		// before the WebDAV servlet is set up.
		super.init();

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "init");
		}
	}

	/**
	 * Two-step cache: for "PROPFIND" the name becomes "PROPFIND [#]" and is kept in counterNames,
	 * and the counter from monitor.getCounter is kept in counters. The method is synchronized so
	 * concurrent first requests for a method share one counter. Names are case-sensitive, so "get"
	 * and "GET" are counted separately.
	 */
	private synchronized MonitoredCounter counter(String monCoreName) {
		// try to retrieve the counter name from a map
		String monCounterName = (String)counterNames.get(monCoreName);
		if (monCounterName == null) {
			// if this is the first reference to the counter, the name has to
			// be constructed
			monCounterName = new StringBuffer().append(monCoreName).append(" [#]").toString();
			counterNames.put(monCoreName, monCounterName);
		}
		MonitoredCounter c = (MonitoredCounter)counters.get(monCounterName);
		if (c == null) {
			c = monitor.getCounter(monCounterName);
			counters.put(monCounterName, c);
		}
		return c;
	}

	/**
	 * Same caching as counter but with the suffix " [ms]", so "PUT" maps to the timer "PUT [ms]".
	 */
	private synchronized MonitoredTimer timer(String monCoreName) {
		// try to retrieve the timer name from a map
		String monTimerName = (String)timerNames.get(monCoreName);
		if (monTimerName == null) {
			// if this is the first reference to the timer, the name has to
			// be constructed
			monTimerName = new StringBuffer().append(monCoreName).append(" [ms]").toString();
			timerNames.put(monCoreName, monTimerName);
		}
		MonitoredTimer t = (MonitoredTimer)timers.get(monTimerName);
		if (t == null) {
			t = monitor.getTimer(monTimerName);
			timers.put(monTimerName, t);
		}
		return t;
	}


	/*--------------------------------------------------------------------------------------
	 * service
	 *--------------------------------------------------------------------------------------*/
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws
				ServletException,
				IOException  {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "service",new Object[] { req.getMethod(), req.getRequestURI()});
		}
		String method = req.getMethod();

		counter(method).increment();
		// The token from start goes back to stop on the same timer, which pairs this request's
		// start and end while other requests use that timer.
		Object o = timer(method).start();

		super.service(req, res);

		// Reached only when super.service returns normally; an exception from it propagates before
		// the timer is stopped.
		timer(method).stop(o);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "service");
		}

	}

	/*******************************************************************************************
	 * I M O N I T O R A B L E
	 *******************************************************************************************/

	public String getMonName() { return monName; }
	public IMonitorable getMonParent() { return monParent; }
	public List getMonChildren() { return monChildren; }
	public IMonitor getMonitor() { return monitor; }

	/**
	 * Matches only the two keys above, exactly and case-sensitively; any other name yields null.
	 */
	public Object getMonProperty(String pName) {

		String pString = null;
		Object pValue = null;


		if (PRODUCT_INFORMATION.equals(pName)) {
			pString = prodInfoString;

		}
		else if (BUILD_NUMBER.equals(pName)) {
			pString = buildNumber;

		}
		return pString;
	}

}
