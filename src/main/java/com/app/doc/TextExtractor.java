/*
 * Reads plain text out of a ContainerNode tree and decides whether an item's condition lets it
 * show.
 */
package com.app.doc;

import com.hg.sql.ArgSplitter;
import com.hg.sql.Condition;
import com.hg.sql.Session;

public class TextExtractor
{
	/**
	 * Concatenates the text of every TextRun2 under e, depth first, with a newline between
	 * siblings.
	 */
	public static String extractText(ContainerNode e)
	{
		StringBuffer sb = new StringBuffer();
		
		appendText(e, sb);
		
		return sb.toString();
	}
	
	private static void appendText(ContainerNode e, StringBuffer sb)
	{
		if(e instanceof TextRun2)
		{
            // A TextRun2 is treated as a leaf, and any children it has are not visited.
            sb.append( ((TextRun2)e).text);
		}
		else
		{
			for(int i=0; i<e.children.size(); i++)
			{
				// The newline goes between siblings only, so a node with no children adds nothing.
				if(i>0)
				{
					sb.append("\n");
				}

				appendText((ContainerNode) e.children.get(i), sb);
			}
		}
	}
	
	/**
	 * Non-ItemData nodes and empty conditions count as true, and true or false match in any case.
	 * Otherwise only the first comma-separated argument is evaluated, with PAGENO and PAGECOUNT
	 * taken from the node's context.
	 */
	public static boolean evaluateCondition(ContainerNode e)
	{
		boolean isValid = true;
		
		if((e instanceof ItemData) && ((ItemData)e).condition.length() > 0)
		{
			String Z = ((ItemData)e).condition;
			if(Z.equalsIgnoreCase("false"))
			{
				isValid = false;
			}
			else if(Z.equalsIgnoreCase("true"))
			{
				isValid = true;
			}
			else
			{
				try
				{
					Session ses = new Session(null);
					ses.variables.put("PAGENO", new Long(e.context.getPageNo()));
					ses.variables.put("PAGECOUNT", new Long(e.context.getPageCount()));

					Condition c = new Condition(ses, ArgSplitter.split(Z, ',')[0]);
					isValid = c.evaluate(null);
				}
				catch(Exception ex)
				{
					// Any evaluation error makes the condition count as true.
					isValid = true;
				}
			}
		}
		
		return isValid;
	}
	
}
