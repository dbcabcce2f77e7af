/*
 * Writes a message to the application log at the level named by the optional second argument and
 * returns an empty string.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDbLog extends Function {

  public FuncDbLog() {
		minParam = 1;
		maxParam = 2;
    defParams.add(new DefParam("msg", 12));
    defParams.add(new DefParam("type", 12));
	}


  protected Object calculate(HashMap row) throws HgException{
		String msg = MapUtil.getString(row, "msg", "");
    // The level is matched case-insensitively and defaults to INFO; any name other than ERROR,
    // DEBUG, WARN or INFO logs nothing.
    String type = MapUtil.getString(row, "type", "INFO").toUpperCase();
    if (type.equals("ERROR")){
      Log.error(msg);
    } else if (type.equals("DEBUG")){
      Log.debug(msg);
    } else if (type.equals("WARN")){
      Log.warn(msg);
    } else if (type.equals("INFO")){
      Log.info(msg);
    }

		return "";
	}

}
