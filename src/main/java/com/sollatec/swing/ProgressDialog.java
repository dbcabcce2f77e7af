/*
 * Modal wait dialog that runs a task on a separate thread. startTask starts the worker and then
 * shows the dialog. The worker waits until the dialog is visible and registers the dialog as a
 * listener, so handle messages replace the label text. It then runs the task, unregisters the
 * dialog and disposes it, which ends the modal wait. Closing the window hides the dialog and stops
 * the worker.
 */
package com.sollatec.swing;

import com.hg.util.Listener;
import com.hg.util.ListenerRegistry;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * 后台任务等待窗口
 */
public class ProgressDialog
    extends JDialog implements Listener, Runnable {

  private Runnable task;
  private JLabel messageLabel;
  private Thread worker;

  public ProgressDialog(Runnable task) {
    this(null, task);
  }

  public ProgressDialog(String message, Runnable task) {
    super(Icons.getOwnerFrame());
    Icons.applyWindowIcon(this);
    setModal(true);
    setTitle("请稍候");
    this.task = task;
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        cancelTask();
      }
    });
    // Because the default close does nothing, a title-bar close acts only through cancelTask.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    Container container = getContentPane();
    messageLabel = new JLabel(message != null ? message : "正在处理，请稍候...",
                              Resource.getIcon("runing"), JLabel.LEFT);
    container.add(messageLabel);

    setSize(320, 80);

    // 屏幕居中
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres on the whole screen using the 320 by 80 size, so a 1920 by 1080 screen places the
    // dialog at 800, 500.
    setLocation( (screenSize.width - this.getWidth()) / 2,
                (screenSize.height - this.getHeight()) / 2);
  }

  protected void cancelTask() {
    setVisible(false);
    if (worker != null) {
      try {
        // Any throwable from stopping the thread is ignored, so cancelling still just hides the
        // dialog.
        worker.stop();
      }
      catch (Throwable t) {
      }
    }
  }

  public void startTask() {
    worker = new Thread(this);
    worker.start();
    // Because the dialog is modal, this call blocks until the worker disposes the dialog or a
    // close hides it.
    setVisible(true);
  }

  public void handle(String message) {
    messageLabel.setText(message);
  }

  public void run() {
    // 等待窗口显示后再执行任务
    while (! (isVisible())) {
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException ex) {
      }
    }

    ListenerRegistry.getInstance().addListener(this);
    try {
      task.run();
    }
    finally {
      // The finally block unregisters and disposes even when the task throws. Errors raised by
      // dispose are ignored.
      ListenerRegistry.getInstance().removeListener(this);
      try {
        dispose();
      }
      catch (Error err) {
      }
    }
  }
}
