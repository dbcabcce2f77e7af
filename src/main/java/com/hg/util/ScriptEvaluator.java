/*
 * Evaluates BeanShell script text in a new Interpreter on each call, first binding every map entry
 * as a variable named by the key's toString.
 */
package com.hg.util;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.Iterator;
import java.util.Map;

/**
  * BSH`s scripting helper<br>
  */
public class ScriptEvaluator
{
public static Object evaluate(String script)
{
	return evaluate(script,null);
}

public static Object evaluate(String script,Map vars)
{
	Interpreter bshInterpreter=new Interpreter();
	Object retVal=null;
	try
	{
		if(vars!=null)
		{
			Iterator it=vars.keySet().iterator();
			Object key=null;
			while(it.hasNext())
			{
				key=it.next();
				bshInterpreter.set(key.toString(),vars.get(key));
			}
		}
		retVal=bshInterpreter.eval(script);
	}
	catch(EvalError e)
	{
		// Evaluation errors are returned rather than thrown, so callers must check whether the
		// result is an HgException.
		retVal=new HgException("BSH脚本支持错误:"+script,e);
	}
	return retVal;
}
}
