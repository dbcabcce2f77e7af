/*
 * Shows JVM heap use in a progress bar beside a button that requests garbage collection. A daemon
 * thread running run() samples the runtime every two seconds, sets the bar's maximum to allocated
 * KB and its value to used KB, and writes both figures into the tooltip. The thread is started in
 * the constructor, and again in addNotify if none exists; removeNotify interrupts it and clears
 * the field, so adding the panel back starts a fresh thread.
 */
package com.sollatec.swing;

import com.hg.util.HgException;
import com.hg.util.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class MemoryMonitorPanel extends JPanel implements Runnable {

    //内存监视线程
    private Thread monitorThread;

    //内存进度条
    private JProgressBar memoryBar;

    //回收内存按钮
    private JButton gcButton = new JButton("",Resource.getIcon("refresh"));

    /**
     * 构造器
     */
    public MemoryMonitorPanel() {
        super();

        //回收内存按钮
        gcButton.setBorder(BorderFactory.createEtchedBorder());
        gcButton.setToolTipText("\u56de\u6536\u5185\u5b58");
        gcButton.addActionListener(new ActionBase(this) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                System.gc();
            }
        });

        //内存进度条
        memoryBar = new JProgressBar();
        memoryBar.setBorder(BorderFactory.createEtchedBorder());

        //面板布局
        setLayout(new BorderLayout());
        add(memoryBar,BorderLayout.CENTER);
        add(gcButton,BorderLayout.EAST);

        //启动监视线程
        monitorThread = new Thread(this);
        // Daemon, so the monitor never keeps the JVM alive on its own.
        monitorThread.setDaemon(true);
        monitorThread.start();

        //首选大小
        setPreferredSize(new Dimension(150,20));
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The constructor's thread makes this a no-op the first time; it matters after
        // removeNotify has cleared the field.
        if (monitorThread == null) {
            monitorThread = new Thread(this);
            monitorThread.setDaemon(true);
            monitorThread.start();
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }
    }

    /**
     * 内存监视线程
     * @see java.lang.Runnable#run()
     */
    public void run() {
        Runtime gc;
        float totalMem;
        float freeMem;
        int iTotalKB;
        int iUsedKB;
        String strSize;

        // Loops until the thread is interrupted, which happens when the panel is removed from
        // its container.
        for (;;) {
            if (Thread.currentThread().isInterrupted())
                return;
            //可用内存数
            gc = Runtime.getRuntime();
            freeMem = gc.freeMemory();
            totalMem = gc.totalMemory();
            // Example: 64 MiB total and 48 MiB free gives a maximum of 65536 KB and a value of
            // 16384 KB used.
            iTotalKB = (int)(totalMem / 1024.0F);
            iUsedKB = (int)((totalMem-freeMem) / 1024.0F);
            memoryBar.setMaximum(iTotalKB);
            memoryBar.setValue(iUsedKB);

            strSize = "\u4f7f\u7528";
            strSize += NumberFormat.getInstance().format(iUsedKB) + "K";
            strSize += " / ";
            strSize += "\u5206\u914d";
            strSize += NumberFormat.getInstance().format(iTotalKB) + "K";
            memoryBar.setToolTipText(strSize);

            //睡眠2秒钟
            try {
                // Only the thread held in monitorThread sleeps; once removeNotify has cleared or
                // replaced the field, an older thread skips the sleep and goes straight back to
                // its interrupt check.
                if (Thread.currentThread() == monitorThread)
                    Thread.sleep(2000);
            }
            catch (InterruptedException e) {
                Log.error(HgException.getStackTraceMsg(e));
                return;
            }
        }
    }
}
