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

public class DataSetDialog extends FormDialog
{
    private DocBuilder owner;
    private QueryDialog queryWindow = null;
    public RowSetItem dataSet;
    private DocData document;

    public DataSetDialog(DocBuilder parent)
    {
        super(parent);
        owner = parent;
        initComponents();
        setModal(true);
    }

    /**
     * Reuses the query window while its session's connection is unchanged and rebuilds it
     * otherwise. A blank connection name selects an HgConnection built from the default query
     * config.
     */
    public void openQueryWindow() throws HgException
    {
        String conn = getValue("conn");

        if (conn.length() > 0) {
            Connection cnx = owner.getConnection(conn);
            // An unknown connection name may leave cnx null, in which case this check throws
            // NullPointerException.
            if (queryWindow == null ||
                !cnx.equals(queryWindow.session.getConnection())) {
                DbSession session = new QueryRunner(cnx);
                queryWindow = new QueryDialog(session);
            }
        }
        else {
            try {
                if (queryWindow == null ||
                    !(queryWindow.session.getConnection() instanceof HgConnection)) {
                    // 未指定数据库时使用HgConnection
                    DbSession session = new QueryRunner(new HgConnection(
                        QueryConfig.getConfig(null)));
                    queryWindow = new QueryDialog(session);
                }
            }
            catch (SQLException e) {
                throw new HgException(e);
            }
        }

        queryWindow.setVisible(true);
        // The SQL field is updated only when the query window was accepted; cancelling keeps the
        // earlier text.
        if (queryWindow.accepted) {
            setValue("sql", queryWindow.getSqlText());
        }
    }

    public void initComponents()
    {
        fields.add(new FormField("name", "名称", new SearchField()));
        fields.add(new FormField("conn", "数据库", new EditableComboBox()));
        ((EditableComboBox)field("conn").component).setEditable(true);

        QueryAction queryAction = new QueryAction(this, owner);
        FormField p = new FormField("sql", "查询", queryAction);
        p.height = 100;
        fields.add(p);

        TextInputSupport.install(owner, (JTextComponent)field("name").component);
        TextInputSupport.install(owner,
            (JTextComponent)((EditableComboBox)field("conn").component).
            getEditor().getEditorComponent());

        TextInputSupport.install(owner, queryAction.getInput().changeListener);

        getContentPane().add(createFormPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        setSize(350, 200);
        layoutFields();
    }

    /**
     * Mode 0 means create: save builds a new RowSetItem for the given document. Mode 1, set by
     * showEdit, updates the existing dataSet in place.
     */
    public void showNew(DocData doc)
    {
        document = doc;
        mode = 0;
        ((SearchField)field("name").component).setEditable(true);
        setTitle("创建数据集");
        registerConnection();

        setVisible(true);
    }

    private void registerConnection()
    {
        owner.fillSourceCombo((EditableComboBox)field("conn").component);
    }

    /**
     * Requires dataSet to be set first, because its fields fill the form.
     */
    public void showEdit()
    {
        mode = 1;
        setTitle("编辑数据集");
        registerConnection();

        setValue("name", dataSet.name);
        setValue("conn", dataSet.getConnectionName());
        setValue("sql", dataSet.getSql());
        setVisible(true);
    }

    /**
     * A blank name, or a name that fails path resolution, aborts saving silently and leaves the
     * dialog open. The resolved path replaces the name before it is used.
     */
    public void save()
    {
        if (isBlank("name")) {
            return;
        }
        try {
            setValue("name", FileDialogs.passThroughText(owner, getValue("name")));
        }
        catch (Exception e) {
            // ignore
            return;
        }

        if (mode == 0) {
            dataSet = new RowSetItem(document, getValue("name"), getValue("conn"),
                getValue("sql"));
        }
        else {
            dataSet.name = getValue("name");
            dataSet.setConnectionName(getValue("conn"));
            dataSet.setSql(getValue("sql"));
        }
        super.save();
    }

    static class QueryAction extends InputToolBar
    {
        final DataSetDialog dialog;

        public QueryAction(DataSetDialog dialog, DocBuilder owner)
        {
            this.dialog = dialog;
            setIcon(Resource.getIcon("qrybld"));
            // The shared key listener is added to the SQL input as well as the name and connection
            // fields set up in initComponents.
            getInput().addKeyListener(TextInputSupport.createKeyListener(owner));
        }

        protected void onActivate()
        {
            try {
                dialog.openQueryWindow();
            }
            catch (HgException e) {
                ErrorHandler.show(null, e);
            }
        }
    }
}
