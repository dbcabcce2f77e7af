/*
 * Callback contract: implementers receive a string tag through a single handle call.
 */
package com.hg.util;

public interface Listener
{
public void handle(String tag);
}
