/*
 * Logs each server request: before gives the instance a sequence number from a counter shared by
 * all instances, records the start time and logs the client host and each parameter name with its
 * first value. after logs that number with the elapsed milliseconds, and onException logs the
 * stack trace. after depends on before having run first on the same instance.
 */
package com.app.doc;

import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.xdoc.ServerListener;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务端日志监听器
 */
public class ServerLogListener implements ServerListener {

  private long startTime;
  private long taskId;
  private static long taskCounter=0;

  public void after() {
    Log.info("任务"+this.taskId+"完成,耗时:"+(System.currentTimeMillis()-this.startTime)+"毫秒");
  }

  public void before(HttpServletRequest request, HttpServletResponse response) throws Exception {
    this.taskId=taskCounter++;
    this.startTime=System.currentTimeMillis();
    StringBuffer buffer=new StringBuffer();
    buffer.append("任务").append(this.taskId).append("开始\n");
    buffer.append("IP:").append(request.getRemoteHost()).append("\n");
    buffer.append("参数:");
    Enumeration names = request.getParameterNames();
    while(names.hasMoreElements()) {
      buffer.append("\n");
      String name = (String)names.nextElement();
      buffer.append(name).append("=").append(request.getParameter(name));
    }
    Log.info(buffer.toString());
  }

  public void onException(Exception e) {
    Log.error(HgException.getStackTraceMsg(e));
  }

}
