/*
 * Wraps android.util.Log for debug and error output, splitting messages longer than MAX_LENGTH
 * into several log calls. When isSaveLog is on, each message is also appended to a log file. The
 * settings are global statics, and setLogInit fills in filePath and isSaveLog together. saveLog
 * builds a File from filePath, so filePath must be set before saving is turned on.
 */
package com.bixolon.pdflib;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogService {


    public static boolean isDebug = false;
    /**
     * Largest chunk, in characters, passed to a single Log call.
     */
    private static final int MAX_LENGTH = 4048;
    public static String filePath = null;
    public static boolean isSaveLog = false;


    /**
     * A null path places the file in the external storage root; otherwise BxlPdfLog.log is placed
     * inside the given directory.
     */
    public static void setLogInit(boolean LogServie, String path) {
        if (path == null) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BxlPdfLog.log";
        } else {
            filePath = path + "/BxlPdfLog.log";
        }

        isSaveLog = LogServie;

    }

    public static int d(String tag, String msg) {
        if (isSaveLog) {
            saveLog(tag, msg);
        }
        // Splits the message into MAX_LENGTH chunks. A 10000-character message is logged as
        // 0–4048, 4048–8096 and 8096–10000.
        if (msg.length() > MAX_LENGTH) {
            int msgLength = msg.length();
            int start = 0;
            int end = 0;

            while (start < msgLength) {
                int subLength = msgLength - start;
                if (subLength < MAX_LENGTH) {
                    end = start + subLength;
                } else {
                    end = start + MAX_LENGTH;
                }

                // Stops at the first chunk that Log reports as not written, leaving the rest
                // unlogged.
                if (Log.d(tag, msg.substring(start, end)) <= 0) {
                    break;
                }

                start = end;
            }

            // Returns the number of characters logged: the full length on success, or the start of
            // the first failed chunk.
            return start;
        } else {
            return Log.d(tag, msg);
        }
    }

    public static int e(String tag, String msg) {
        if (isSaveLog) {
            saveLog(tag, msg);
        }

        if (msg.length() > MAX_LENGTH) {
            int msgLength = msg.length();

            int start = 0;
            int end = 0;

            while (start < msgLength) {
                int subLength = msgLength - start;
                if (subLength < MAX_LENGTH) {
                    end = start + subLength;
                } else {
                    end = start + MAX_LENGTH;
                }

                if (Log.e(tag, msg.substring(start, end)) <= 0) {
                    break;
                }

                start = end;
            }
            return start;
        } else {
            return Log.e(tag, msg);
        }
    }

    /**
     * Opens the file in append mode on every call and closes it before returning, so each message
     * becomes one line in the file.
     */
    public static void saveLog(String tag, String msg) {
        String text = tag + " : " + msg;

        BufferedWriter bw = null;
        FileWriter fw = null;

        File fLogFile = new File(filePath);

        // Creates missing parent directories and the file itself. If that fails, only the stack
        // trace is printed, and the FileWriter below then reports its own failure.
        if (!fLogFile.exists()) {
            try {
                File parentDir = fLogFile.getParentFile();
                if (parentDir != null) {
                    parentDir.mkdirs();
                }
                fLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        try {
            fw = new FileWriter(fLogFile, true);
            bw = new BufferedWriter(fw);


            if (fw != null) {
                bw.append(text);
                bw.newLine();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
