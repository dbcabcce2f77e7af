/*
 * Stores a table as delimited text, with comma fields and newline records by default. readRowSet
 * parses the file into a RowSet typed by the declared columns, and writeRowSet writes every row
 * back. quoteField and unquoteField share one quoting rule: a value is wrapped in double quotes
 * and each inner quote is doubled.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 文本类型数据集
 */
public class TextDataSet extends FileTable {
  /**
   * An empty field separator, combined with the "\n" record separator, switches reading to one
   * whole line per row in the first column.
   */
  public String fieldSeparator = ",";

  public String recordSeparator = "\n";

  /**
   * Placeholder that holds each doubled quote while lone quotes are removed; data containing this
   * exact text would be changed by unquoteField.
   */
  private static String escapeToken = "*))%@@";

  public static String quoteChar = "\"";

  public TextDataSet(String name, Schema schema) {
    super(name, schema);
  }

  public TextDataSet(String name, Schema schema, ArrayList columns) {
    super(name, schema, columns);
  }

  public TextDataSet(String name, Schema schema, String fileName, ArrayList columns) {
    super(name, schema, fileName, columns);
  }

  protected RowSet readRowSet(SqlConnection conn) throws HgException {
    RowSet rowSet = new RowSet( (ArrayList) columns.clone());
    Row row;

    Reader reader;
    try {
      // A missing file reads as an empty row set that still has the declared columns.
      reader = openReader(conn);
    }
    catch (FileNotFoundException ex) {
      return rowSet;
    }
    row = new Row(rowSet.cloneFields());
    int recordDelayCount = 0;
    int fieldCount = 0;
    StringBuffer valueBuffer = new StringBuffer();

    try {
      BufferedReader bur = new BufferedReader(reader);

      //按行读取文本
      if (recordSeparator.equals("\n") && fieldSeparator.length() == 0) {
        String line;
        while ( (line = bur.readLine()) != null) {
          // Each line goes into column 0 of the row that add returns.
          row = rowSet.add(row);
          row.set(0, line);
        }
      }
      else {
        // inQuotation turns on at an opening quote. A quote seen inside a quotation sets
        // quotationWait, and a second quote right after it clears the wait (a doubled quote); any
        // other character ends the quotation. Example: in "a""b",x the comma is seen as a
        // separator only after the final quote.
        boolean inQuotation = false;
        boolean quotationWait = false;
        int wordStart = 0;
        String line;
        while ( (line = bur.readLine()) != null) {
          // readLine drops the line ending, so "\n" is added back to let the default record
          // separator match at the end of each line.
          line = line + "\n";

          char ch;
          for (int i = 0; i < line.length(); i++) {
            ch = line.charAt(i);
            if (ch != '\"' && quotationWait) {
              inQuotation = false;
              quotationWait = false;
            }

            if (ch == '\"') {
              if (!inQuotation) {
                inQuotation = true;
              }
              else if (quotationWait) {
                quotationWait = false;
              }
              else {
                quotationWait = true;
              }
            }

            if (!inQuotation) {
              // Record separators are checked before field separators at the same position.
              if (i + recordSeparator.length() <= line.length() &&
                  line.substring(i, i + recordSeparator.length()).equals(
                  recordSeparator)) { //行间隔识别
                recordDelayCount++;
                valueBuffer.append(line.substring(wordStart, i));

                // Values beyond the declared columns are dropped; columns with no value in the
                // text are never set for that row.
                if (fieldCount < rowSet.fieldSize()) {
                  Field field = rowSet.fieldAt(fieldCount);
                  row.set(field.name,
                          ValueConverter.convert(unquoteField(valueBuffer.toString()),
                                                 field.type));
                }

                // The same Row object is cleared after adding and reused for the next record.
                rowSet.add(row);
                row.clear();
                valueBuffer.setLength(0);
                // Skips the rest of a separator longer than one character; the minus one allows
                // for the loop's own i++.
                i += recordSeparator.length() - 1;
                wordStart = i + 1;
                fieldCount = 0;
              }

              if (i + fieldSeparator.length() <= line.length() &&
                  line.substring(i, i + fieldSeparator.length()).equals(
                  fieldSeparator)) { //栏位间隔识别
                valueBuffer.append(line.substring(wordStart, i));

                if (fieldCount < rowSet.fieldSize()) {
                  Field field = rowSet.fieldAt(fieldCount);
                  row.set(field.name,
                          ValueConverter.convert(unquoteField(valueBuffer.toString()),
                                                 field.type));
                }
                i += fieldSeparator.length() - 1;
                fieldCount++;
                valueBuffer.setLength(0);
                wordStart = i + 1;
              }
            }
          }
          // Text left after the last separator, apart from the added "\n", is carried into
          // valueBuffer. For line x,"a the buffer carries a plus newline into the next line's
          // value.
          if (wordStart < line.length() - 1) {
            valueBuffer.append(unquoteField(line.substring(wordStart)));
          }
          wordStart = 0;
        }

        // Text left after the final line forms a last record, as when a custom record separator
        // such as ";" does not end the file.
        if (valueBuffer.length() > 0) {
          if (fieldCount < rowSet.fieldSize()) {
            Field field = rowSet.fieldAt(fieldCount);
            row.set(field.name,
                    ValueConverter.convert(unquoteField(valueBuffer.toString()),
                                           field.type));
          }
          recordDelayCount++;
          rowSet.add(row);
        }
      }

      bur.close();
    }
    catch (Exception ex) {
      throw new HgException("读取文本数据集错误", ex);
    }

    return rowSet;
  }

