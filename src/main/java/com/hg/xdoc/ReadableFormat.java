package com.hg.xdoc;

import java.io.InputStream;

/**
 * An input format added by the application (setting doc.xFormat): reads a file into XDoc XML.
 */
public interface ReadableFormat {
    /** The format name, e.g. "odt"; matched without regard to case. */
    String getName();

    /**
     * Returns the whole document as XDoc XML text.
     */
    String read(InputStream in) throws Exception;
}
