/*
 * Writes timestamped log lines to a single file under the app's files folder. It starts the file
 * over once it reaches the size set in IConfig.
 */
package com.jalsavel.business.loggerlibrary;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to "log.txt" in the app's files folder (TLogApplication's context).
 */
public class FileUtils {

    /**
     * Synchronized on the class, so lines from different threads do not interleave and the size
     * check and write happen together.
     */
    public static synchronized void writeLogFile(String msg) {
        Context context = TLogApplication.getAPP();
        // Returns silently until the application context exists, so logs written that early are
        // dropped.
        if (context == null) {
            return;
        }
        File file = new File(context.getFilesDir(), "log.txt");
        // Appends only while the file is below the limit. With the default 100000, a file of
        // exactly 100000 bytes gives false, and this line overwrites it.
        boolean append = file.length() < IConfig.getInstance().getFileSize();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
