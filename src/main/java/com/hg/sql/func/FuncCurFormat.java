/*
 * Formats one numeric argument with the default locale's currency format and returns the text as
 * VARCHAR.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.text.NumberFormat;
import java.util.HashMap;


public class FuncCurFormat extends Function {


  public FuncCurFormat() {
    maxParam = 1;
    defParams.add(new DefParam("value", 8));
  }

  @Override
  public Object calculate(HashMap row) throws HgException {
    // A missing argument is formatted as zero.
    double d = MapUtil.getDouble(row, "value", 0.0d);
    NumberFormat fmt = NumberFormat.getCurrencyInstance();
    resDataType = 12;
    return fmt.format(d);
  }

}
