/*
 * Parses a GROUP BY clause into its top-level items and, when ROLLUP( or CUBE( appears, expands
 * them into the full list of grouping sets. prepare must run before groupItems or expandedGroups
 * are read, and setChildren calls it when needed. Each plain item counts as a one-set list and
 * each ROLLUP or CUBE as its generated sets; these lists are then combined by cross product in
 * clause order.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

public class GroupBy extends Statement2{
  /**
   * Each element is a String[] grouping set, and a lone empty string marks the grand-total set.
   * This is assigned only when ROLLUP or CUBE is present.
   */
  public Object[] expandedGroups;
  public String[] groupItems;
  
  public GroupBy(Session session,String text){
    super(session,text);
  }

  public void prepare() throws HgException{
    String sql = text.trim();
    if(sql.length() > 0){
      ArrayList groups = new ArrayList();

      // br tracks parenthesis depth so that commas inside calls such as ROLLUP(a,b) do not split;
      // quoted and escape track single-quoted strings, where a doubled quote stays inside the
      // string.
      boolean escape = false,quoted = false;
      int br = 0,i = 0,last = 0;

      // 分析组
      for(i = 0;i < sql.length();i++){
        char c = sql.charAt(i);
        // 引号之后跟着非引号字符, 字符串已结束
        if(c != '\''){
          if(escape){
            quoted = false;
            escape = false;
          }
        }

        if(c == '\''){
          if(!quoted){
            quoted = true;
          }else{
            if(escape)
              escape = false;
            else
              escape = true;
          }
        }else if(!quoted && c == '('){
          br++;
        }else if(!quoted && c == ')'){
          br--;
        }else if(!quoted && br == 0 && c == ','){
          groups.add(sql.substring(last,i).trim());
          last = i + 1;
        }
      }

      // A trailing comma leaves last equal to the length, so no empty item is added.
      if(last < sql.length())
        groups.add(sql.substring(last).trim());

      // 保存给组字符串数组
      groupItems = toStringArray(groups.toArray());

      // 处理 ROLLUP 和 CUBE
      if(text.indexOf("ROLLUP(") >= 0 || text.indexOf("CUBE(") >= 0){

        Object[] sets = new Object[groupItems.length];
        for(i = 0;i < groupItems.length;i++){
          String g = groupItems[i].trim();
          if(g.startsWith("ROLLUP(")){
            // Offsets 7 and 5 strip ROLLUP( and CUBE(, and dropping the final character removes
            // the closing parenthesis.
            sets[i] = rollupSets(ArgSplitter.split(g.substring(7,g.length() - 1),','));
          }else if(g.startsWith("CUBE(")){
            sets[i] = cubeSets(ArgSplitter.split(g.substring(5,g.length() - 1),','));
          }else{
            sets[i] = new Object[]{ new String[]{ groupItems[i] } };
          }
        }

        // 将所有的组集合合并成唯一的组集合
        expandedGroups = (Object[])sets[0];
        // Cross product: for x, ROLLUP(a,b) the sets are {[x]} and {[a,b],[a],[""]}, giving
        // [x,a,b], [x,a] and [x,""]; the empty marker is kept as an element.
        for(i = 1;i < sets.length;i++){
          ArrayList tmp = new ArrayList();
          Object[] newSet = (Object[])sets[i];
          for(int j = 0;j < expandedGroups.length;j++){
            for(int k = 0;k < newSet.length;k++){
              String[] addGroup = new String[((String[])expandedGroups[j]).length + ((String[])newSet[k]).length];
              System.arraycopy(expandedGroups[j],0,addGroup,0,((String[])expandedGroups[j]).length);
              System.arraycopy(newSet[k],0,addGroup,((String[])expandedGroups[j]).length,((String[])newSet[k]).length);

              tmp.add(addGroup);
            }
          }

          expandedGroups = tmp.toArray();
        }
      }

      prepared = true;
    }else{
      // Empty or blank text is rejected.
      throw new HgException(Messages.getMessage("group.1"));
    }
  }

  // 计算给定字段 ROLLUP 后的分组集合
  // 依次取前 n, n-1, ..., 1 项作为一组, 最后加上空集
  public static Object[] rollupSets(String[] items){
    // Pass i takes the first size-i items, so {a,b,c} gives [a,b,c], [a,b], [a] and then [""]. An
    // empty input gives only [""].
    int size = items.length;

    ArrayList result = new ArrayList();

    ArrayList tmp = new ArrayList();
    for(int i = 0;i < size;i++){
      tmp.clear();
      for(int j = i;j < size;j++)
        tmp.add(items[j - i]);
      result.add(toStringArray(tmp.toArray()));
    }

    // 最后加上空集
    result.add(new String[]{ "" });

    return result.toArray();
  }

  // 计算给定字段 CUBE 后的分组集合, 最后加上空集
  public static Object[] cubeSets(String[] items){
    // Levels run from all items down to one. Within a level the masks run downward and bit
    // (last-i) selects items[i], so earlier items come first. For {a,b}, mask 3 gives [a,b], mask
    // 2 gives [a], mask 1 gives [b], and then [""] follows.
    int last = items.length - 1;
    ArrayList result = new ArrayList();
    ArrayList tmp = new ArrayList();
    // level 越大, 每组包含的项越少
    for(int level = 0;level <= last;level++){
      for(long mask = (1L << (last + 1)) - 1;mask > 0;mask--){
        if(Long.bitCount(mask) != last + 1 - level)
          continue;
        tmp.clear();
        for(int i = 0;i <= last;i++){
          if((mask & (1L << (last - i))) != 0)
            tmp.add(items[i]);
        }
        result.add(toStringArray(tmp.toArray()));
      }
    }

    // 加上空集
    result.add(new String[]{""});

    return result.toArray();
  }



  private static String[] toStringArray(Object[] o){
    String[] sArray = new String[o.length];
    for(int i = 0;i < o.length;i++)
      sArray[i] = (String)o[i];
    return sArray;
  }


  /**
   * Builds an SqlExpression for every plain item and for every argument inside ROLLUP and CUBE,
   * only to call setChildren(names) on it; the expressions themselves are not kept.
   */
  public void setChildren(ArrayList names) throws HgException{
    if(!prepared)
      prepare();

    for(int i = 0;i < groupItems.length;i++){
      String g = groupItems[i].trim();
      if(g.startsWith("ROLLUP(")){
        String[] items = ArgSplitter.split(g.substring(7,g.length() - 1),',');
        for(int j = 0;j < items.length;j++){
          SqlExpression sqlItem = new SqlExpression(null,items[j]);
          sqlItem.setChildren(names);
        }
      }else if(g.startsWith("CUBE(")){
        String[] items = ArgSplitter.split(g.substring(5,g.length() - 1),',');
        for(int j = 0;j < items.length;j++){
          SqlExpression sqlItem = new SqlExpression(null,items[j]);
          sqlItem.setChildren(names);
        }
      }else{
        SqlExpression column = new SqlExpression(null,groupItems[i]);
        column.setChildren(names);
      }
    }
  }

}
