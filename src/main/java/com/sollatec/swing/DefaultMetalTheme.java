/*
 * Adds nothing to JpdMetalTheme and only exposes that theme under this package.
 */
package com.sollatec.swing;

import com.hg.jpdprint.JpdMetalTheme;

public class DefaultMetalTheme 
extends JpdMetalTheme { 
}
