/*
 * Swing transfer handler for the library panel's list. Copying or dragging packs the selected
 * items' XML, and a MOVE export then removes those items from the library. Imports turn incoming
 * data into boxes inserted at the selection. importData tries flavors in passes of falling
 * priority: first the application's XML and tree flavors and file lists, then URLs, then HTML or
 * RTF, then plain strings and images. The first pass that sets success skips the rest, and a
 * successful import refreshes the list and saves the library.
 */
package com.app.doc;

import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ListTransferable;
import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.SystemProperties;

/** Handles drag and drop and clipboard transfer of library items. */
public class ImageElementFactory extends TransferHandler {
   /**
    * Items packed by the last createTransferable, kept so exportDone can remove them after a move.
    * Cleared after every export.
    */
   private List transferredItems = null;

   /**
    * Assumes the handler's component sits three containers deep inside the LibraryPanel. The cast
    * fails if that nesting changes.
    */
   private LibraryPanel getEditor(JComponent c) {
      return (LibraryPanel) c.getParent().getParent().getParent();
   }

   protected Transferable createTransferable(JComponent comp) {
      LibraryPanel editor = getEditor(comp);
      // With nothing selected, no transferable is built and null is returned.
      int[] indices = editor.selectedIndices(false);

      if(indices.length > 0) {
         String[] dataflavor = new String[indices.length];
         StringBuffer sb = new StringBuffer();
         transferredItems = new ArrayList();

         for (int i = 0; i < indices.length; i++) {
            transferredItems.add(editor.items.get(indices[i]));

            // Items are offered two ways: as an array of per-item XML strings, and as one
            // concatenated string for plain-text targets.
            dataflavor[i] = (String) editor.elementXml(indices[i]);
            sb.append(dataflavor[i]);
         }
         return new ListTransferable(
               new Object[] {dataflavor, sb.toString()},
               new DataFlavor[] {DataFlavors.mRectXmlFlavor, DataFlavor.stringFlavor});
      }
      return null;
   }

   public int getSourceActions(JComponent c) {
      return COPY_OR_MOVE;
   }

   public boolean canImport(JComponent comp, DataFlavor[] flavors) {
      // Accepts if any offered flavor is an application flavor, a file list or a string. URL,
      // HTML, RTF or image flavors alone are not accepted here.
      for (int i = 0; i < flavors.length; i++) {
         if(flavors[i] == DataFlavors.mRectXmlFlavor ||
         flavors[i] == DataFlavors.sRectXmlFlavor ||
         flavors[i] == DataFlavors.docTreeFlavor ||
         flavors[i] == DataFlavors.docTreeParamFlavor ||
         flavors[i] == DataFlavors.xdataFlavor ||
         flavors[i] == DataFlavors.slideFlavor ||
         flavors[i] == DataFlavors.sRectXmlTxtFlavor ||
         flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor) ||
         flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
            return true;
         }
      }

