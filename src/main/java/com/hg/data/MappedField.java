package com.hg.data;

/**
 * A column read from a node of a parsed document: sourceKind 1 is the text of the child node at
 * path, 2 the attribute attributeName of the row node, 3 the attribute attributeName of the child
 * node at path.
 */
public class MappedField extends Field
{
  public int sourceKind = 1;
  public String path;
  public String attributeName;

  public MappedField(String name, int type)
  {
    super(name, type);
    // Until setSource is called, the text of the child node named after the field in lower case is
    // read.
    this.path = name.toLowerCase();
  }

  /**
   * Sets the source from its text: "@a" is an attribute of the row node, "p/@a" an attribute of
   * the child node p, anything else the path of a child node whose text is read.
   */
  public void setSource(String source)
  {
    int at = source.lastIndexOf("@");
    if (at == 0)
    {
      // The path is left as it was; it is not used for this kind.
      sourceKind = 2;
      attributeName = source.substring(1);
    }
    else if (at > 0)
    {
      sourceKind = 3;
      // A slash before the @ is dropped, so both "p/@a" and "p@a" give path "p". lastIndexOf means
      // only the last @ splits the source.
      path = source.substring(0, source.charAt(at - 1) == '/' ? at - 1 : at);
      attributeName = source.substring(at + 1);
    }
    else
    {
      sourceKind = 1;
      path = source;
    }
  }
}
