/*
 * Builds a parameter form for a server document and runs it, either writing the result to a local
 * file or showing the request URL. The constructor asks the server for the document's parameter
 * list and turns each entry into a form field whose widget depends on INPUT_TYPE. It then appends
 * two fields whose names start with "$$" for the output path and format. requestDocument and
 * confirm both gather every non-"$$" field into a parameter map plus "_format". requestDocument
 * only displays the URL from getRunUrl, while confirm streams the openRun output to a file and can
 * open it. Picking a save path with an extension updates the format field.
 */
package com.hg.doc.dialog;

import com.app.doc.FileDialogs;
import com.app.doc.DocManager;
import com.app.doc.XdocClient;
import com.sollatec.swing.ActionBase;
import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.ChoicePanel;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.InputField;
import com.sollatec.swing.OpenFileChooser;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.sollatec.swing.TextDialog;
import com.hg.jpdprint.CalendarDelegate;
import com.hg.jpdprint.JpdFrame;
import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.MapUtil;
import com.hg.util.StreamUtils;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// 运行报表
public class RunDocDialog extends BaseDialog {
    private XdocClient server;
    private String docName;
    public boolean modified = false;
    /**
     * Created in createButtonPanel and read by confirm, so the button panel must be built before
     * confirm runs.
     */
    private JCheckBox openCheck;

