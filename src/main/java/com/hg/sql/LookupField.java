/*
 * A Field carrying an alias map; lookup returns the entry for an alias, passing an empty string as
 * the fallback.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class LookupField extends Field{
  public HashMap aliases = new HashMap();
  public LookupField(){
  }
  public LookupField(String name,int type){
    super(name,type);
  }
  public String lookup(String alias){
    return MapUtil.getString(aliases,alias,"");           
  }
}
