/*
 * Serialises write-style WebDAV requests: DELETE, PUT, COPY and MOVE, matched case-insensitively,
 * run one at a time across all instances of this class through a single static lock. Every other
 * method goes straight to the monitored servlet and runs concurrently.
 */
package com.zallador.xtools.xdav.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XWebdavServletSerialised
		extends
			com.zallador.xtools.xdav.servlet.XWebdavServlet {

	// shared lock serialising all write requests
	private static Object writeMethodSynchronisationHack = new Object();

	/*******************************************************************************************
	 * M E T H O D S
	 *******************************************************************************************/

	/*--------------------------------------------------------------------------------------
	 * service
	 *--------------------------------------------------------------------------------------*/
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws
				ServletException,
				IOException  {


		String method = req.getMethod();

		if ((method.equalsIgnoreCase("delete")) ||
				(method.equalsIgnoreCase("put")) ||
				(method.equalsIgnoreCase("copy")) ||
				(method.equalsIgnoreCase("move")) ) {

			// The lock is taken before the inherited service runs, so the per-method counting and
			// timing happen inside it and the recorded time excludes the wait for the lock.
			synchronized (writeMethodSynchronisationHack) {
				super.service(req, res);
			}
		}
		else {
			super.service(req, res);
		}
	}
}
