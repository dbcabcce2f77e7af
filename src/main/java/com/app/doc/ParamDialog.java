/*
 * Modal editor for one ParamItem: both entry points fill the form from item and show the dialog,
 * which blocks until it closes. confirm copies the fields back into item. showDialog starts from a
 * fresh item and shows the 继续添加 box; loadFields edits the caller's item and hides that box. After
 * the dialog closes, reopen tells an adding caller to open it again.
 */
package com.app.doc;

import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;
import com.sollatec.swing.SearchField;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

/**
 * Modal dialog for a document parameter: name, caption, default value, input type and options
 * (a "value,label" per line, or sql:query). showDialog makes a new item (with 继续添加 checked the
 * caller asks again); loadFields edits item in place.
 */
public class ParamDialog extends BaseMailDialog {
    /** the input types that the run dialogs know */
    private static final String[] TYPES = {"text", "textarea", "combo", "list", "select", "radio",
        "check", "password", "file", "image", "color", "font", "shape"};
    public ParamItem item;
    public boolean reopen;

    public ParamDialog(DocBuilder owner) {
        super(owner);
        fields.add(new FormField("key", "名称", new SearchField()));
        fields.add(new FormField("caption", "标题", new SearchField()));
        fields.add(new FormField("title", "缺省值", new SearchField()));
        EditableComboBox types = new EditableComboBox();
        for (int i = 0; i < TYPES.length; i++)
            types.addItem(new ComboItem(TYPES[i], TYPES[i]));
        fields.add(new FormField("type", "输入类型", types));
        fields.add(new FormField("options", "选项", new JTextArea(4, 20)));
        fields.add(new FormField("reopen", " ", new JCheckBox("继续添加")));
        getContentPane().add(createContentPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(320, 280);
        centerOnScreen();
        setModal(true);
    }

    public void showDialog() {
        // width holds the mode here: 0 means adding, and show checks it to show the checkbox and
        // to set reopen.
        width = 0;
        setTitle("添加参数");
        item = new ParamItem();
        show(item);
    }

    public void loadFields() {
        // 1 means editing, so the 继续添加 box stays hidden and reopen ends up false.
        width = 1;
        setTitle("编辑参数");
        // item must already be set by the caller.
        show(item);
    }

    private void show(ParamItem p) {
        setValue("key", p.key);
        setValue("caption", p.caption);
        setValue("title", p.title);
        setValue("type", p.type);
        setValue("options", p.options);
        findField("reopen").component.setVisible(width == 0);
        setVisible(true);
        // Read after the modal setVisible returns. It is true only for a confirmed add with the
        // box checked.
        reopen = confirmed && width == 0 && ((JCheckBox) findField("reopen").component).isSelected();
    }

    public void confirm() {
        // With an empty key nothing is copied and super.confirm is not called.
        if (isFieldEmpty("key")) return;
        item.key = getText2("key");
        item.caption = getText2("caption");
        item.title = getText2("title");
        item.type = getText2("type");
        item.options = getText2("options");
        super.confirm();
    }
}
