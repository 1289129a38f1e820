/*
 * Keeps a plain-text diagnostic log, STWebServiceLog.txt, in the app's private files directory,
 * and sends the same messages to the Android console. The single instance is created lazily
 * through getInstance; its constructor trims the file once when it has grown past the size limit.
 * logWebServiceCall, logLoginProgression and logProcess append timestamped, tab-indented entries.
 * getWebServiceLog copies the whole log, headed by device and user details, into a new timestamped
 * file for sending, and deleteWebServiceFiles wipes the files directory. The trimming flag is
 * shared state: while it is set, the append methods write nothing.
 */
package com.talleto.shiptrack.managers;

import android.content.Context;
import android.util.Log;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.utilities.DeviceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class STLogger {
    private static volatile STLogger stLogger;

    /**
     * Size threshold in bytes, compared with File.length(); it is checked only when the instance
     * is constructed, so the file can grow past it until the next process start.
     */
    private final static int LOG_FILE_LIMIT = 8000000;

    /**
     * Set by trimDebugLogFile while the log is being rewritten, so that the append methods skip
     * their write instead of adding to a file that is about to be replaced.
     */
    private boolean trimming = false;

    private Context currentContext;

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile STLogger instance;

    /**
     * Builds the instance on first use only; the second null check inside the lock stops two
     * racing threads from each constructing one.
     */
    public final static STLogger getInstance() {
        if (STLogger.instance == null) {
            synchronized (STLogger.class) {
                if (STLogger.instance == null)
                    STLogger.instance = new STLogger();
            }
        }
        return STLogger.instance;
    }

    /**
     * The context must be set before trimDebugLogFile runs, because the trim resolves the log path
     * through it.
     */
    private STLogger() {
        currentContext = ShiptrackApp.getAppContext();
        trimDebugLogFile();
    }

    public void logToConsole(String tag, String string) {
        Log.d(tag, string);
    }

    /**
     * Appends an entry with the method name and payload; if the file is missing, or a trim is in
     * progress, this entry is dropped and the method only tries to create the file, so the first
     * call after a wipe records nothing.
     */
    public void logWebServiceCall(String functionName, String data) {
        try {
            File webServicelogFile = new File(currentContext.getFilesDir(), "STWebServiceLog.txt");
            if (webServicelogFile.exists() && !this.trimming) {

                Date currentDate = new Date();

                try (FileOutputStream fileOutputStream = currentContext.openFileOutput("STWebServiceLog.txt", Context.MODE_APPEND)) {
                    String dataOut;
                    // Any payload carrying an inline PNG data URI, written plainly or with
                    // JSON-escaped slashes ("data:image\/png;base64,"), is replaced by a
                    // placeholder so that image bytes never bloat the log.
                    if (data.contains("data:image/png;base64,".replace("/", "\\/")) || data.contains("data:image/png;base64,")) dataOut = "<THIS DATA CONTAINS PICTURE(S)>";
                    else dataOut = data;
                    // Entry layout: Date.toString(), then CRLF and tab-indented "Web service
                    // method" and "Web service data" lines.
                    fileOutputStream.write((currentDate.toString() + "\r\n\tWeb service method : " + functionName + "\r\n\tWeb service data   : " + dataOut + "\r\n").getBytes());
                    fileOutputStream.flush();
                } catch (Exception e) {
                    logToConsole("logWebServiceCall", "File write exception: " + e.toString());
                    e.printStackTrace();
                }
            } else {
                try {
                    logToConsole("logWebServiceCall", "File create: STWebServiceLog.txt");
                    if (!webServicelogFile.createNewFile()){
                        logToConsole("logWebServiceCall", "Failed to create: STWebServiceLog.txt");
                    }
                }
                catch (Exception e){
                    logToConsole("logWebServiceCall", "File create exception: " + e.toString());
                }
            }
        } catch (Exception e) {
            logToConsole("logWebServiceCall", "Could not open Log File");
        }
    }

    /**
     * logMessage becomes the method field of the file entry, while functionName is used only as
     * the console tag; isError only switches the "Success result"/"Error result" prefix.
     */
    public void logLoginProgression(String functionName, String logMessage, String requestData, boolean isError) {
        String webServiceResult = String.format("Success result: %s", requestData);
        if (isError)
            webServiceResult = String.format("Error result: %s", requestData);
        logWebServiceCall(logMessage, webServiceResult);
        logToConsole(functionName, webServiceResult);
    }

    /**
     * Appends a process entry to the log file.
     *
     * @param klass    caller
     * @param function name of the function that's logging
     * @param str      message that will be logged
     */

    public void logProcess(Class klass, String function, String str) {
        try {
            File webServicelogFile = new File(currentContext.getFilesDir(), "STWebServiceLog.txt");
            if (webServicelogFile.exists() && !this.trimming) {

                Date currentDate = new Date();

                try (FileOutputStream fileOutputStream = currentContext.openFileOutput("STWebServiceLog.txt", Context.MODE_APPEND)) {
                    fileOutputStream.write((currentDate.toString() + "\r\n\tClass  : " + klass.getSimpleName() + "\r\n\tMethod : " + function + "\r\n\tLog    : " + str + "\r\n").getBytes());
                    fileOutputStream.flush();
                } catch (Exception e) {
                    logToConsole("logProcess", "File write Exception: " + e.toString());
                    e.printStackTrace();
                }
            } else {
                try {
                    logToConsole("logProcess", "Creating file: STWebServiceLog.txt");
                    if (!webServicelogFile.createNewFile()){
                        logToConsole("logProcess", "Failed to create: STWebServiceLog.txt");
                    }
                }
                catch (Exception e){
                    logToConsole("logProcess", "File create exception: " + e.toString());
                }
            }
        } catch (Exception e) {
            logToConsole("logProcess","Could not open log File");
        }
    }

    /**
     * Keeps the newer tail of an oversized log by copying it to tempLog.txt and swapping the
     * files.
     */
    private void trimDebugLogFile() {

        File webServicelogFile = new File(currentContext.getFilesDir(), "STWebServiceLog.txt");

        logToConsole("trimDebugLogFile", "Log file size: " + webServicelogFile.length());

        if (webServicelogFile.length() > LOG_FILE_LIMIT) {
            this.trimming = true;

            File tempLogFile = new File(currentContext.getFilesDir(), "tempLog.txt");

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(tempLogFile);
                PrintWriter pw = new PrintWriter(fileOutputStream);
                // The log is replaced only by a complete copy.
                boolean copied = false;
                try (InputStream inputStream = currentContext.openFileInput("STWebServiceLog.txt")) {

                    if (inputStream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        // Skips characters from the front, which drops the oldest entries: for a
                        // 9,000,000-byte file it skips (9,000,000 − 8,000,000) / 2 = 500,000,
                        // leaving roughly 8.5 MB. The first copied line may therefore start
                        // mid-entry.
                        bufferedReader.skip((webServicelogFile.length() - LOG_FILE_LIMIT) / 2);
                        String receiveString;

                        // readLine strips the original CRLF endings and println writes the
                        // platform separator, so copied lines change their line endings.
                        while ((receiveString = bufferedReader.readLine()) != null) {
                            pw.println(receiveString);
                        }
                        copied = true;
                    }
                } catch (FileNotFoundException e) {
                    logToConsole("logWebServiceCall", "File Not Found: " + e.toString());
                } catch (IOException e) {
                    logToConsole("logWebServiceCall", "File Read Exception: " + e.toString());
                }

                pw.flush();
                pw.close();
                fileOutputStream.close();

                logToConsole("trimDebugLogFile", "Temp log size: " + tempLogFile.length());

                // Deleting before renaming clears the target name for renameTo; if the read
                // failed, the original log is left untouched.
                if (copied) {
                    webServicelogFile.delete();
                    tempLogFile.renameTo(webServicelogFile);
                } else {
                    tempLogFile.delete();
                }

                this.trimming = false;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns the new file, even when the log could not be read; in that case the file is
     * empty because the usage header is written only after the log has been opened.
     */
    public File getWebServiceLog() {

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File filesDirectory = currentContext.getFilesDir();
        // The file name combines the current username and a yyyyMMdd_HHmmss timestamp, so each
        // export gets its own file beside the live log in the files directory.
        File logFile = new File(filesDirectory, "ShipTrack_Log_" + STSecurityManager.getInstance().getUsername() + "_" + timestamp + ".txt");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(logFile);
            PrintWriter pw = new PrintWriter(fileOutputStream);

            try (InputStream inputStream = currentContext.openFileInput("STWebServiceLog.txt")) {

                if (inputStream != null) {
                    pw.println(buildUsageInformationString(currentContext));
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString;

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        pw.println(receiveString);
                    }
                }
            } catch (FileNotFoundException e) {
                logToConsole("logWebServiceCall","File Not Found: " + e.toString());
            } catch (IOException e) {
                logToConsole("logWebServiceCall","File Read Exception: " + e.toString());
            }

            pw.flush();
            pw.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return logFile;
    }

    /**
     * Deletes the web service log file and all other files in the application files directory.
     */
    public void deleteWebServiceFiles() {
        File webServicelogFile = new File(currentContext.getFilesDir(), "STWebServiceLog.txt");
        webServicelogFile.delete();

        File directory = currentContext.getFilesDir();

        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                (new File(directory, children[i])).delete();
            }
        }
    }

    /**
     * Builds the header placed at the top of an exported log; the company falls back to an empty
     * string when the PROFILE_COMPANY_NAME_SETTING preference is unset.
     */
    private String buildUsageInformationString(Context context) {
        String usageInformation = "\r\nUsage information: "
                + "\r\n\tUsername                            : " + STSecurityManager.getInstance().getUsername()
                + "\r\n\tCompany                             : " + ShiptrackApp.getSharedPreferences().getString("PROFILE_COMPANY_NAME_SETTING","")
                + "\r\n\tShipTrack version                   : " + ShiptrackApp.getApplicationVersion(true)
                + "\r\n\tAndroid version                     : " + DeviceUtilities.getOSVersion()
                + "\r\n\tDevice manufacturer                 : " + DeviceUtilities.getDeviceManufacturer()
                + "\r\n\tDevice model                        : " + DeviceUtilities.getDeviceModel()
                + "\r\n\tAvailable RAM when sending logs (MB): " + DeviceUtilities.getCurrentlyAvailableRAMMegabyteCount(context)
                + "\r\n\r\n";

        return usageInformation;
    }
}
