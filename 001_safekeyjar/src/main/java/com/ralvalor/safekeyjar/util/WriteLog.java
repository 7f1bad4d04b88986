/*
 * Asynchronous file logger. writeLog puts strings onto a bounded static queue, and a background
 * WriteLogThread started by init takes them one at a time and appends them as UTF-8 to a file. The
 * file lives in the external cache directory, falling back to the internal cache and then
 * /data/local/tmp. When the file grows past 4 MB it becomes an "_old" copy, replacing any earlier
 * one, and a fresh file is started. unInit stops the thread and discards queued entries.
 */
package com.ralvalor.safekeyjar.util;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 用作记录日志的单例模式
 * 使用前要调用init初始化
 * 使用的时候对字符串打印时，在后面加上"\r\n"，不然没法换行
 */
public class WriteLog {
    //生成日志文件的名字
    public static String logFileName = "xdjasafekey.log";
    //日志缓存区
    private static BlockingQueue<String> logQueue = new LinkedBlockingQueue<String>(128);
    //日志文件
    private File logFile;
    /**
     * 文件的大小，单位字节
     */
    private int logFileSize = 1024 * 1024 * 4;

    /**
     * 0 means running and ERROR_UN_INIT means not started or stopped. ERROR_INIT is only returned
     * by init for a null context and is never stored here.
     */
    private int initFlag = ERROR_UN_INIT;

    private WriteLog() {
    }

    private static volatile WriteLog instance = null;

    private static WriteLogThread logThread = null;

    /**
     * Double-checked locking on a volatile field, so only one instance is created even when
     * several threads call this at once.
     */
    public static WriteLog getInstance() {
        if (instance == null) {
            synchronized (WriteLog.class) {
                if (instance == null) {
                    instance = new WriteLog();
                }
            }
        }
        return instance;
    }

    public static final int ERROR_UN_INIT = -1;
    public static final int ERROR_INIT = -2;

    /**
     * 初始化，并启动写日志线程
     *
     * @return
     */
    public int init(Context context) {
        // A repeated init after success does nothing and keeps the existing file and thread.
        if (initFlag == 0)
            return initFlag;
        int ret = ERROR_UN_INIT;

        if (context == null) {
            ret = ERROR_INIT;//参数错误
            return ret;
        }

        String path = "";

        try {
            // getExternalCacheDir can return null, which makes toString throw. The empty catch
            // then leaves path as "" so that the next fallback is tried.
            path = context.getExternalCacheDir().toString();
        } catch (Exception e) {

        }
        String filePath = "";


        if (path.isEmpty()) {
            try {
                path = context.getCacheDir().getAbsolutePath();
            } catch (Exception e) {

            }
        }
        if (path.isEmpty()) {
            path = "/data/local/tmp";
        }

        filePath = path + "/" + logFileName;
        logFile = new File(filePath);
        logFile.setReadable(true);

        if (logThread != null) {
            // stopThread only clears the loop flag, so a thread already waiting in take() ends
            // only after it has taken one more entry.
            logThread.stopThread();
            logThread = null;
        }
        logThread = new WriteLogThread(logFile);
        new Thread(logThread).start();
        initFlag = 0;
        return initFlag;
    }

    public void unInit() {
        if (logThread != null) {
            logThread.stopThread();
            logThread = null;
        }
        logQueue.clear();
        initFlag = ERROR_UN_INIT;
    }

    public int getInitFlag() {
        return initFlag;
    }

    /**
     * 开始写日志的方法
     *
     * @param content 日志内容
     */
    public int writeLog(String content) {
        if (initFlag != 0)
            return initFlag;

        try {
            // put blocks while the 128-entry queue is full, until the writer drains it. If
            // interrupted, the entry is dropped but 0 is still returned.
            logQueue.put(content);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 后台线程，从日志缓存区取出日志写入文件
     */
    public class WriteLogThread implements Runnable {

        private Boolean flag = false;
        private File threadLogFile;

        public WriteLogThread(File logFile) {
            this.threadLogFile = logFile;
            flag = true;
        }

        public void stopThread() {
            flag = false;
        }

        @Override
        public void run() {
            while (flag) {
                try {
                    String log = logQueue.take();
                    threadWriteLog(threadLogFile, log);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void threadWriteLog(File logFile, String content) {
        // Null and empty entries are skipped without touching the file.
        if (content == null || content.equals("")) {
            return;
        }
        if (logFile == null) {
            return;
        }
        //判断文件大小是否超过指定大小
        if (logFile.length() > logFileSize) {
            File oldFile = new File(logFile.getAbsolutePath() + "_old");
            //转存文件为旧文件
            if (oldFile.exists()) {
                //删除
                oldFile.delete();
            }
            logFile.renameTo(oldFile);
            // Delete followed by createNewFile ensures an empty file exists at the original path
            // before the append below.
            logFile.delete();

            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        FileOutputStream fos = null;
        try {
            // The stream opens in append mode and is closed after each entry, so every entry
            // reaches the file before the next one is taken.
            fos = new FileOutputStream(logFile, true);
            fos.write(content.toString().getBytes("utf-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
