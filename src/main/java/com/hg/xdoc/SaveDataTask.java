/*
 * Runs a save-data query for a viewer's document under a ProgressDialog and opens the query result
 * in that viewer; a failure is stored in error and rethrown by the constructor if set.
 */
package com.hg.xdoc;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.sollatec.swing.ProgressDialog;

import java.util.Map;

/**
 * 用于xdoc调用保存数据
 *
 */
class SaveDataTask implements Runnable {
	private XDocViewer viewer;
	private DocData document;
	public Exception error;

	public SaveDataTask(XDocViewer viewer, DocData document) throws Exception {
		this.document = document;
		this.viewer  = viewer;
		ProgressDialog task = new ProgressDialog(this);
		task.startTask();
		if(error != null) {
			throw error;
		}
	}

	public void run() {
		try{
		// Cloned so the _xuri entry goes into the copy, not into the document's own parameters.
		Map map = (Map) document.getParameters().clone();
		map.put("_xuri", "act:savedata");
		viewer.open(new XDoc(QueryConfig.execute(null, document, map)));
		}catch(Exception ex) {
			error = ex;
		}
	}
}
