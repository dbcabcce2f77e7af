/*
 * Swing component subclass that adds nothing to JComponent.
 */
package com.app.doc;

import javax.swing.JComponent;

class DocCanvas2
	extends JComponent
{
}
