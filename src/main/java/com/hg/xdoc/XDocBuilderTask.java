/*
 * Wraps an XDocBuilder and a parameter map as a Runnable that calls builder.run with those
 * parameters.
 */
package com.hg.xdoc;

import java.util.Map;

/**
 * XDoc构建任务
 */
class XDocBuilderTask implements Runnable {
	private XDocBuilder builder;
	private Map params;

	public XDocBuilderTask(XDocBuilder builder, Map params) {
		this.builder = builder;
		this.params = params;
	}

	public void run() {
		builder.run(this.params);
	}
}
