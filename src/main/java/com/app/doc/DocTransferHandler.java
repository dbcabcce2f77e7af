/*
 * Lets rows of a DocEditor, each a Box in editor.cells, be dragged, copied and pasted through
 * Swing's transfer mechanism. createTransferable turns the selected cells into XML strings and
 * records them in draggedElements; exportDone later reads that list to delete the originals after
 * a MOVE, so the two calls share that state for one drag. importData picks the first usable flavor
 * in a fixed priority: editor-specific flavors, then HTML or RTF, then plain string or image. It
 * builds Box elements and passes each to insertElement, starting at the row after the current
 * selection.
 */
package com.app.doc;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.sollatec.swing.ListTransferable;

public class DocTransferHandler extends TransferHandler {
	private DocEditor editor;
	/**
	 * Boxes captured by the most recent createTransferable; exportDone consumes them and resets
	 * the field to null.
	 */
	private ArrayList draggedElements;

	/**
	 * Accepts the transfer if any offered flavor is one of the four XML or slide flavors, matched
	 * by object identity, or has a string MIME type.
	 */
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		for (int i = 0; i < transferFlavors.length; i++) {
			if (transferFlavors[i] == DataFlavors.mRectXmlFlavor || transferFlavors[i] == DataFlavors.slideFlavor
					|| transferFlavors[i] == DataFlavors.sRectXmlFlavor || transferFlavors[i] == DataFlavors.sRectXmlTxtFlavor
					|| transferFlavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always accepts; for a slide drag it moves the selected row to the row under the drop point
	 * so the insertion spot is visible while dragging.
	 */
	public boolean canImport(TransferHandler.TransferSupport support) {
		int oindex = editor.getSelectedIndex();
		DataFlavor[] transferFlavors = support.getDataFlavors();
		// while slides are dragged, the caret follows the drop point
		for (int i = 0; i < transferFlavors.length; i++) {
			if (transferFlavors[i] == DataFlavors.slideFlavor) {
				int index = editor.rowAt(support.getDropLocation().getDropPoint());
				if (oindex != index) {
					editor.selectRow(index);
				}
			}
		}
		return true;
	}

	public DocTransferHandler(DocEditor ed) {
		super();
		editor = ed;
	}

	/**
	 * @see javax.swing.TransferHandler#createTransferable(JComponent)
	 */
	protected Transferable createTransferable(JComponent c) {
		// A null selection yields a null Transferable, so no transfer starts.
		int[] selection = editor.getSelection();
		if (selection != null) {
			String[] xml = new String[selection.length];
			final StringBuffer plain = new StringBuffer();
			draggedElements = new ArrayList();
			Box r;
			for (int i = 0; i < selection.length; i++) {
				// Indexes past the end of cells are skipped and leave their xml slot null; for
				// example, selection {1, 5} with three cells gives {xml of cell 1, null}.
				if (selection[i] < editor.cells.size()) {
					r = (Box) editor.cells.get(selection[i]);
					draggedElements.add(r);
					xml[i] = DocXml.toElement(r).asXML();
					plain.append(xml[i]);
				}
			}
			// slideFlavor carries the String array, and the string flavor carries all XML pieces
			// joined with no separator.
			return new ListTransferable(new Object[] { xml, plain.toString() }, new DataFlavor[] { DataFlavors.slideFlavor, DataFlavor.stringFlavor });
		}
		return null;
	}

	/**
	 * @see javax.swing.TransferHandler#exportDone(JComponent, Transferable, int)
	 */
	protected void exportDone(JComponent c, Transferable t, int action) {
		// The caret row is read before the selection is cleared so it can be restored at the end.
		int oindex = editor.getSelectedIndex();
		editor.setSelection(null);
		if (action == TransferHandler.MOVE && draggedElements != null) {
			for (int i = 0; i < draggedElements.size(); i++) {
				// Removal is by object, not position, so it still finds the originals when a drop
				// into the same editor has shifted their indexes.
				editor.cells.remove(draggedElements.get(i));
			}
		}
		editor.selectRow(oindex);
		draggedElements = null;
	}

	public boolean importData(JComponent c, Transferable t) {
		boolean isDrop = false;
		DataFlavor[] flavors = t.getTransferDataFlavors();
		// Inserts after the selected row: a selection at row 2 gives index 3, and a result of -1
		// gives 0; anything lower is clamped to 0 below.
		int index = editor.getSelectedIndex() + 1;
		editor.setSelection((int[]) null);
		if (index < 0) {
			index = 0;
		}
		// Flavors are scanned in the order the Transferable lists them; the first editor-specific
		// match ends the whole labeled block, so the HTML/RTF pass never runs after it.
		search: {
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i] == DataFlavors.mRectXmlFlavor || flavors[i] == DataFlavors.slideFlavor) {
					try {
						String[] r = (String[]) t.getTransferData(flavors[i]);
						for (int p = 0; p < r.length; p++) {
							// Each parsed element goes at index + p, so several dragged rows keep
							// their order.
							insertElement(index + p, ElementFactory.parse(editor.getSheet(), r[p]));
						}
					} catch (Exception e) {
						editor.selectRow(index);
						return false;
					}
					// When reading or parsing throws, the import is rejected and the string and
					// image fallbacks are skipped.
					isDrop = true;
					break search;
				} else if (flavors[i] == DataFlavors.sRectXmlFlavor) {
					try {
						Box parsedBox = ElementFactory.parse(editor.getSheet(),
								(String) t.getTransferData(flavors[i]));
						if (parsedBox != null) {
							// A parsed wrapper whose only child is a Box is unwrapped, and that
							// child is inserted instead.
							if (parsedBox.children.size() == 1 && parsedBox.children.get(0) instanceof Box) {
								parsedBox = (Box) parsedBox.children.get(0);
							}
							insertElement(index, parsedBox);
						}
					} catch (Exception e) {
						editor.selectRow(index);
						return false;
					}
					isDrop = true;
					break search;
				} else if (flavors[i] == DataFlavors.sRectXmlTxtFlavor) {
					try {
						Box parsedBox = ElementFactory.parse(editor.getSheet(),
								(String) t.getTransferData(flavors[i]));
						if (parsedBox != null) {
							parsedBox.refreshBounds();
							insertElement(index, parsedBox);
						}
					} catch (Exception e) {
					}
					isDrop = true;
					break search;

				} else if (flavors[i] == DataFlavors.compTypeFlavor) {
					try {
						ResizableElement element = new ResizableElement(editor.getDocument(), editor.getSheet());
						// The transfer data is a decimal string giving the item type to create.
						insertElement(index, element.createItemOfType(Integer.parseInt((String) t.getTransferData(flavors[i]))).model);
					} catch (Exception e) {
					}
					isDrop = true;
					break search;
				} else if (flavors[i] == DataFlavors.xdataFlavor) {
					try {
						String[] str = (String[]) t.getTransferData(flavors[i]);
						for (int p = 0; p < str.length; p++) {
							ResizableElement element = editor.getDocument().dataPanel
									.createItem(editor.getSheet(), str[p], new Point(0, 0), null);
							if (element != null) {
								element.selected = true;
								insertElement(index + p, (Box) element.syncModel());
							}
						}
					} catch (Exception e) {
					}
					isDrop = true;
					break search;
				} else if (flavors[i] == DataFlavors.varTreeFlavor) {
					try {
						String[] str = (String[]) t.getTransferData(flavors[i]);
						for (int p = 0; p < str.length; p++) {
							Box o = new Box(editor.getSheet());
							Box.setText(o, str[p]);
							insertElement(index + p, o);
						}
					} catch (Exception e) {
					}
					isDrop = true;
					break search;
				}
			}
			// HTML is used only when delivered as a Reader and RTF only as an InputStream; a parse
			// failure breaks out with isDrop still false, letting the string and image fallback
			// run.
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].getMimeType().startsWith("text/html")) {
					Class representationClass = flavors[i].getRepresentationClass();
					Class readerClass;
					try {
						readerClass = Class.forName("java.io.Reader");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					if (representationClass.equals(readerClass)) {
						try {
							addParsed(HtmlDocumentParser.parse((Reader) t.getTransferData(flavors[i])), index);
						} catch (Throwable e) {
							break;
						}
						isDrop = true;
						break;
					}
				}
				if (flavors[i].getMimeType().startsWith("text/rtf")) {
					Class representationClass = flavors[i].getRepresentationClass();
					Class inputStreamClass;
					try {
						inputStreamClass = Class.forName("java.io.InputStream");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					if (representationClass.equals(inputStreamClass)) {
						try {
							addParsed(RtfReader.readRtf((InputStream) t.getTransferData(flavors[i])), index);
						} catch (Throwable e) {
							break;
						}
						isDrop = true;
						break;
					}
				}
			}
		}
		if (!isDrop) {
			// The first flavor that is either a string or an image decides the fallback; string is
			// tested first within each flavor.
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
					try {
						String txt = t.getTransferData(flavors[i]).toString().trim();
						// Markup is recognised only by its prefix after trimming.
						if (txt.startsWith("<html") || txt.startsWith("<!DOCTYPE html")) {
							addParsed(HtmlDocumentParser.parse(new StringReader(txt)), index);

						} else if (txt.startsWith("<") && txt.endsWith(">")) {
							Box l = ElementFactory.parse(editor.getSheet(),
									new StringBuffer("<rect>").append(txt).append("</rect>").toString());
							ArrayList children = l.children;
							Box k;
							for (int j = 0; j < children.size(); j++) {
								k = (Box) children.get(j);
								insertElement(index + j, k);
							}

						} else {
							Box obj = new Box(editor.getSheet());
							// Any other text becomes one autosized "__blank" box holding the text.
							obj.name = "__blank";
							obj.parent = null;
							Box.setText(obj, txt);
							obj.sizeMode = "autosize";
							obj.refreshBounds();
							insertElement(index, obj);
						}
					} catch (Exception e) {
						editor.selectRow(index);
						return false;
					}
					isDrop = true;
					break;
				}
				if (flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)) {
					try {
						insertElement(index, ImageElementFactory.imageToElement(editor.getSheet(),
								(BufferedImage) t.getTransferData(flavors[i]), ""));

					} catch (Exception e) {
					}
					isDrop = true;
					break;
				}

			}
		}
		// Selects the first inserted row, or whatever row now sits at index if nothing was
		// inserted.
		editor.selectRow(index);
		return isDrop;
	}

	/* -----------Html/Rtf Conversion-------------------- */
	private void addParsed(DocData data, int index) {
		// Sections are added before body elements, so they come first in the wrapper's children.
		Box obj = new Box(editor.getSheet());
		obj.name = "__blank";
		obj.parent = null;
		obj.children.addAll(data.sections);
		obj.children.addAll(data.bodyElements);
		obj.sizeMode = "autosize";
		obj.refreshBounds();
		insertElement(index, obj);

	}

	private void insertElement(int index, Box element) {
		// Every inserted element gets its page's print width and height, replacing any size set
		// earlier, such as by refreshBounds.
		element.width = element.context.getPageContext().getPrintWidth();
		element.height = element.context.getPageContext().getPrintHeight();
		editor.cells.add(index, element);

	}

	/**
	 * Allowing MOVE is what lets exportDone receive MOVE and delete the dragged originals.
	 */
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}
}
