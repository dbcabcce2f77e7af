/*
 * Modal dialog that mails the current document as an attachment. The constructor builds the form
 * fields once. prepareAndShow must then be called to bind the current document and fill the fields
 * from saved settings and the document's resolver before showing. confirm writes the document in
 * the chosen format to a temporary file, sends it and remembers the recipient and format on
 * success. It deletes the file afterwards whether or not sending worked.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;
import com.sollatec.swing.InputField;
import com.hg.util.HgException;
import com.hg.util.MailUtil;
import com.hg.util.Reflect;
import com.hg.util.TempFile;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JButton;

public class SendMailDialog extends BaseMailDialog {
   private DocBuilder editor;
   private DocData document;

   public SendMailDialog(DocBuilder editor) {
      super(editor);
      this.editor = editor;
      setTitle("发送邮件");
      beforeShow();
      setModal(true);
   }

   /**
    * Registers four fields in display order: recipient and subject as editable combos, content
    * with weight 100, and a format combo listing five export formats.
    */
   public void beforeShow() {
      EditableComboBox combobox = new EditableComboBox();
      combobox.setEditable(true);
      combobox.addItem("");
      combobox.addItem("feedback@mail.example");
      fields.add(new FormField("to", "收件人", combobox));

      combobox = new EditableComboBox();
      combobox.setEditable(true);
      combobox.addItem("");
      combobox.addItem("改进建议");
      combobox.addItem("咨询求助");
      combobox.addItem("错误报告");
      fields.add(new FormField("subject", "主题", combobox));
      findField("to").component.requestFocus();

      InputField comp = new InputField();
      FormField f = new FormField("content", "内容", comp);
      f.weight = 100;
      fields.add(f);

      combobox = new EditableComboBox();
      combobox.addItem("xdoc");
      combobox.addItem("pdf");
      combobox.addItem("epub");
      combobox.addItem("docx");
      combobox.addItem("png");
      fields.add(new FormField("format", "附件格式", combobox));

      getContentPane().add(createContentPanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

      setSize(400, 260);
      centerOnScreen();
   }

   public void prepareAndShow() {
      document = editor.getCurrentDocument();
      setValue("to", AppSettings.getString("mailto"));
      setValue("subject", document.getResolver().getSubject());
      setValue("content", document.getResolver().getBody());
      // The format defaults to pdf when no setting is saved.
      setValue("format", AppSettings.getString("mailformat", "pdf"));
      setVisible(true);
   }

   protected ArrayList createButtons() {
      ArrayList buttons = super.createButtons();
      ((JButton) buttons.get(0)).setText("发送");
      return buttons;
   }

   public void confirm() {
      if(isFieldEmpty("to")) {
         return;
      }

      try {
         // HgExceptions thrown here, before the file is created, are reported by the outer catch.
         Reflect.loadClass("mail");
         String format = getText2("format");
         String file = TempFile.newTempPath(format);
         try {
            FileOutputStream out = new FileOutputStream(file);
            try {
               // The stream is closed before sending so the attachment is complete on disk.
               DocumentIO.writeAsFormat(document, out, format);
            } finally {
               out.close();
            }
            MailUtil.sendMail("noreply@mail.example",
                  getText2("to"), getText2("subject"), getText2("content"), new String[] {file});
            // Settings are saved only after a successful send, so a failed attempt keeps the
            // previous recipient and format.
            super.confirm();
            ErrorHandler.showMessageAt(this, "邮件发送成功！");
            AppSettings.setString("mailto", getText2("to"));
            AppSettings.setString("mailformat", format);
         } catch (Exception exc) {
            ErrorHandler.showErrorIn(this, new HgException("邮件发送错误", exc));
         } finally {
            new File(file).delete();
         }
      } catch (HgException exc) {
         ErrorHandler.showErrorIn(this, exc);
      }
   }
}
