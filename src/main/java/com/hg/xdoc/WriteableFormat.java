package com.hg.xdoc;

import java.io.OutputStream;

/**
 * An output format added by the application (setting doc.xFormat): writes a document given as
 * XDoc XML.
 */
public interface WriteableFormat {
    /** The format name, e.g. "odt"; matched without regard to case. */
    String getName();

    /**
     * xml is the whole document as XDoc XML.
     */
    void write(OutputStream out, String xml) throws Exception;
}
