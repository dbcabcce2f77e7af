/*
 * Runs a modal dialog for choosing an aggregate function and the field it applies to, and turns
 * the choice into a template tag. loadFromText drops the first four and last three characters of
 * an existing tag. It keeps the first comma-separated part, wrapped as s(...), as the source
 * expression, and it prefills the field from the second part. toTemplateTag then writes
 * {%stat(source, field)%} from the current form values.
 */
package com.app.doc;

import com.hg.sql.ArgSplitter;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;
import com.sollatec.swing.SearchField;

import java.awt.BorderLayout;

public class AggregateTypeDialog extends BaseMailDialog
{
	private String sourceExpression = "";

	public AggregateTypeDialog(DocBuilder parent)
	{
		super(parent);

		// Builds the form before modality and the title are set, so the fields exist when the
		// dialog first shows.
		beforeShow();

		setModal(true);
		setTitle("合计类型");
	}

	public void beforeShow()
	{
		//合计类型

		EditableComboBox stat = new EditableComboBox();
		
			stat.addItem(new ComboItem("count", "计数"));
			stat.addItem(new ComboItem("sum", "求和"));
			stat.addItem(new ComboItem("avg", "平均值"));
			stat.addItem(new ComboItem("max", "最大值"));
			stat.addItem(new ComboItem("min", "最小值"));

		// Being editable lets a function name outside the five listed items be typed in.
		stat.setEditable(true);

		fields.add(new FormField("stat", "合计类型", stat));

      	//合计项
		SearchField field = new SearchField();
		field.setEditable(false);
		fields.add(new FormField("field", "合计项", field));

		getContentPane().add(createContentPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(300, 120);
		centerOnScreen();
	}

	public void loadFromText(String text)
	{
		// Needs text of at least seven characters, and at least one comma in the remaining data,
		// or the split index below throws.
		String data = text.substring(4, text.length() - 3);

		sourceExpression = new StringBuffer("s(").append(data.split(",")[0]).append(")").toString();

		// A second part starting with "." leaves the field value as it was.
		if(!data.split(",")[1].startsWith("."))
		{
			setValue("field", ArgSplitter.unquote(data.split(",")[1]));
		}

		// The dialog is modal, so this call returns only after the user closes it.
		setVisible(true);
	}

	public String toTemplateTag()
	{
		return new StringBuffer()
			.append("{%").append(getText2("stat")).append("(").append(sourceExpression).append(", ").append(getText2("field")).append(")%}").toString();
	}
}
