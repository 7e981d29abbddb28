/*
 * Marker interface with no methods for the items that info content stores under a specifier.
 */
package com.zallador.tamino.db.api.response;

public interface TResponseContentItem
	{}
