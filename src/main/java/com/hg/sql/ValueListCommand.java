package com.hg.sql;

import java.util.ArrayList;

public class ValueListCommand extends Statement2 {

  private ArrayList expressions = new ArrayList();
  
  public ValueListCommand(Session session, String text) {
    super(session, text);
  }

  /**
   * Splits the text at top-level commas, skipping commas inside quotes or parentheses; a doubled
   * quote inside a string counts as an escaped quote, not its end.
   */
  public void prepare() {
    // parse values and separate them
    String text2 = text.trim();
    
    if(text2.length()>0) {
      boolean innerQuote = false, closeQuote = false;
      int parCount = 0;
      char c;
      int p1=0;
      for(int i=0;i<text2.length();i++) {
        c = text2.charAt(i);
        // A quote followed by any other character really closed the string, so the quoted state
        // ends here.
        if(c!='\'' && closeQuote) {
          innerQuote = false;
          closeQuote = false;
        }
        
        if(c=='\'') {
          // quote
          if(!innerQuote) {
            // quote start
            innerQuote = true;
          }
          else {
            if(!closeQuote)
              closeQuote = true;
            else
              closeQuote = false;
          }
        }
        else if(!innerQuote && c=='(') {
          // parenthesis start
          parCount++;
        }
        else if(!innerQuote && c==')') {
          // parenthesis close
          parCount--;
        }
        else if(!innerQuote && parCount==0 && c==',') {
          // separator
          SqlExpression expr = new SqlExpression(session,
              text2.substring(p1,i));
          // Pieces ending in a comma are added here; the text after the last comma is added after
          // the loop.
          expressions.add(expr);
          p1 = i+1;
        }
      }
      expressions.add(new SqlExpression(session, text2.substring(p1)));
    }
    
    prepared = true;
  }
}
