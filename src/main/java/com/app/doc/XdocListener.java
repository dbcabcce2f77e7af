package com.app.doc;

/**
 * Hears an XdocClient log in to and out of its document server; the designer loads the server's
 * project settings (fonts, data connections) on connect and drops them on disconnect.
 */
public interface XdocListener {

	/**
	 * Both callbacks receive the client whose connection changed.
	 */
	void onConnected(XdocClient client);

	void onDisconnected(XdocClient client);
}
