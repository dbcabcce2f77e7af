/*
 * Advertises one print service, named by NAME, that takes Printable and Pageable documents and
 * hands each job to JpdPrintJob through createPrintJob. As a PrintServiceLookup it answers every
 * lookup with itself, unless a flavor other than those two is asked for, and it offers no
 * multi-document services. Attributes are limited to the five CATEGORIES. The defaults are A4
 * portrait, the job name "print" and the user.name property. getDefaultPrintService claims the
 * default only when the platform lookup finds no other, and a thread-local flag stops the nested
 * call that lookup makes back into it.
 */
package com.hg.jpdprint;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.event.PrintServiceAttributeListener;

/**
 * A print service named "JPD" that prints Printable and Pageable documents into a JPD file (see
 * JpdPrintJob). It is also its own lookup service, registered under
 * META-INF/services/javax.print.PrintServiceLookup, so print dialogs list it.
 */
public class JpdPrintService extends PrintServiceLookup implements PrintService {

	public static final String NAME = "JPD";

	private static final DocFlavor[] FLAVORS = new DocFlavor[] {
		DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.SERVICE_FORMATTED.PAGEABLE
	};

	private static final Class[] CATEGORIES = new Class[] {
		JobName.class, RequestingUserName.class, Media.class, MediaPrintableArea.class, OrientationRequested.class
	};

	public String getName() {
		return NAME;
	}

	public DocPrintJob createPrintJob() {
		return new JpdPrintJob(this);
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(NAME, null));
		return set;
	}

	/**
	 * Only PrinterName is answered, matching getAttributes, which holds just that one attribute;
	 * every other category yields null.
	 */
	public PrintServiceAttribute getAttribute(Class category) {
		return category == PrinterName.class ? new PrinterName(NAME, null) : null;
	}

	public DocFlavor[] getSupportedDocFlavors() {
		// Callers get clones, so changing a returned array cannot alter the lists that the
		// isXxxSupported loops scan.
		return (DocFlavor[]) FLAVORS.clone();
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		for (int i = 0; i < FLAVORS.length; i++) {
			if (FLAVORS[i].equals(flavor)) return true;
		}
		return false;
	}

	public Class[] getSupportedAttributeCategories() {
		return (Class[]) CATEGORIES.clone();
	}

	public boolean isAttributeCategorySupported(Class category) {
		for (int i = 0; i < CATEGORIES.length; i++) {
			if (CATEGORIES[i] == category) return true;
		}
		return false;
	}

	public Object getDefaultAttributeValue(Class category) {
		if (category == Media.class) return MediaSizeName.ISO_A4;
		if (category == OrientationRequested.class) return OrientationRequested.PORTRAIT;
		if (category == JobName.class) return new JobName("print", null);
		if (category == RequestingUserName.class) return new RequestingUserName(System.getProperty("user.name", ""), null);
		return null;
	}

	/**
	 * Orientation and media list the choices a dialog offers. For the other supported categories
	 * the single default comes back, and for MediaPrintableArea that is null, since
	 * getDefaultAttributeValue has no case for it.
	 */
	public Object getSupportedAttributeValues(Class category, DocFlavor flavor, AttributeSet attributes) {
		if (category == OrientationRequested.class) {
			return new OrientationRequested[] { OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE };
		}
		if (category == Media.class) {
			return new Media[] { MediaSizeName.ISO_A4, MediaSizeName.ISO_A3, MediaSizeName.ISO_A5, MediaSizeName.NA_LETTER, MediaSizeName.NA_LEGAL };
		}
		return isAttributeCategorySupported(category) ? getDefaultAttributeValue(category) : null;
	}

	/**
	 * Only the category is checked, so any Media value passes, including sizes missing from
	 * getSupportedAttributeValues.
	 */
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return isAttributeCategorySupported(attrval.getCategory());
	}

	/**
	 * Null means that nothing is unsupported. For example, a set holding JobName and Copies yields
	 * a set holding only Copies.
	 */
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		if (attributes == null) return null;
		HashAttributeSet unsupported = new HashAttributeSet();
		Attribute[] all = attributes.toArray();
		for (int i = 0; i < all.length; i++) {
			if (!isAttributeCategorySupported(all[i].getCategory())) unsupported.add(all[i]);
		}
		return unsupported.isEmpty() ? null : unsupported;
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	/**
	 * Every instance compares equal and hashes alike, so all of them stand for the same single
	 * service.
	 */
	public boolean equals(Object o) {
		return o instanceof JpdPrintService;
	}

	public int hashCode() {
		return NAME.hashCode();
	}

	public String toString() {
		return NAME;
	}

	/*--------------------------- lookup service ---------------------------*/

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		// A null flavor places no limit on the flavor.
		if (flavor != null && !isDocFlavorSupported(flavor)) return new PrintService[0];
		return new PrintService[] { this };
	}

	public PrintService[] getPrintServices() {
		return new PrintService[] { this };
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	/**
	 * Set on a thread while getDefaultPrintService is asking the platform lookup.
	 */
	private static final ThreadLocal ASKING = new ThreadLocal();

	/** The default where no other lookup service (the machine's printers) has one */
	public PrintService getDefaultPrintService() {
		// lookupDefaultPrintService asks the registered lookup services, including this one, so it
		// calls back here. The flag makes that nested call return null instead of recursing.
		if (ASKING.get() != null) return null;
		ASKING.set(Boolean.TRUE);
		try {
			// This service is the default only when no other lookup service offers one.
			return PrintServiceLookup.lookupDefaultPrintService() == null ? this : null;
		} finally {
			// Cleared in finally, so the flag is gone even if the lookup throws, and the next call
			// on this thread asks again.
			ASKING.remove();
		}
	}
}