      return false;
   }

   protected void exportDone(JComponent c, Transferable data, int action) {
      // Only a move removes items; a copy leaves the library untouched. Removal is by object from
      // the remembered list, followed by a save and a redraw.
      if(action == TransferHandler.MOVE) {
         LibraryPanel editor = getEditor(c);

         if(transferredItems != null) {
            for (int i = 0; i < transferredItems.size(); i++) {
               editor.items.remove(transferredItems.get(i));
            }
            editor.saveLibrary();
            editor.refreshList();
         }
      }

      transferredItems = null;
   }

   /** Remember last selection. */
   private static int lastImportChoice = 0;

   /**
    * Returns the chosen option index 0 to 5, or -1 on cancel. A choice becomes the preselected
    * default next time, while a cancel keeps the old default. Callers read 0 as merge, 1 open, 2
    * content, 3 linked subdocument, 4 embedded subdocument and 5 template.
    */
   public static int showPasteDialog(LibraryPanel comp, String url) {
      int ret = ErrorHandler.chooseRadio(comp, "粘贴:" + url, new String[] {
            "导入", "打开", "内容","链接子文档", "内置子文档", "模板"}, lastImportChoice);
      if(ret != -1) {
         lastImportChoice = ret;
      }
      return ret;
   }

   public boolean importData(JComponent c, Transferable t) {
      boolean success = false;
      LibraryPanel editor = getEditor(c);
      DataFlavor[] flavors = t.getTransferDataFlavors();

      // Inserts go at the selected index, or at the top when nothing is selected. Multi-item
      // flavors put item j at index+j to keep their order.
      int index = editor.selectedIndex(false);
      if(index < 0) {
         index = 0;
      }

      for (int i = 0; i < flavors.length; i++) {
         // mRect and slide data are arrays of XML strings. A parse failure on any of them returns
         // false, while items inserted before it remain.
         if(flavors[i] == DataFlavors.mRectXmlFlavor || flavors[i] == DataFlavors.slideFlavor) {
            try {
               String []xmls = (String[]) t.getTransferData(flavors[i]);
               for (int j = 0; j < xmls.length; j++) {
                  editor.insertElement(index + j, (Box) ElementFactory.parse(
                        editor.document, xmls[j]));
               }
            } catch (Exception ignored) {
               return false;
            }
            success = true;
            break;
         } else if(flavors[i] == DataFlavors.sRectXmlFlavor) {
            try {
               String xml = (String) t.getTransferData(flavors[i]);
               Box box = (Box) ElementFactory.parse(editor.document, xml);
               if(box != null) {
                  // A wrapper holding exactly one Box child is unwrapped so the child itself is
                  // inserted. Parse errors are swallowed, and the flavor still counts as handled.
                  if(box.children.size() == 1 && box.children.get(0) instanceof Box) {
                     box = (Box) box.children.get(0);
                  }
                  editor.insertElement(index, box);
               }
            } catch (Exception ignored) {
            }
            success = true;
            break;
         } else if(flavors[i] == DataFlavors.sRectXmlTxtFlavor) {
            try {

               Box box = (Box) ElementFactory.parse(editor.document, (String) t.getTransferData(flavors[i]));
               if(box != null) {
                  // Text-rectangle XML is sized to its content before insertion.
                  box.adjustSize();
                  editor.insertElement(index, box);
               }
            } catch (Exception ignored) {
            }
            success = true;
            break;
         } else if(flavors[i] == DataFlavors.docTreeFlavor ||
               flavors[i] == DataFlavors.docTreeParamFlavor) {
            try {
               // Document tree data becomes a 100 by 120 request element that holds the parsed
               // document in memory. It runs __param and takes its name from the title attribute.
               DocData doc = DocXml.parse((String)t.getTransferData(flavors[i]));
               ExportRequest r = new ExportRequest(editor.document);
               r.cachedDoc = doc;
               r.width = 100;
               r.height = 120;
               r.run = "__param";
               r.name = doc.getAttr("title");
               editor.insertElement(index, r);
            } catch (Exception ignored) {
            }
            success = true;
            break;
         } else if(flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor)) {
            try {
               // A failing file import returns false. Files inserted before the failure remain.
               List files = (List) t.getTransferData(flavors[i]);
               importFiles(files, editor, index);
            } catch (Exception ignored) {
               return false;
            }
            success = true;
            break;
         } else if(flavors[i] == DataFlavors.xdataFlavor) {
            try {
               // Each field name becomes the model of an item built by the data panel against the
               // current view's default document, placed in sequence from index.
               String[] fieldNames  = (String[]) t.getTransferData(flavors[i]);
               for (int j = 0; j < fieldNames.length; j++) {
                  editor.insertElement(index + j,
                        editor.editor.dataPanel.createItem(editor.editor.getCurrentView().getDefaultDocument(), fieldNames[j],
                              new Point(0, 0), null).model);
               }
            } catch (Exception ignored) {
            }
            success = true;
            break;
         }
      }

      /* if not xml rect */
      if(!success) {
         for (int i = 0; i < flavors.length; i++) {
            // Second pass, for a URL flavor. File URLs go through importFiles. Other URLs are
            // opened as a stream and handled by MIME type as a document, an image or a plain text
            // box. Any throwable ends the pass without success.
            if(flavors[i].getMimeType().equals("application/x-java-url; class=java.net.URL")) {
               try {
                  URL url = (URL) t.getTransferData(flavors[i]);
                  if(url.getProtocol().equals("file")) {
                     List files = new ArrayList();
                     files.add(new File(FileDialogs.getFilePath(url)));
                     importFiles(files, editor, index);
                  } else {
                     FileUtils f = new FileUtils(url.toString());
                     InputStream in = f.openInputStream();
                     String ext = f.getMimeType();
                     if(ElementFactory.isDocFormat(ext)) {
                        // Choices 3 and 5 insert a linked content request pointing at the URL, and
                        // 5 also marks it as a template. Choice 4 embeds the parsed document, 2
                        // inserts its contents, 0 merges and 1 opens the URL as a library. A
                        // cancel inserts nothing but still counts as success.
                        int choice = showPasteDialog(editor, f.url);
                        if(choice == 3 || choice == 5) { // linked doc
                           ExportRequest r = new ExportRequest(editor.document);
                           r.tarType = "content";
                           r.url = f.url;
                           if(choice == 5) {
                              r.run = "__template";
                              // template
                           }
                           editor.insertElement(index, r);
                        } else if(choice == 4) { // internal doc
                           ExportRequest r = new ExportRequest(editor.document);
                           r.tarType = "content";
                           r.cachedDoc = DocumentIO.readStreamWithCharset(in, f.getMimeType(), f.url);
                           editor.insertElement(index, r);
                        } else if(choice == 2) { // content
                           DocData doc = DocumentIO.readStreamWithCharset(in, f.getMimeType(), f.url);
                           importDocument(doc, editor, index);
                        } else if(choice == 0) { // merge
                           editor.mergeLibrary(f.url);
                        } else if(choice == 1) { // open
                           editor.openLibrary(f.url);
                        }
                     } else if(ImageIO.getImageReadersByFormatName(ext).hasNext()) {
                        editor.insertElement(index, imageToElement(
                              editor.document, ImageIO.read(in), ""));
                     } else {
                        // Any other type becomes an auto-sized blank text box showing the URL.
                        Box box = new Box(editor.document);
                        box.name = "__blank";
                        box.text = null;
                        Box.setText(box, f.url);
                        box.sizeMode = "autosize";
                        box.adjustSize();
                        editor.insertElement(index, box);
                     }
                  }
                  success = true;
                  break;
               } catch (Throwable t1) {
                  break;
               }
            }
         }
      }
      if(!success) {
         for (int i = 0; i < flavors.length; i++) {
            // Third pass: HTML offered through a Reader, or RTF through an InputStream, is parsed
            // and inserted as one block. A failure ends the pass.
            if(flavors[i].getMimeType().startsWith("text/html")) {
               Class<?> rep = flavors[i].getRepresentationClass();

               if(rep.equals(Reader.class)) {
                  try {
                     importDocument(HtmlDocumentParser.parse(
                           (Reader)t.getTransferData(flavors[i])), editor, index);
                     success = true;
                     break;
                  } catch (Throwable ignored) {
                     break;
                  }
               }
            }
            if(flavors[i].getMimeType().startsWith("text/rtf")) {
               Class<?> rep = flavors[i].getRepresentationClass();
               if(rep.equals(InputStream.class)) {
                  try {
                     importDocument(RtfReader.readRtf((InputStream) t.getTransferData(
                           flavors[i])), editor, index);
                     success = true;
                     break;
                  } catch (Throwable ignored) {
                     break;
                  }
               }
            }
         }
      }

      if(!success) {
         for (int i = 0; i < flavors.length; i++) {
            if(flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
               try {
                  String str = (t.getTransferData(flavors[i]).toString()).trim();
                  /* if on linux */
                  if(SystemProperties.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
                     List files = FileDialogs.parseFileList(str);
                     if(files != null) {
                        importFiles(files, editor, index);
                        success = true;
                        break;
                     }
                  }
                  // Text starting like HTML is parsed as HTML. Text wrapped in angle brackets is
                  // parsed as rectangle XML inside a rect wrapper, and each child is inserted in
                  // order, with single-child __blank wrappers unwrapped. Anything else becomes an
                  // auto-sized blank text box. Exceptions are ignored, and the string flavor still
                  // counts as success.
                  if(str.startsWith("<html") || str.startsWith("<!DOCTYPE html")) {
                     importDocument(HtmlDocumentParser.parse(new StringReader(str)), editor, index);
                  } else if(str.startsWith("<") && str.endsWith(">")) {
                     Box box = (Box)ElementFactory.parse(editor.document, "<rect>" + str + "</rect>");
                     ArrayList children = box.children;
                     for (int j = 0; j < children.size(); j++) {
                        Box b = (Box) children.get(j);
                        if(b.name.equals("__blank") && b.children.size() == 1 && b.children.get(0) instanceof Box) {
                           b = (Box) b.children.get(0);
                        }
                        editor.insertElement(index + j, b);
                     }
                  } else {
                     Box r = new Box(editor.document);
                     r.name = "__blank";
                     r.text = null;
                     Box.setText(r, str);
                     r.sizeMode = "autosize";
                     r.adjustSize();
                     editor.insertElement(index, r);
                  }
               } catch (Exception ignored) {

               }
               success = true;
               break;
            } else if(flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)) {
               try {
                  editor.insertElement(index,
                        imageToElement(editor.document, (BufferedImage)t.getTransferData(flavors[i]), ""));
               } catch (Exception ignored) {
               }

               success = true;
               break;
            }
         }
      }

      // The list is refreshed and the library saved only after a successful import.
      if(success) {
         editor.refreshList();
         editor.saveLibrary();
      }
      return success;
   }

   /**
    * Inserts each file at index and advances index once per file, even for files that are neither
    * images nor documents, so later files keep their list order. Images are named after the file
    * without its extension. Each document file asks for its own paste choice.
    */
   private void importFiles(List files, LibraryPanel editor, int index) throws Exception {
      for (int j = 0; j < files.size(); j++) {
         File file = (File) files.get(j);
         String ext = FileUtil.fileExtension(file.getName());
         if(ImageIO.getImageReadersByFormatName(ext).hasNext()) {
            /* insert image */
            editor.insertElement(index, imageToElement(
                  editor.document, ImageIO.read(file), file.getName().substring(0, file.getName().lastIndexOf("."))));
         } else if(ElementFactory.isDocFormat(ext)) {
            int choice = showPasteDialog(editor, file.getName());
            if(choice == 3 || choice == 5) { // link
               ExportRequest r = new ExportRequest(editor.document);
               // Linked and embedded documents get a 120 by 160 request element named after the
               // file without its extension. Choices 3 and 5 store the path, while 4 loads the
               // document into memory.
               r.width = 120;
               r.height = 160;
               r.tarType = "content";
               r.name = file.getName().substring(0, file.getName().lastIndexOf("."));
               r.url = file.getPath();
               if(choice == 5) {
                  r.run = "__template";
                  // template
               }

               editor.insertElement(index, r);
            } else if(choice == 4) {  // embedded
               ExportRequest r = new ExportRequest(editor.document);
               r.width = 120;
               r.height = 160;
               r.tarType = "content";
               r.name = file.getName().substring(0, file.getName().lastIndexOf("."));
               r.cachedDoc = ElementFactory.loadDocument(file.getPath());
               editor.insertElement(index, r);
            } else if(choice == 2) { // content
               // Content import wraps the document's sections, then its body elements, in a plain
               // Box, without the auto-size that importDocument applies.
               Box block = new Box(editor.document);
               DocData doc = ElementFactory.loadDocument(file.getPath());
               block.children.addAll(doc.sections);
               block.children.addAll(doc.bodyElements);
               editor.insertElement(index, block);
            } else if(choice == 0) { // merge
               editor.mergeLibrary(file.getPath());
            } else if(choice == 1) { // open
               editor.openLibrary(file.getPath());
            }
         }
         index++;
      }
   }

   /**
    * Wraps a document's sections, then its body elements, in an auto-sized __blank box and inserts
    * it as one element.
    */
   private void importDocument(DocData doc, LibraryPanel editor, int index) {
      Box block = new Box(editor.document);
      block.name = "__blank";
      block.text = null;
      block.children.addAll(doc.sections);
      block.children.addAll(doc.bodyElements);
      block.sizeMode = "autosize";
      block.adjustSize();
      editor.insertElement(index, block);
   }

   /**
    * Builds an image node whose source is the image as a data URI, sized to the image's pixels. An
    * empty name keeps the node's default name.
    */
   public static Box imageToElement(DocData doc, BufferedImage image, String name) {
      ImageNode r = new ImageNode(doc);
      r.source = GraphicsUtil.toDataUri((Image) image);
      if(name.length() > 0) {
         r.name = name;
      }
      r.width = image.getWidth();
      r.height = image.getHeight();
      return r;
   }
}
