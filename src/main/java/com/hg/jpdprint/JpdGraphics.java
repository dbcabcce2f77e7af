package com.hg.jpdprint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes JPD files: a zip holding one document per addJpd under com/hg/jpd/&lt;n&gt;/. Each
 * document is a Jpd whose pages are recorded straight into the zip; close writes the documents'
 * resources, the viewer settings and, with setWithViewer, the viewer's classes, which makes the
 * file a runnable jar.
 */
public class JpdGraphics {

	private ZipOutputStream zip;
	private ArrayList jpds = new ArrayList();
	private int viewerType = -1;
	private boolean withViewer = false;

	public JpdGraphics(OutputStream os) {
		// close finishes the zip but leaves os open for the caller to close.
		zip = new ZipOutputStream(os);
	}

	/** Starts the next document of the file; the one before it is closed */
	public Jpd addJpd(int width, int height) throws IOException {
		closeLast();
		// Documents are named 0, 1, 2 … in the order they are added.
		Jpd jpd = new Jpd(zip, "" + jpds.size(), width, height);
		jpds.add(jpd);
		return jpd;
	}

	private void closeLast() throws IOException {
		if (jpds.size() > 0) ((Jpd) jpds.get(jpds.size() - 1)).close();
	}

	/** The view the viewer opens the file in: 0 document, 1 slide, 2 image */
	public void setViewerType(int type) {
		viewerType = type;
	}

	public void setWithViewer(boolean b) {
		withViewer = b;
	}

	public void close() throws IOException {
		// The last document must be closed before any other entry starts in the same zip stream.
		closeLast();
		// The default of -1 writes no viewer.cfg.
		if (viewerType >= 0) {
			zip.putNextEntry(new ZipEntry("com/hg/jpd/viewer.cfg"));
			zip.write(viewerConfig(viewerType));
		}
		if (withViewer) writeViewer(zip);
		zip.finish();
		zip.flush();
	}

	/** Settings in the layout JpdViewer reads: view, bars shown, zoom, location, divider */
	static byte[] viewerConfig(int type) throws IOException {
		// The order must match what JpdViewer reads: one int, four booleans, then five ints, 28
		// bytes in all.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bos);
		ds.writeInt(type);
		ds.writeBoolean(true);
		ds.writeBoolean(type == JpdViewer.TYPE_DOC);
		ds.writeBoolean(type != JpdViewer.TYPE_IMG);
		ds.writeBoolean(type != JpdViewer.TYPE_IMG);
		ds.writeInt(100);
		ds.writeInt(0);
		ds.writeInt(0);
		ds.writeInt(0);
		ds.writeInt(200);
		ds.close();
		return bos.toByteArray();
	}

	/**
	 * Copies the viewer package (classes and resources) from where it was loaded, and a manifest
	 * starting JpdFrame.
	 */
	static void writeViewer(ZipOutputStream zip) throws IOException {
		zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		// The first entry is the manifest. The blank line ends its main section.
		zip.write("Manifest-Version: 1.0\r\nMain-Class: com.hg.jpdprint.JpdFrame\r\n\r\n".getBytes("UTF-8"));
		String pkg = "com/hg/jpdprint/";
		// This is a directory when the classes are run from a folder, otherwise it is the jar
		// file.
		URL loc = Resource.class.getProtectionDomain().getCodeSource().getLocation();
		File base;
		try {
			base = new File(loc.toURI());
		} catch (Exception e) {
			// A location that is not a file leaves the viewer out, with only the manifest written.
			return;
		}
		if (base.isDirectory()) {
			File[] files = new File(base, pkg).listFiles();
			// Only files directly in the package directory are copied; subdirectories are skipped.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile()) {
					zip.putNextEntry(new ZipEntry(pkg + files[i].getName()));
					InputStream is = new FileInputStream(files[i]);
					StreamUtil.copy(is, zip);
					is.close();
				}
			}
		} else {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(base));
			ZipEntry e;
			while ((e = zis.getNextEntry()) != null) {
				// From a jar, every entry under the package path is copied, nested ones included.
				if (e.getName().startsWith(pkg) && !e.isDirectory()) {
					zip.putNextEntry(new ZipEntry(e.getName()));
					// copy stops at the end of the current entry, because ZipInputStream reads
					// return -1 there.
					StreamUtil.copy(zis, zip);
				}
			}
			zis.close();
		}
	}
}
