package com.hg.jpdprint;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.swing.JFileChooser;

/**
 * A print job for generating jpd files.
 */
public class JpdPrintJob implements javax.print.DocPrintJob {

    private JpdPrintService printService;
    private PrintJobAttributeSet attributes = new HashPrintJobAttributeSet();


    public JpdPrintJob(JpdPrintService printService) {
        this.printService = printService;
    }

    /**
     * Gets the target print service for this document print job.
     * @return the print service this job was created for.
     */
    public PrintService getPrintService() {
        return printService;
    }

    /**
     * Returns the set of printing attributes for this Print Job.
     * @return the attribute set of this job, created empty.
     */
    public PrintJobAttributeSet getAttributes() {
        return attributes;
    }

    /**
     * Does nothing.
     * @param pjl ignored
     */
    public void addPrintJobListener(PrintJobListener pjl) {
    }

    /**
     * Does nothing.
     * @param pjl ignored
     */
    public void removePrintJobListener(PrintJobListener pjl) {
    }

    /**
     * Does nothing.
     * @param pjal ignored.
     * @param set ignored.
     */
    public void addPrintJobAttributeListener(PrintJobAttributeListener pjal, PrintJobAttributeSet set) {
    }

    /**
     * Does nothing.
     * @param pjal ignored.
     */
    public void removePrintJobAttributeListener(PrintJobAttributeListener pjal) {
    }


    /**
     * Asks the user for a target file and writes the document into it as a jpd archive.
     * @param doc the "print document" object to print. This print job can print "Printable" and "Pageable" document objects.
     * @param rac attribute set that controls the printing. Job name, media size, printable area and requesting user name are used.
     * @throws PrintException if an error occurs during printing.
     */
    public void print(Doc doc, PrintRequestAttributeSet rac) throws PrintException {
        // The stream is closed in finally on every path, including a cancelled dialog and a
        // failure.
        OutputStream os = null;
        try {

            // Popup a file dialog containing the default job name as default file name
            JFileChooser fileDialog = new JFileChooser();
            fileDialog.setDialogTitle(Resource.getString("Save"));
            String fileName;
            String jobName = "";
            // The defaults, 595 x 841 points, apply when no known media size is supplied.
            int pageWidth = 595;
            int pageHeight = 841;
            if (rac == null) rac = new javax.print.attribute.HashPrintRequestAttributeSet();
            if (rac.containsKey(JobName.class)) {
                jobName = ((javax.print.attribute.standard.JobName)rac.get(JobName.class)).getValue();
            }
            // The suggested file name is the job name, or "print" when none is given, with ".jar"
            // appended.
            fileDialog.setSelectedFile(new File(new StringBuffer(String.valueOf(jobName.length() > 0 ? jobName : "print")).append(".jar").toString()));
            // Cancelling the dialog returns without writing anything and without throwing.
            if (fileDialog.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return;
            fileName = fileDialog.getSelectedFile().getPath();
            // The ".jar" extension is forced, matched case-insensitively.
            if (!fileName.toLowerCase().endsWith(".jar")) fileName = new StringBuffer(String.valueOf(fileName)).append(".jar").toString();

            os = new FileOutputStream(fileName);
            JpdGraphics g = new JpdGraphics(os);
            Paper paper = new Paper();
            PageFormat pageFormat = new PageFormat();
            pageFormat.setPaper(paper);
            
            // A media size name is stored under the Media category
            if (rac.get(Media.class) instanceof MediaSizeName) {
                MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName)rac.get(Media.class));
                if (mediaSize != null) {
                    // getX(25400) returns inches, and 72 points make an inch. A 210 mm width gives
                    // 8.27 in, which is 595 points after truncation.
                    pageWidth = (int)(72.0F * mediaSize.getX(25400));
                    pageHeight = (int)(72.0F * mediaSize.getY(25400));
                    paper.setSize(pageWidth, pageHeight);
                }
            }
            
            if (rac.containsKey(MediaPrintableArea.class)) {
                MediaPrintableArea printableArea = (MediaPrintableArea)rac.get(MediaPrintableArea.class);
                if (printableArea != null) {
                    paper.setImageableArea(72.0F * printableArea.getX(25400), 72.0F * printableArea.getY(25400), 
                                            72.0F * printableArea.getWidth(25400), 72.0F * printableArea.getHeight(25400));
                }
            }
            // PageFormat keeps a copy of the paper, so hand over the configured one
            pageFormat.setPaper(paper);
                    
            // The jpd is sized from the media size, while the page format carries the printable
            // area.
            Jpd rp = g.addJpd(pageWidth, pageHeight);
            rp.setTitle(jobName);
            
            if (rac.containsKey(RequestingUserName.class)) {
                rp.setAuthor(((RequestingUserName)rac.get(RequestingUserName.class)).getValue());
            }
            
            // A Doc whose data is neither Printable nor Pageable produces an archive with no pages
            // rather than an error.
            if (doc.getPrintData() instanceof Printable) {
                rp.addPage((Printable)doc.getPrintData(), pageFormat);
            } else if (doc.getPrintData() instanceof Pageable) {
                rp.addPage((Pageable)doc.getPrintData());
            }

            g.close();

        } catch (Exception ex) {
        	throw new PrintException(ex);
        } finally {
            if (os != null) try { os.close(); } catch (IOException ex) {}
        }
    }
    
}
