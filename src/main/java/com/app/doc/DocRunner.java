package com.app.doc;

import com.sollatec.swing.ProgressDialog;

/**
 * Runs a document (its queries and expressions, with its current parameters) behind a progress
 * dialog and shows the result in the designer's run view. The constructor blocks until the run is
 * done and rethrows its error; a cancelled run leaves the run view as it was.
 */
class DocRunner implements Runnable {
	private DocData document;
	private DocData result;
	private Exception error;

	public DocRunner(DocBuilder builder, SheetPanel sheet, DocData document) throws Exception {
		this.document = document;
		// Blocks until run() ends; result and error are read only after this returns.
		new ProgressDialog(this).startTask();
		if (error != null)
			throw error;
		if (result != null) {
			sheet.setDocument(result);
			builder.showStatusMessage("运行完毕");
		}
	}

	public void run() {
		try {
			// The run gets a copy of the parameters, so entries it adds or changes stay out of the
			// document's own map.
			result = QueryConfig.execute(null, document, new java.util.HashMap(document.getParameters()));
		} catch (Exception ex) {
			error = ex;
		}
	}
}
