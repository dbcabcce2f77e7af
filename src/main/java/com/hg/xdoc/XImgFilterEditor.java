package com.hg.xdoc;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * The parameter editor of an image filter in the designer.
 */
public interface XImgFilterEditor {
    Component getComp();

    void setChangeListener(ActionListener l);

    /**
     * Returns the parameter string in the form filter takes it.
     */
    String getParam();

    void setParam(String p);
}
