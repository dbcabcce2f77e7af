/*
 * Template tree node whose expand call builds a bound copy for one data source: createCopy makes
 * an unbound node with the same name and expression attributes, bindAttributes evaluates those
 * expressions through QueryConfig into the copy, and appendChildren expands each child recursively
 * and places each result by child type, splicing span rows, content children and split groups into
 * the copy. Only attributes that look like expressions are stored, so plain bound values survive
 * only in the template's resolvedAttributes from the last bind. flattenChildren instead works in
 * place, swapping report children for their expanded rows and lifting groups out of groups. Node
 * names come from one static counter shared by all instances.
 */
package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContainerNode
    implements Cloneable
{
    /**
     * Shared by every node in the process and read only through the synchronized nextId, so
     * concurrent constructors never get the same number.
     */
    private static int idCounter = 0;

    public static final String TEXT_KEY = "TEXT";

    /**
     * Starts as the generated "x<n>" id and is replaced when a map given to putAttributes carries
     * a "name" entry; findByName and toString read it.
     */
    public String name;
    /**
     * Raw list; every element is cast to ContainerNode, so any other object here fails with
     * ClassCastException at the first traversal.
     */
    public ArrayList children
    	= new ArrayList();
    public String elementType;
    public DocData context;

    /**
     * Holds only expression values, as putAttributes enforces; the node name lives in the name
     * field and getAttributes merges it in.
     */
    protected HashMap attributes = new HashMap();

    protected ContainerNode parent;

    /**
     * Written on the template during bindAttributes, not on the copy, so it reflects the most
     * recent expand; null until the first bind.
     */
    protected HashMap resolvedAttributes;

    private static synchronized int nextId()
    {
        return idCounter++;
    }
    
    /**
     * The clone keeps the name, since getAttributes includes it, and shares the context, but gets
     * no children; the constructor still consumes one counter number.
     */
    public Object clone()
    {
    	return new ContainerNode(context, getAttributes());
    }

    public ContainerNode(DocData context)
    {
        this.context = context;
        // Runs before putAttributes in the two-argument constructor, so a supplied name can
        // overwrite the generated one.
        assignId();
    }

    public ContainerNode(DocData context, HashMap attributes)
    {
        this(context);
        this.putAttributes(attributes);
    }

    protected void assignId()
    {
        // The counter starts at 0, so the first node built is "x0" and the fourth is "x3".
        name = new StringBuffer("x")
            .append(nextId())
            .toString();
    }

    public void setContext(DocData context)
    {
        this.context = context;
        for (int i = 0; i < children.size(); i++)
            ((ContainerNode) children.get(i)).setContext(context);
    }

    /**
     * Builds the expanded copy of this node: attributes
     * are bound against the data source, then the
     * children are expanded into the copy.
     */
    public ContainerNode expand(SqlConnection dc)
        throws HgException
    {
        // The copy gets the context attached to this connection rather than this node's own; its
        // attributes are bound before any child is appended to it.
        ContainerNode result = createCopy
            (DocContext.getExtraDataOf(dc));
        bindAttributes(dc, result);
        appendChildren(dc, result);
        return result;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        // Returns a plain ContainerNode without children; being protected, a subclass can return
        // its own type.
        return new ContainerNode
            (newContext, getAttributes());
    }

    /**
     * Replaces report children by their expanded rows.
     */
    public void flattenChildren(SqlConnection dc)
        throws HgException
    {
        for (int i = 0; i < this.children.size(); i++)
        {
            ContainerNode child
                = (ContainerNode) this.children.get(i);
            // Non-report children are flattened recursively in place; only reports are replaced.
            if (child instanceof ReportBase == false)
            {
                child.flattenChildren(dc);
                continue;
            }

            // The expanded report is expected to be a Box whose children are Box rows.
            Box f = (Box) child.expand(dc);
            // Removing and stepping i back, then inserting at i + 1, puts the rows where the
            // report was; skipping them avoids reprocessing. For [A, R, B] with R giving two rows:
            // remove leaves [A, B] and i = 0, insert gives [A, r1, r2, B], i becomes 2 and the
            // loop resumes at B.
            this.children.remove(i--);
            ArrayList runs = new ArrayList();
            for (int j = 0; j < f.children.size(); j++)
            {
                Box c = (Box) f.children.get(j);
                // When the report, read as a span, has direction 3 only the cells of each row are
                // kept; otherwise each row is kept and shifted by the expanded report's x and y.
                if (((SpanElement) child).direction == 3)
                    runs.addAll(c.children);
                else
                {
                    c.y += f.y;
                    c.x += f.x;
                    runs.add(c);
                }
            }
            // A report that yields no rows is simply removed.
            if (runs.size() > 0)
            {
                this.children.addAll(i + 1, runs);
                i += runs.size();
            }
        }

        // The group-lifting pass below runs only on Box nodes.
        if (this instanceof Box == false)
            return;

        // ==logic== groups nested in a group are moved out
        // and placed right after it

        for (int i = 0; i < this.children.size(); i++)
        {
            if (this.children.get(i) instanceof Group == false)
               continue;
            ArrayList nested = new ArrayList();
            ContainerNode master = (ContainerNode) this.children.get(i);
            for (int j = 0; j < master.children.size(); j++)
            {
                if (master.children.get(j) instanceof Group == false)
                   continue;
                Group group = (Group) master.children.remove(j--);
                nested.add(group);
            }
            // A group emptied by the lift is dropped so its nested groups take its place: G(N1,
            // N2) becomes N1, N2, while G(t, N1) becomes G(t), N1.
            if (nested.size() > 0 && master.children.size() == 0)
                this.children.remove(i--);
            this.children.addAll(i + 1, nested);
            // Skipping the lifted groups means a group nested two levels deep stays inside its
            // lifted parent.
            i += nested.size();
        }
    }

    public void appendChildren(SqlConnection dc,
                               ContainerNode result)
        throws HgException
    {
        for (int i = 0; i < this.children.size(); i++)
        {
            ContainerNode child = (ContainerNode)
                this.children.get(i);

            if (child instanceof SwitchElement)
            {
                // a switch is expanded once more before use
                child = child.expand(dc);
                // A null from either this expansion or the one below drops the child; from here on
                // the type checks see the switch's result, not the switch.
                if (child == null)
                    continue;
            }

            ContainerNode c = child.expand(dc);
            if (c == null)
                continue;

            // An expanded checkbox is added as is, before any later branch can claim it.
            if (child instanceof CheckboxElement)
            {
                result.children.add(c);
            }
            else if (child instanceof SpanElement
                     && c instanceof ReportBase == false
                     && ((this instanceof Box
                          || this instanceof Group)))
            {
                // ==note== the rows of an expanded span go
                // straight into the result

                Box span = (Box) child;
                // Rows with direction 3 pass their children through appendContent; other rows are
                // shifted by the span's x and y so they sit where the span was.
                for (int j = 0; j < c.children.size(); j++)
                {
                    Box box = (Box) c.children.get(j);
                    if (child instanceof SpanElement
                        && ((SpanElement) child).direction == 3)
                    {
                        appendContent(result, box);
                    }
                    else
                    {
                        box.y += span.y;
                        box.x += span.x;
                        result.children.add(box);
                    }
                }

                // The cast assumes the copy of a Box is itself a Box. Layout runs once per
                // span, after its rows are in.
                if (this instanceof Box)
                    ((Box) result).layout();
            }
            else if (context.caching
                && c instanceof TextAreaElement)
            {
                // Reached only when this node's own context, not the copy's, has caching on; for
                // an "xdoc" or "html" input the created component's children are spliced in unless
                // it is an ImageNode, which is added whole.
                TextAreaElement input = (TextAreaElement) c;
                boolean isDoc = input.type.equals("xdoc")
                    || input.type.equals("html");
                ContainerNode box = TextAreaElement.createComponent
                    (context, input, result instanceof Box);

                if (isDoc
                    && box instanceof ImageNode == false)
                    result.children.addAll(box.children);
                else
                    result.children.add(box);
            }
            else if (child instanceof ExportRequest)
            {
                ExportRequest req = (ExportRequest) child;
                // Target "content" or "text" splices the expanded children in, "gshape" replaces
                // the expansion with a rendered picture, and any other target adds it whole.
                if (isContentKey(req.tarType))
                    appendContent(result, (Box) c);
                else if (req.tarType.equals("gshape"))
                    result.children.add(renderAutoSize((Box) c));
                else
                    result.children.add(c);
            }
            else if (child instanceof TextBoxElement)
            {
                // Same three-way placement as an export request, keyed on targetType.
                TextBoxElement elem = (TextBoxElement) child;
                if (isContentKey(elem.targetType))
                    appendContent(result, (Box) c);
                else if (elem.targetType.equals("gshape"))
                	result.children.add(renderAutoSize((Box) c));
                else
                    result.children.add(c);
            }
            else if (child instanceof IfBox)
            {
                // No "gshape" case here: anything but a content key adds the expansion whole.
                String tarType =
                    ((IfBox) child).targetType;
                if (isContentKey(tarType))
                    appendContent(result, (Box) c);
                else
                    result.children.add(c);
            }
            else if (child instanceof Group)
            {
                // This branch never adds the expanded group directly; splitRuns decides whether it
                // goes in whole or in pieces.
                splitRuns(result.children, (Group) c);
            }
            else if (child instanceof LookupTable)
            {
                // Items are translated before placement; a tarType other than "rect" or "content"
                // leaves the table out of the copy.
                LookupTable table = (LookupTable) c;
                table.translateItems();
                if (table.tarType.equals("rect"))
                    result.children.add(table);
                else if (table.tarType.equals("content"))
                    appendContent(result, table);
            }
            else
                result.children.add(c);
        }
    }

    public static ShapePicture renderAutoSize ( Box box )
    {
    	// Lays the box out once in autosize mode, then sets "normal" whatever the mode was before;
    	// the box keeps the autosized layout, and its XML form becomes refName of a picture built
    	// from the same context and attributes.
    	ShapePicture image = new ShapePicture(box.context, box.getAttributes());
        box.sizeMode = "autosize";
        box.layout();
        box.sizeMode = "normal";
        image.refName = DocXml.toXmlDocument(box).asXML();
        return image;
    }

    /**
     * The comparison is case-sensitive, so "Content" is not a content key.
     */
    private static boolean isContentKey(String key)
    {
        // ==logic== "content" or "text"
        return key.equals("content")
            || key.equals("text");
    }

    private void appendContent(ContainerNode dest, Box src)
    {
        // Unwrapping applies only when this node is a Group with at least two children; otherwise
        // every source child is added as is.
        if (this instanceof Group == false || children.size() < 2)
        {
            dest.children.addAll(src.children);
            return;
        }

        // the first group of the source is unwrapped,
        // everything else is added as it is

        boolean addParent = true;
        // For a source [t, G1(a, b), G2] the destination gains t, a, b, G2.
        for (int j = 0; j < src.children.size(); j++)
        {
            ContainerNode item = (ContainerNode)
                src.children.get(j);
            if (addParent && item instanceof Group)
            {
                dest.children.addAll(item.children);
                addParent = false; continue;
            }
            dest.children.add(item);
        }
    }

    private static void splitRuns
        (ArrayList target, Group ownerGroup)
    {
        // Only direct children are checked; an owner without child groups is added unchanged.
        boolean hasInlines = false;
        for (int j = 0; j < ownerGroup.children.size(); j++)
        {
            if (ownerGroup.children.get(j) instanceof Group == false)
                continue;
            hasInlines = true; break;
        }

        if (hasInlines == false)
        {
            target.add(ownerGroup);
            return;
        }

        // ==logic== nested groups are added separately,
        // the other children between them are wrapped in
        // new groups with the owner's attributes

        HashMap ownerAttributes = ownerGroup.getAttributes();
        Group run = null;

        // For owner children [a, G1, b, c, G2] the target gains run(a), G1, run(b, c), G2; the
        // owner itself is not added.
        for (int j = 0; j < ownerGroup.children.size(); j++)
        {
            if (ownerGroup.children.get(j)
                instanceof Group == false)
            {
                if (run == null)
                    run = new Group
                        (ownerGroup.context, ownerAttributes);
                run.children.add(ownerGroup.children.get(j));
            }
            else
            {
                if (run != null)
                {
                    target.add(run); run = null;
                }
                target.add(ownerGroup.children.get(j));
            }
        }

        if (run != null)
            target.add(run);
    }

    /**
     * Evaluates the attributes of the result against the
     * data source and keeps the evaluated values.
     */
    protected void bindAttributes(SqlConnection dc,
        ContainerNode result)
        throws HgException
    {
    	// Works on a copy of the result's attributes so the loop can write each bound value back
    	// under its own key.
    	HashMap attributes = (HashMap) result.attributes.clone();
        Iterator keys = attributes .
            keySet() .
            iterator();

        while (keys.hasNext())
        {
            String key = (String) keys.next();
            String value = (String) attributes.get(key);

            // A "param" value is parsed into key and value pairs, each value is expanded on its
            // own, and the pairs are serialized back into one string.
            if (key.equals("param"))
            {
                HashMap source = new HashMap();
                HashMap target = new HashMap();

                ExportRequest.parseParams(source, value);
                Iterator it = source.keySet().iterator();

                while (it.hasNext())
                {
                    String paramKey = (String) it.next();
                    String paramValue = (String) source.get(paramKey);
                    target.put(paramKey, QueryConfig.expandTemplate
                        (dc, paramValue));
                }

                attributes.put(key, ParamItem.toQueryString(target));
                continue;
            }

            // Only the spellings "TEXT" and "text" are expanded with the multiline flag.
            boolean multiline = key.equals("TEXT")
                || key.equals("text");
            attributes.put(key, QueryConfig .expandTemplateWith
                (dc, value, multiline));
        }

        // putAttributes keeps only values that still look like expressions, so a value bound to
        // plain text such as "42" is removed from the copy; the full bound set survives in
        // resolvedAttributes.
        result.putAttributes(attributes);
        if (resolvedAttributes == null)
            resolvedAttributes = new HashMap();
        else
            resolvedAttributes.clear();
        // The template's name and unbound expressions go in first, and the bound values then
        // override them key by key.
        resolvedAttributes.putAll(getAttributes());
        resolvedAttributes.putAll(attributes);
    }

    protected void setAttribute(String attr, Object value)
    {
        // Routed through putAttributes, so a plain value removes attr instead of storing it.
        HashMap attrs = new HashMap();
        attrs.put(attr, value);
        this.putAttributes(attrs);
    }

    /**
     * Returns the name and the stored attributes.
     */
    public HashMap getAttributes()
    {
        // A fresh map on every call; an expression stored under "name" overrides the node name
        // here because the stored attributes are put second.
        HashMap result = new HashMap();
        result.put("name", this.name);
        result.putAll(this.attributes);

        return result;
    }

    /**
     * Stores only expression values (starting with "=" or
     * containing {%...%}); other keys are removed. The name
     * is taken from the map.
     */
    public void putAttributes(HashMap map)
    {
        Iterator it = map.keySet().iterator();
        while (it.hasNext())
       	{
            String key = (String) it.next();
            String value = MapUtil
                .getString(map, key, "");
            // For example "=a+b" and "x {%total%}" are kept while "10" is removed; the test does
            // not check that "{%" comes before "%}".
            boolean macro = value.startsWith("=")
                || (value.indexOf("{%") >= 0
                    && value.indexOf("%}") >= 0);
            if (macro)
                this.attributes.put(key, value);
            else
            	this.attributes.remove(key);
        }
        this.name = MapUtil
            .getString(map, "name", this.name);
    }

    /**
     * Returns the first node of this tree with the given
     * name, ignoring case.
     */
    public ContainerNode findByName(String name)
    {
        ContainerNode found = null;
        // Pre-order, depth first: this node is tested before its children, and the first match in
        // child order wins; null when nothing matches.
        if (this.name.equalsIgnoreCase(name))
            found = this;
        else for (int i = 0; i < this.children.size(); i++)
        {
            found = ((ContainerNode) this .
                children .get(i)) .
                findByName(name);
            if (found != null)
                break;
        }

        return found;
    }

    public Object resolve(SqlConnection dc, String key)
    {
        // The base version ignores both arguments and returns the node name.
        return this.toString();
    }

    public Object getAttribute(String key)
    {
        // Exact-case lookup in a freshly built map; getAttributeOr instead passes the key through
        // MapUtil.findKeyIgnoreCase and returns def only when the value is null.
        return getAttributes().get(key);
    }

    protected Object getAttributeOr
        (String key, Object def)
    {
        HashMap map = getAttributes();
        key = MapUtil.findKeyIgnoreCase(map, key);
        Object value = map.get(key);
        return value != null? value: def;
    }

    public String toString()
    {
        return this.name;
    }

    /**
     * Deep copy of a node tree; each node's class needs a
     * constructor taking the class of the target and a HashMap.
     */
    public static ContainerNode deepCopy(DocData target,
        ContainerNode source) throws HgException
    {
        try
        {
            // getConstructor needs a public constructor whose parameter types are exactly
            // target.getClass() and HashMap, so one declared with a supertype of the target's
            // class is not found; any reflection failure or constructor exception is wrapped in
            // HgException.
            ContainerNode result
                = (ContainerNode) source.getClass() .
                    getConstructor(new Class[]
                    {
                        target.getClass(),
                        HashMap.class
                    })
                    .newInstance(new Object[]
                    {
                        target,
                        source.getAttributes()
                    });
            // Children are copied recursively onto the same target context; names travel with
            // getAttributes, so copies keep the source names.
            for (int i = 0; i < source.children.size(); i++)
                result.children.add(deepCopy
                    (target, (ContainerNode) source.children.get(i)));
            return result;
        }
        catch (Exception ee)
        {
            throw new HgException(ee);
        }
    }

	protected Object getResolved(String name) {
		try {
			// Once resolvedAttributes exists its answer is returned even when null; getAttribute
			// is reached only when the lookup throws, as it does before the first bind while the
			// map is still null.
			return resolvedAttributes.get(MapUtil.findKeyIgnoreCase(resolvedAttributes, name));
		} catch (Exception ignore) {
		}
		return getAttribute(name);
	}
	
	public static void drawDebugText(Graphics2D g, String text) {
		if (text == null) {
			return;
		}
		// Leaves the color and font of g changed; the text starts 2 pixels from the left with its
		// baseline at TextRun2.ascent plus 2.
		g.setColor(Color.RED);
		g.setFont(ElementFactory.getDefaultFont());
		g.drawString(text, 2, TextRun2.ascent + 2);				
	}
}
