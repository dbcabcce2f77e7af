package com.app.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Basic table to translate a string from one to another string. For example country or
 * state codes will be translated to long names.
 * <p>
 * May be a simple substitution of an item (string = string, e.g. DE = Germany) or
 * substitution by numeric ranges (numeric value = string).
 */
public class LookupTable extends Box
{
public String tarType;
public String item;

private static final String separator = "=";

protected ContainerNode createCopy(DocData c)
{
    return new LookupTable(c, saveAttributes());
}

public LookupTable(DocData c, HashMap item) 
{
	super(c, item);
}

/**
 * Reset the defaults of this element. 
 */
protected void initDefaults()
{
	super.initDefaults();
	
	elementType = "dic";
	tarType = 	"rect";
	this.item = 	"";
}

public LookupTable(DocData context) 
{
	super(context);
}


/**
 * Sets the properties of the element.
 *
 * @param properties
 */
public void loadAttributes(HashMap properties)
{
	super.loadAttributes(properties);

	tarType = 	MapUtil.getString(properties, "tarType", this.tarType);
	item = 		MapUtil.getString(properties, "item", this.item);
}


/**
 * Retrieves the properties of the element.
 *
 * @return the properties.
 */
public HashMap saveAttributes()
{
	HashMap props =  super.saveAttributes();
	
	props.put("tarType", tarType);
	props.put("item", item);
	
	props.putAll(attributes);
	
	return props;
}

	
/**
 * Creates a deep copy of the node.
 */
public Object clone() 
{
	return new LookupTable(context, saveAttributes());
}

/**
 * Translates the given string to the target value.
 * 
 * @param source the string to translate.
 * @return the translated string. If the string has no translation, the given string will be returned.
 */
public String translate(String source)
{
	// The source is matched against the newline-separated "key=value" entries in item, and the
	// first entry that matches wins. A numeric source may also match an entry whose key is a range
	// expression.
	boolean numeric = StringUtil.isNumeric(source);
	double num = 0;
		
	if (numeric)
		num = Double.parseDouble(source);
	
	// Split the items
	String[] items = this.item.split("\n");
	
	// Find the matching item
	for (int i = 0; i < items.length; i++)
		{
		// A string match needs the key followed by "=", so "DE" matches "DE=Germany" but not
		// "DEU=...". The value is everything after the first "=", so values may contain "=". A
		// line "=Unknown" is the default only if it is the last line and no earlier line matched.
		if (items[i].length() > 0)
			{
			// Check for a numeric match or a string match
			if (numeric && matchesNumber(num, items[i]) || items[i].startsWith(source + separator))
				return items[i].substring(items[i].indexOf("=") + 1);
			
			// Check if it's the last item starting with an "=" (default value)
			if (i == items.length - 1 && items[i].startsWith("="))
				return items[i].substring(1);
			}
		}
	
	// Return the original value, if nothing found
	return source;
}



/**
 * Only the text before the first "=" is the range expression. A line without "=" is used whole.
 */
private boolean matchesNumber(double num, String item)
{
	int sep = item.indexOf("=");
	if (sep >= 0)
		item = item.substring(0, sep);
	
	return StringUtil.inRange(num, item);
}


/**
 *  Converts the LookupTable into tabular form.
 */
public RowSet toRowSet(SqlConnection con) throws HgException
{
	// Create list
	ArrayList list = new ArrayList();
	
	// Create columns
	list.add(new Field("CODE"));
	list.add(new Field("VALUE"));
	
	// Create row set
	RowSet rs = new RowSet(list);
	
	// Get table
	String table = QueryConfig.expandTemplate(con, this.item);
	// The template is expanded with the connection before splitting. Lines without "=" produce no
	// row. The split is at the first "=", so "A=B=C" gives CODE "A" and VALUE "B=C".
	String[] tab = table.split("\n");
	
	// Convert to rows
	for (int i = 0; i < tab.length; i++)
		{
		int pos = tab[i].indexOf("=");
		
		if (pos >= 0)
			{
			Row row = rs.add();
			
			row.set(0, tab[i].substring(0, pos));
			row.set(1, tab[i].substring(pos + 1));
			}

		}
	
	return rs;
}

/**
 * Replaces each token of the text nodes inside this node's Group children by its translation.
 * Tokens are separated by space, comma or tab, and the separators are kept: with DE=Germany, "DE,
 * FR" becomes "Germany, FR".
 */
public void translateItems()
{
	if (this.item.length() > 0)
	{
		for (int i = 0; i < children.size(); i++)
			{
			if (children.get(i) instanceof Group)
				{
				Group bn = (Group) children.get(i);
				
				for (int j = 0; j < bn.children.size(); j++)
					{
					if (bn.children.get(j) instanceof TextRun2)
						{
						TextRun2 tn = (TextRun2) bn.children.get(j);
						
						String text = tn.text;
						
						StringBuffer sb = new StringBuffer();						
						StringBuffer line = new StringBuffer();
						
						// Go through character-wise
						for (int k = 0; k < text.length(); k++)
							{
							char next = text.charAt(k);
							
							if (next == ' ' || next == ',' || next == '\t')
								{
								if (line.length() > 0)
									{
									sb.append(translate(line.toString()));
									line.setLength(0);
									}
								
								sb.append(next);
								}
							else
								{
								line.append(next);
								}
							}
						
						if (line.length() > 0)
							sb.append(translate(line.toString()));
						
						tn.text = sb.toString();
						}
					}
				}
			}
		
		// The table is cleared afterwards, so a second call changes nothing and translate then
		// returns its input unchanged.
		this.item = "";
	}
}


}
