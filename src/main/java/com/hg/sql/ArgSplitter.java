package com.hg.sql;

import com.hg.data.Field;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * Splits and quotes the pieces of SQL text.
 */
public class ArgSplitter
{
  /**
   * A value as an SQL literal: NULL, or the text in single quotes with inner quotes doubled.
   */
  public static String toSqlValue(String value)
  {
    if (value == null)
    {
      return "NULL";
    }
    // Doubling inner quotes turns O'Hara into 'O''Hara'.
    return "'" + value.replace("'", "''") + "'";
  }

  /**
   * The text as a quoted SQL string; null gives ''.
   */
  public static String quote(String value)
  {
    // Unlike toSqlValue, null gives the empty literal '' rather than NULL.
    return toSqlValue(value == null ? "" : value);
  }

  /**
   * A value as an SQL literal: numbers stay bare, anything else is quoted.
   */
  public static String toSqlLiteral(Object value)
  {
    // Numbers are written bare by their toString, so 1.5 gives 1.5 without quotes.
    if (value instanceof Number)
    {
      return value.toString();
    }
    return toSqlValue(value == null ? null : com.hg.util.ValueConverter.toText(value));
  }

  /**
   * Removes the outer single quotes and undoubles inner ones; other text is returned trimmed.
   */
  public static String unquote(String s)
  {
    s = s.trim();
    // Both ends must be quotes. A lone ' is shorter than 2 and comes back as it is.
    if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
    {
      return s.substring(1, s.length() - 1).replace("''", "'");
    }
    return s;
  }

  /**
   * Position of token in s outside quotes and brackets, or -1.
   */
  public static int indexOf(String s, String token)
  {
    return indexOf(s, token, false);
  }

