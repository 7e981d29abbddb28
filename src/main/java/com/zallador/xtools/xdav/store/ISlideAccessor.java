/*
 * Gives store code access to configuration parameters by key and to the namespace access token.
 */
package com.zallador.xtools.xdav.store;

import org.apache.slide.common.NamespaceAccessToken;

public interface ISlideAccessor {

	public String getParameter(String key);
	public NamespaceAccessToken getNamespaceAccessToken();

}
