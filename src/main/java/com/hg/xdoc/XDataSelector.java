package com.hg.xdoc;

import javax.swing.JComponent;

/**
 * Provides a custom view to let the user select an item of data.
 */
public interface XDataSelector {
    String getName();

    /**
     * The Swing component shown to the user. getSelect reports what was picked.
     */
    JComponent getViewComp();

    String getSelect();
}
