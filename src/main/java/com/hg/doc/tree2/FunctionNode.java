/*
 * Node for one data field; its children are template expressions that apply eight aggregate
 * functions to that field.
 */
package com.hg.doc.tree2;

import com.app.doc.FileDialogs;
import com.app.doc.DocBuilder;
import com.hg.sql.ArgSplitter;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 字段所支持的操作
 */
public class FunctionNode extends TreeNode2 {
	public String expression;
	private String fieldName;
	
	public FunctionNode(DocBuilder owner, String desc, String fieldName, String expression) {
		super(owner, desc);
		// An empty description falls back to the default text label.
		if (desc.length() == 0){
			label = "文本";
		}
		this.fieldName = fieldName;
		this.expression = expression;
	}
	
	public ArrayList listChildren() throws HgException{
		// The style prefix and the field form the argument list; a field starting with ./ is
		// wrapped as xv around the quoted path.
		String expr = FileDialogs.buildStyleExpr(owner, fieldName, false, false) + ",";
		if (expression.startsWith("./")) expr += "xv(" + ArgSplitter.quote(expression) + ")"; 
		else expr += expression;
		
		String[][] op = {
			{"sum", "求和"},
			{"count", "计数"},
			{"dcount", "非重复计数"},
			{"avg", "平均"},
			{"max", "最大"},
			{"min", "最小"},
			{"link", "合并字符串"},
			{"dlink", "合并非重复字符串"}
		};
		ArrayList v = new ArrayList();
		for(int i = 0; i < op.length; i = i+1) {
			// For link on field amt, the text is {%link(<prefix>,amt,',')%}; only the two link
			// variants get the trailing comma separator argument.
			TextRun2 entry = new TextRun2(op[i][1], "{%" + op[i][0] + "(" + expr +
				(op[i][0].indexOf("link") >= 0 ? ",','" : "") +
				")%}"
			);
			v.add(new LazyNode(entry));
		}
		
		return v;
	}
	
	public String getFormula() {
    	return FileDialogs.buildVarExpr(owner, fieldName, expression, true);
    }
}