  /**
   * Position of token in s outside quotes and brackets, or -1; ignoreCase compares the token
   * without regard to case.
   */
  public static int indexOf(String s, String token, boolean ignoreCase)
  {
    boolean quoted = false;
    boolean dquoted = false;
    int depth = 0;
    int n = token.length();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // The token is tested before the character is classed, so a token that starts with a quote
      // or bracket can still match at top level.
      if (!quoted && !dquoted && depth == 0 && s.regionMatches(ignoreCase, i, token, 0, n))
      {
        return i;
      }
      // A single quote inside a double-quoted part does not toggle quoting, and the other way
      // round.
      if (c == '\'' && !dquoted)
      {
        quoted = !quoted;
      }
      else if (c == '"' && !quoted)
      {
        dquoted = !dquoted;
      }
      else if (!quoted && !dquoted && c == '(')
      {
        depth++;
      }
      else if (!quoted && !dquoted && c == ')')
      {
        // An unmatched ')' drives depth below zero, and after that nothing matches.
        depth--;
      }
    }
    return -1;
  }

  /**
   * Splits at whitespace outside quotes and brackets: "T A" gives T and A.
   */
  public static String[] split(String s)
  {
    ArrayList l = new ArrayList();
    StringBuffer sb = new StringBuffer();
    boolean quoted = false;
    int depth = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Only single quotes count here. Double quotes are ordinary characters, and the quote
      // characters stay in the piece.
      if (c == '\'')
      {
        quoted = !quoted;
      }
      else if (!quoted && c == '(')
      {
        depth++;
      }
      else if (!quoted && c == ')')
      {
        depth--;
      }
      // Quotes and brackets are kept in the pieces. Only top-level whitespace is dropped, and a
      // run of it gives no empty piece.
      if (!quoted && depth == 0 && Character.isWhitespace(c))
      {
        if (sb.length() > 0)
        {
          l.add(sb.toString());
          sb.setLength(0);
        }
      }
      else
      {
        sb.append(c);
      }
    }
    if (sb.length() > 0)
    {
      l.add(sb.toString());
    }
    return (String[])l.toArray(new String[l.size()]);
  }

  /**
   * Splits at sep outside quotes and brackets; the pieces are trimmed.
   */
  public static String[] split(String s, char sep)
  {
    ArrayList l = new ArrayList();
    boolean quoted = false;
    int depth = 0;
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\'')
      {
        quoted = !quoted;
      }
      else if (!quoted && c == '(')
      {
        depth++;
      }
      else if (!quoted && c == ')')
      {
        depth--;
      }
      else if (!quoted && depth == 0 && c == sep)
      {
        l.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    // Empty input gives no pieces, but a trailing sep gives a last empty one: "A," gives A and "".
    if (start < s.length() || l.size() > 0)
    {
      l.add(s.substring(start).trim());
    }
    return (String[])l.toArray(new String[l.size()]);
  }

  /**
   * Schema of "schema.name", or "" when the name has no schema.
   */
  public static String schemaPart(String name)
  {
    int p = name.indexOf('.');
    // p > 0, so a name that starts with '.' counts as having no schema.
    return p > 0 ? name.substring(0, p).trim() : "";
  }

  /**
   * Name of "schema.name" without its schema.
   */
  public static String namePart(String name)
  {
    int p = name.indexOf('.');
    return p > 0 ? name.substring(p + 1).trim() : name.trim();
  }

  /**
   * Splits SQL text into statements at ';' outside quotes. Outside quotes the text is upper-cased
   * and every run of whitespace becomes one space; empty statements are dropped.
   */
  public static String[] splitStatements(String sql)
  {
    ArrayList l = new ArrayList();
    StringBuffer sb = new StringBuffer();
    boolean quoted = false;
    boolean dquoted = false;
    for (int i = 0; i < sql.length(); i++)
    {
      char c = sql.charAt(i);
      if (c == '\'' && !dquoted)
      {
        quoted = !quoted;
        sb.append(c);
      }
      else if (c == '"' && !quoted)
      {
        dquoted = !dquoted;
        sb.append(c);
      }
      else if (quoted || dquoted)
      {
        sb.append(c);
      }
      else if (c == ';')
      {
        // The ';' is not kept; it only ends the current statement.
        addStatement(l, sb);
      }
      else if (Character.isWhitespace(c))
      {
        // A space is added only after text and never twice, so "select   a ;" becomes "SELECT A".
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
        {
          sb.append(' ');
        }
      }
      else
      {
        // Only text outside quotes is upper-cased, so literals and double-quoted names keep their
        // case.
        sb.append(Character.toUpperCase(c));
      }
    }
    addStatement(l, sb);
    return (String[])l.toArray(new String[l.size()]);
  }

  private static void addStatement(ArrayList l, StringBuffer sb)
  {
    String s = sb.toString().trim();
    if (s.length() > 0)
    {
      l.add(s);
    }
    // The buffer is cleared even when the statement was empty and dropped.
    sb.setLength(0);
  }

  /**
   * Parses a script into its statements, which run in the given block.
   */
  public static ArrayList parse(Session session, String sql) throws HgException
  {
    return new ScriptParser(session, splitStatements(sql), sql).parse();
  }

  /**
   * Source of a Java body: line ends unified, outer blank lines removed.
   */
  public static String normalizeSource(String source)
  {
    // \r\n is replaced first; the other order would turn it into two line ends.
    return source.replace("\r\n", "\n").replace('\r', '\n').trim();
  }

  /**
   * Option words: split at whitespace outside quotes; quoted values are unquoted.
   */
  public static String[] splitOptions(String text)
  {
    String[] w = split(text);
    for (int i = 0; i < w.length; i++)
    {
      w[i] = unquote(w[i]);
    }
    return w;
  }

  /**
   * Rejects an empty name or one that holds anything but letters, digits, '_', '$' and '#'.
   */
  public static void checkName(String name) throws HgException
  {
    // A leading digit is refused too, so 1A fails while A1 passes.
    boolean ok = name != null && name.length() > 0 && !Character.isDigit(name.charAt(0));
    for (int i = 0; ok && i < name.length(); i++)
    {
      char c = name.charAt(i);
      // Character.isLetterOrDigit also accepts letters and digits outside ASCII.
      ok = Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }
    if (!ok)
    {
      // String.valueOf keeps a null name printable in the message.
      throw new HgException(Messages.format("name.1", new String[] {String.valueOf(name)}));
    }
  }

  /**
   * Column definitions "NAME TYPE[(size)] ..., ..." as a list of Field.
   */
  public static ArrayList parseColumns(String text) throws HgException
  {
    ArrayList l = new ArrayList();
    String[] items = split(text, ',');
    for (int i = 0; i < items.length; i++)
    {
      // Empty items, as from a trailing comma, are skipped.
      if (items[i].length() > 0)
      {
        l.add(parseColumn(items[i]));
      }
    }
    return l;
  }

  public static Field parseColumn(String text) throws HgException
  {
    return parseField(text);
  }

  /**
   * One column definition: a name, an optional type (VARCHAR when missing) and options. The
   * option NOT NULL (or PRIMARY KEY) marks the field notnull, SEQUENCE name fills it from that
   * sequence; a size is not kept.
   */
  public static Field parseField(String text) throws HgException
  {
    String[] w = split(text.trim());
    if (w.length == 0)
    {
      throw new HgException(Messages.format("name.1", new String[] {text}));
    }
    String name = w[0];
    // 12 is java.sql.Types.VARCHAR, the type when none is given.
    int type = 12;
    if (w.length > 1)
    {
      String t = w[1];
      int p = t.indexOf('(');
      // Drops a size, so VARCHAR(20) is looked up as VARCHAR.
      if (p > 0)
      {
        t = t.substring(0, p);
      }
      type = typeCode(t);
    }
    Field f = new Field(name, type);
    for (int i = 2; i < w.length; i++)
    {
      // Option words are matched case-sensitively, as upper-case words. A DEFAULT value is
      // skipped, not stored.
      if (w[i].equals("DEFAULT") && i + 1 < w.length)
      {
        i++;
      }
      else if (w[i].equals("NOT") && i + 1 < w.length && w[i + 1].equals("NULL"))
      {
        f.notnull = true;
        i++;
      }
      else if (w[i].equals("PRIMARY") && i + 1 < w.length && w[i + 1].equals("KEY"))
      {
        f.notnull = true;
        i++;
      }
      else if (w[i].equals("SEQUENCE") && i + 1 < w.length)
      {
        // The sequence name is the next word; SEQUENCE with nothing after it is ignored.
        f.seq = w[++i];
      }
    }
    return f;
  }

  /**
   * java.sql.Types code of an SQL type name.
   */
  public static int typeCode(String t)
  {
    // Every integer name maps to BIGINT (-5) and every decimal name to DOUBLE (8), so width and
    // precision are not kept.
    t = t.toUpperCase();
    if (t.equals("INT") || t.equals("INTEGER") || t.equals("BIGINT") || t.equals("LONG") || t.equals("SMALLINT")
        || t.equals("TINYINT"))
      return -5;
    if (t.equals("DOUBLE") || t.equals("FLOAT") || t.equals("REAL") || t.equals("NUMBER") || t.equals("NUMERIC")
        || t.equals("DECIMAL"))
      return 8;
    if (t.equals("BOOLEAN") || t.equals("BOOL") || t.equals("BIT"))
      return 16;
    if (t.equals("DATE"))
      return 91;
    if (t.equals("TIME"))
      return 92;
    if (t.equals("DATETIME") || t.equals("TIMESTAMP"))
      return 93;
    if (t.equals("BLOB") || t.equals("BINARY") || t.equals("VARBINARY"))
      return 2004;
    if (t.equals("CLOB") || t.equals("TEXT"))
      return 2005;
    if (t.equals("ROWSET"))
      return 9001;
    // Unknown names fall back to VARCHAR.
    return 12;
  }

  /**
   * Takes the system columns (names starting with '$') out of columns and returns them.
   */
  public static ArrayList extractSystemColumns(ArrayList columns)
  {
    ArrayList sys = new ArrayList();
    for (int i = 0; i < columns.size(); i++)
    {
      Object o = columns.get(i);
      // Items may be Field objects or plain names.
      String name = o instanceof Field ? ((Field)o).name : String.valueOf(o);
      if (name.startsWith("$"))
      {
        sys.add(o);
        // i-- keeps the loop on the element that moved into the removed place.
        columns.remove(i--);
      }
    }
    return sys;
  }
}
