package com.app.doc;

/**
 * Reads the mail settings of a document (attributes mailSubject, mailTo, mailBody, mailMode).
 */
public class DocResolver
{
    private DocData doc;

    public DocResolver(DocData doc)
    {
        this.doc = doc;
    }

    public String getSubject()
    {
        String s = doc.getAttr("mailSubject");
        // An empty mailSubject falls back to the document title, so the subject is never empty
        // while the title is set.
        return s.length() > 0 ? s : doc.getTitle();
    }

    public String getRecipient()
    {
        return doc.getAttr("mailTo");
    }

    public String getBody()
    {
        return doc.getAttr("mailBody");
    }

    /** "" (none), "attach" or "body" */
    public String getMode()
    {
        return doc.getAttr("mailMode");
    }

    /** the document's id attribute (PDF header xid) */
    public String getId()
    {
        return doc.getAttr("id");
    }
}
