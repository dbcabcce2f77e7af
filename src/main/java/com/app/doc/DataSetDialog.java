/*
 * Modal dialog that creates or edits a RowSetItem data set from three fields: a name, a database
 * connection name and an SQL query. A caller opens it with showNew for a new item, or assigns
 * dataSet and calls showEdit; confirm then writes the fields back into dataSet. The query field's
 * toolbar button goes through QueryAction to openQueryWindow, which opens a QueryDialog on the
 * chosen connection and copies the SQL it returns into the query field. The inherited width value
 * holds the mode, 0 for new and 1 for edit, and confirm branches on it.
 */
package com.app.doc;

import com.hg.jdbc.HgConnection;
import com.sollatec.swing.DbSession;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.QueryDialog;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.text.JTextComponent;

public class DataSetDialog extends BaseMailDialog
{
    private DocBuilder owner;
    /**
     * Kept between calls so the same QueryDialog is reused while the connection stays the same; it
     * is replaced when the connection changes.
     */
    private QueryDialog queryWindow = null;
    /**
     * Result of confirm: a new item in create mode, or the caller-supplied item updated in place
     * in edit mode; showEdit reads it, so it must be set before showEdit is called.
     */
    public RowSetItem dataSet;
    private DocData document;

    public DataSetDialog(DocBuilder parent)
    {
        super(parent);
        owner = parent;
        initComponents();
        setModal(true);
    }

    public void openQueryWindow() throws HgException
    {
        String conn = getText2("conn");

        if (conn.length() > 0) {
            Connection cnx = owner.getConnection(conn);
            // A new session and window are built only when none exists yet or the chosen
            // connection differs from the one the current window uses, so the window's state
            // survives reopening on the same connection.
            if (queryWindow == null ||
                !cnx.equals(queryWindow.session.getConnection())) {
                DbSession session = new QueryRunner(cnx);
                queryWindow = new QueryDialog(session);
            }
        }
        else {
            try {
                // The existing window is reused only if it already runs on an HgConnection; a
                // window left over from a named connection is replaced.
                if (queryWindow == null ||
                    !(queryWindow.session.getConnection() instanceof HgConnection)) {
                    // 未指定数据库时使用HgConnection
                    DbSession session = new QueryRunner(new HgConnection(
                        QueryConfig.newSessionFor(null)));
                    queryWindow = new QueryDialog(session);
                }
            }
            catch (SQLException e) {
                throw new HgException(e);
            }
        }

        queryWindow.setVisible(true);
        // confirmed is read after setVisible returns, and only when it is true does the query text
        // overwrite the sql field.
        if (queryWindow.confirmed) {
            setValue("sql", queryWindow.getSql());
        }
    }

    public void initComponents()
    {
        fields.add(new FormField("name", "名称", new SearchField()));
        fields.add(new FormField("conn", "数据库", new EditableComboBox()));
        ((EditableComboBox)findField("conn").component).setEditable(true);

        QueryAction queryAction = new QueryAction(this, owner);
        FormField p = new FormField("sql", "查询", queryAction);
        p.weight = 100;
        fields.add(p);

        // Each editable part, the name field, the combo's editor component and the query text
        // area, gets the owner's auto-close key listener.
        AutoCloseKeyListener.attach(owner, (JTextComponent)findField("name").component);
        AutoCloseKeyListener.attach(owner,
            (JTextComponent)((EditableComboBox)findField("conn").component).
            getEditor().getEditorComponent());

        AutoCloseKeyListener.attach(owner, queryAction.getInput().textArea);

        getContentPane().add(createContentPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        setSize(350, 200);
        centerOnScreen();
    }

    public void showNew(DocData doc)
    {
        document = doc;
        // Marks create mode for confirm.
        width = 0;
        ((SearchField)findField("name").component).setEditable(true);
        setTitle("创建数据集");
        registerConnection();

        setVisible(true);
    }

    private void registerConnection()
    {
        owner.fillSourceCombo((EditableComboBox)findField("conn").component);
    }

    public void showEdit()
    {
        // Edit mode: confirm updates dataSet in place instead of building a new item.
        width = 1;
        setTitle("编辑数据集");
        registerConnection();

        setValue("name", dataSet.name);
        setValue("conn", dataSet.getDbConn());
        setValue("sql", dataSet.getSql());
        setVisible(true);
    }

    public void confirm()
    {
        // An empty name, or passThroughText throwing below, ends confirm without calling
        // super.confirm, so nothing is written to dataSet.
        if (isFieldEmpty("name")) {
            return;
        }
        try {
            setValue("name", FileDialogs.passThroughText(owner, getText2("name")));
        }
        catch (Exception e) {
            // ignore
            return;
        }

        // Create mode builds the item against the document passed to showNew.
        if (width == 0) {
            dataSet = new RowSetItem(document, getText2("name"), getText2("conn"),
                getText2("sql"));
        }
        else {
            dataSet.name = getText2("name");
            dataSet.setDbConn(getText2("conn"));
            dataSet.setSql(getText2("sql"));
        }
        super.confirm();
    }

    /**
     * Toolbar input whose activation opens the query window for the enclosing dialog; an
     * HgException from it is shown to the user instead of propagating.
     */
    static class QueryAction extends InputToolBar
    {
        final DataSetDialog dialog;

        public QueryAction(DataSetDialog dialog, DocBuilder owner)
        {
            this.dialog = dialog;
            setIcon(Resource.getIcon("qrybld"));
            getInput().addKeyListener(AutoCloseKeyListener.forEditor(owner));
        }

        protected void onActivate()
        {
            try {
                dialog.openQueryWindow();
            }
            catch (HgException e) {
                ErrorHandler.showError(e);
            }
        }
    }
}