  /**
   * clear() runs before the writer opens. Record separators go between rows only, so three rows
   * produce two separators and none at the end.
   */
  protected void writeRowSet(SqlConnection conn, RowSet rowSet) throws HgException {
    StringBuffer buff = new StringBuffer();
    try {
      //写入文本
      clear();
      Writer writer = openWriter(conn);

      for (int j = 0; j < rowSet.size(); j++) {
        Row row = rowSet.get(j);
        buff.setLength(0);
        if (j > 0) {
          buff.append(recordSeparator);
        }
        for (int i = 0; i < rowSet.fieldSize(); i++) {
          if (i > 0) {
            buff.append(fieldSeparator);
          }
          buff.append(quoteField(ValueConverter.asString(row.get(rowSet.fieldAt(i).name))));
        }
        writer.write(buff.toString());
      }

      writer.close();
    }
    catch (Exception e) {
      throw new HgException("保存文本数据集错误", e);
    }
  }

  /**
   * Values containing a quote or a separator are wrapped, with inner quotes doubled, e.g. say "x"
   * becomes "say ""x""".
   */
  private String quoteField(String field) {
    // Empty values are never quoted. The length check stops an empty field separator from matching
    // every value, since indexOf("") is 0.
    if (field.length() > 0 && (field.indexOf("\"") >= 0 || fieldSeparator.length() > 0 && field.indexOf(fieldSeparator) >= 0
        || field.indexOf(recordSeparator) >= 0)) {
      field = "\"" + StringUtil.replace(field, "\"", "\"\"") + "\"";
    }
    return field;
  }

  /**
   * Doubled quotes become single quotes and every lone quote is removed, so "say ""x""" becomes
   * say "x".
   */
  private String unquoteField(String field) {
    // The generic steps would turn four quotes into two, so this case returns the single quote
    // that a quoted lone quote stands for.
    if (field.equals("\"\"\"\"")) {
      return "\"";
    }
    field = StringUtil.replace(field, "\"\"", escapeToken);
    field = StringUtil.replace(field, "\"", "");
    field = StringUtil.replace(field, escapeToken, "\"");
    return field;
  }

  /**
   * A backslash followed by n, r, t or another backslash becomes that character. Any other pair is
   * kept as written, and a trailing lone backslash is kept; for example, a\tb becomes a, a tab,
   * and b.
   */
  public static String unescape(String field) {
    StringBuffer sb = new StringBuffer(field.length());
    for (int i = 0; i < field.length(); i++) {
      char ch = field.charAt(i);
      if (ch == '\\' && i + 1 < field.length()) {
        char next = field.charAt(++i);
        if (next == 'n') {
          sb.append('\n');
        }
        else if (next == 'r') {
          sb.append('\r');
        }
        else if (next == 't') {
          sb.append('\t');
        }
        else if (next == '\\') {
          sb.append('\\');
        }
        else {
          sb.append(ch).append(next);
        }
      }
      else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  public static String escape(String field) {
    // Backslashes are doubled first so the ones added below are not doubled again; this makes
    // escape the inverse of unescape.
    field = StringUtil.replace(field, "\\", "\\\\");
    field = StringUtil.replace(field, "\n", "\\n");
    field = StringUtil.replace(field, "\r", "\\r");
    field = StringUtil.replace(field, "\t", "\\t");
    return field;
  }

}