    public RunDocDialog(DocManager app, String docName) throws Exception {
        super();
        server = app.connection;
        this.docName = docName;

        // Each element is a HashMap read for INPUT_TYPE, OPTION, NAME, CAPTION and VALUE; an
        // exception here aborts the constructor.
        List paramsList = server.listParams(docName);
        // by starts at 4 and gains one per textarea parameter; it only feeds the height estimate
        // below.
        int by = 4;
        EditableComboBox relat = new EditableComboBox();
        // The jpd item comes first, ahead of the file types from FileDialogs; confirm handles
        // "jpd" output specially.
        relat.addItem(new ComboItem("jpd", "JPD文档"));
        List supportedTypes = FileDialogs.supportedFileTypes();
        for (int i = 0; i < supportedTypes.size(); i++) {
            relat.addItem(supportedTypes.get(i));
        }

        for (int i = 0; i < paramsList.size(); i++) {
            HashMap map = (HashMap) paramsList.get(i);
            // A missing INPUT_TYPE defaults to "text", which falls through to a plain SearchField.
            String inputType = MapUtil.getString(map, "INPUT_TYPE", "text");
            JComponent input;
            if (inputType.equals("textarea")) {
                input = new InputField();
                by += 1;
            } else if (inputType.equals("list") || inputType.equals("radio")
                    || inputType.equals("combo") || inputType.equals("select")
                    || inputType.equals("check")) {
                // Choice style is 1 for list, combo and select, 2 for radio and 3 for check; the
                // OPTION string is passed to ChoicePanel as is.
                int c_style = 1;
                if (inputType.equals("check")) {
                    c_style = 3;
                } else if (inputType.equals("radio")) {
                    c_style = 2;
                }
                input = new ChoicePanel(c_style, MapUtil.getString(map, "OPTION", ""));
            } else if (inputType.equals("password")) {
                input = new JPasswordField();
            } else if (inputType.equals("hidden")) {
                // Hidden parameters still get a field, so their VALUE is sent with the others
                // without being shown.
                input = new SearchField();
                input.setVisible(false);
            } else if (inputType.equals("file")) {
                input = new OpenFileChooser(JFileChooser.FILES_ONLY);
            } else if (inputType.equals("date")) {
                input = new CalendarDelegate();
            } else {
                input = new SearchField();
            }
            FormField ff = new FormField(MapUtil.getString(map, "NAME", ""), MapUtil.getString(map,
                    "CAPTION", ""), input);
            ff.setValue2(MapUtil.getString(map, "VALUE", ""));
            // 设置组件的高度
            input.setPreferredSize(new Dimension(0, input.getPreferredSize().height));
            if (inputType.equals("textarea")) {
                // Weight 100 lets a textarea take the extra vertical space; other fields keep
                // their default weight.
                ff.weight = 100;
            }
            fields.add(ff);

        }

        OpenFileChooser saveChooser = new OpenFileChooser(JFileChooser.FILES_ONLY);
        // Each change of the chosen path runs onFilePathChanged to keep the format in step.
        saveChooser.changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onFilePathChanged();
            }
        };
        // The "$$" prefix marks fields used only by the dialog, which the parameter loops leave
        // out of what is sent.
        fields.add(new FormField("$$filePath", "保存到", saveChooser));
        fields.add(new FormField("$$format", "格式", relat));
        // Example: 3 parameters with one textarea and a 20px row gives (3+5)*20+60 = 220; larger
        // results are capped at 600 and the form scrolls in the JScrollPane.
        int height = (paramsList.size() + by) * new SearchField().getPreferredSize().height + 60;
        if (height > 600) {
            height = 600;
        }
        this.setSize(400, height);
        this.setTitle("运行:" + docName);

        this.getContentPane().add(new JScrollPane(createContentPanel()), BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        centerOnScreen();
        setModal(true);
    }

    protected void onFilePathChanged() {
        String fileName = getText2("$$filePath");
        // indexOf > 0 skips names with no dot or only a leading dot; the lowercased text after the
        // last dot becomes the format, so "out.PDF" selects "pdf".
        if (fileName.indexOf('.') > 0) {
            int index = fileName.lastIndexOf(".");
            setValue("$$format", fileName.substring(index + 1).toLowerCase());
        }
    }

    /**
     * Replaces the base button panel, adding the open checkbox, a URL button, a run button and the
     * cancel button.
     */
    protected JPanel createButtonPanel() {
        openCheck = new JCheckBox("直接打开", true);
        JPanel ret = new JPanel();
        ret.add(openCheck);

        // 添加URL请求按钮
        JButton btn_url = new JButton("URL");
        // The URL button only shows the link and leaves the dialog open.
        btn_url.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                requestDocument();
            }
        });
        ret.add(btn_url);

        JButton btn_run = new JButton("运行", Resource.getIcon("run"));
        btn_run.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                RunDocDialog.this.confirm();
            }
        });
        ret.add(btn_run);

        ret.add(createCancelButton());
        return ret;
    }

    protected void requestDocument() {
        try {
            HashMap params = new HashMap();
            for (int i = 0; i < fields.size(); i++) {
                FormField ff = (FormField) fields.get(i);
                if (!ff.name.startsWith("$$")) {
                    params.put(ff.name, getText2(ff.name));
                }
            }

            String fileName = getText2("$$filePath");
            String format = getText2("$$format");
            if (fileName.length() == 0) {
                fileName = SysMgr.getTmpPath() + "tmp." + format;
            }

            // "_format" is put after the field loop, so it overrides a parameter of the same name.
            params.put("_format", format);
            String url = server.getRunUrl(docName, params);
            TextDialog.showMessage2(url);
        } catch (Exception e) {
            ErrorHandler.showErrorIn(this, e);
        }
    }

    public void confirm() {
        try {
            HashMap params = new HashMap();
            for (int i = 0; i < fields.size(); i++) {
                FormField ff = (FormField) fields.get(i);
                if (!ff.name.startsWith("$$")) {
                    params.put(ff.name, getText2(ff.name));
                }
            }

            String fileName = getText2("$$filePath");
            boolean directOpen = openCheck.isSelected();
            String format = getText2("$$format");
            // With no save path, output goes to tmp.<format> under the system temp path, for
            // example tmp.pdf.
            if (fileName.length() == 0) {
                fileName = SysMgr.getTmpPath() + "tmp." + format;
            }
            OutputStream fos = new FileUtils(fileName).openOutputStream();

            params.put("_format", format);
            InputStream doc = server.openRun(docName, params);
            StreamUtils.copy(doc, fos, true);

            if (directOpen) {
                // jpd output opens in a maximized JpdFrame viewer; every other format is handed to
                // the browser through FileUtil.
                if (format.equals("jpd")) {
                    JpdFrame jpd = new JpdFrame();
                    jpd.setVisible(true);
                    jpd.setBounds(0, 0, 800, 600);
                    jpd.setExtendedState(Frame.MAXIMIZED_BOTH);
                    jpd.viewer.open(fileName);
                } else {
                    FileUtil.openInBrowser(fileName);
                }
            }
            // super.confirm is reached only after the file is written and opened; any exception
            // keeps the dialog open and shows the error.
            super.confirm();
        } catch (Exception e) {
            ErrorHandler.showErrorIn(this, e);
        }
    }
}
