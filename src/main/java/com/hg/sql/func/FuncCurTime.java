/*
 * Takes no arguments and returns DateUtil's current time as a VARCHAR value.
 */
package com.hg.sql.func;

import com.hg.util.DateUtil;
import com.hg.util.HgException;

import java.util.HashMap;


public class FuncCurTime extends Function {
  public FuncCurTime() {
  }

  protected Object calculate(HashMap row) throws HgException{
    resDataType = 12;
    return DateUtil.currentTime();
  }
}
