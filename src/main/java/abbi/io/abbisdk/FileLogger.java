/*
 * Buffers formatted log lines in a fixed array and appends them to a file in the app's files
 * directory. The array is written when it fills, when the app leaves the foreground while debug
 * logging is on, or when a copy is requested. addEntry queues each store on a worker that is
 * created on first use. flushEntries hands the current array to an AsyncTask and swaps in a fresh
 * one, so the task owns the old array. One static semaphore serializes the append task, the tail
 * copy and the delete, because all three touch the same file.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLogger implements BroadcastBus.BroadcastListener{

    /**
     * Buffer capacity. Storing the 200th entry triggers flushEntries.
     */
    private int maxEntries = 200;
    /**
     * Static with one permit, so it is shared across all FileLogger instances. LogWriteTask,
     * getLogFile and clearLogFile all take it before touching the file.
     */
    @NonNull private static Semaphore fileLock = new Semaphore(1);
    @NonNull private static String logFileName = "WMLogger.txt";
    /**
     * Index of the next free slot in entries. It is reset to 0 whenever a fresh array replaces the
     * buffer.
     */
    private AtomicInteger entryCount = new AtomicInteger(0);
    private String[] entries;
    /**
     * Byte cap on the copy that getLogFile produces. The appended file itself is not trimmed in
     * this class.
     */
    private long maxLogBytes = 5000000;
    /**
     * Created by the first addEntry call and reused for every later entry.
     */
    @Nullable
    private WorkerThread2 flushHandler = null;

    public FileLogger(){
        entries = new String[maxEntries];
        // Lets onBroadcast flush buffered entries when the app reports it has left the foreground.
        BroadcastBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    /**
     * Both entry.toString() and the array store run inside the posted runnable, not on the
     * caller's thread.
     */
    public void addEntry( @NonNull final LogEntry entry){
        if (flushHandler == null){
            flushHandler = new WorkerThread2("FileLogger");
        }
        flushHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAndIncrement returns the old count as the slot and then bumps it. For
                    // example, with 199 entries stored, the new entry lands in slot 199, the count
                    // becomes 200, and the check below flushes.
                    entries[entryCount.getAndIncrement()] = entry.toString();
                    if (entryCount.get() == maxEntries)  {
                        flushEntries();
                    }
                } catch (Exception e) {
                    // Any exception from formatting or storing is logged through Logger instead of
                    // escaping into the worker.
                    Logger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * No lock is taken here. LogWriteTask acquires the file lock when it actually runs in the
     * background.
     */
    private void flushEntries(){
        new LogWriteTask().execute(entries);
        // The task keeps the old array object, so later entries go into a new array and never mix
        // with the batch being written.
        entries = new String[maxEntries];
        entryCount.set(0);
    }

    private void copyTail(File source, @NonNull File target){
        try {
            RandomAccessFile raf = new RandomAccessFile(source, "r");
            // Starts at (length - cap) when the file is larger than the cap, otherwise at 0. For
            // example, a 7,000,000-byte file seeks to 2,000,000 and copies the last 5,000,000
            // bytes, while a 3,000-byte file is copied whole.
            raf.seek((raf.length() - maxLogBytes) > 0
                    ? (raf.length() - maxLogBytes) : 0);
            OutputStream output;
            // Opened without the append flag, so each copy truncates and replaces the previous
            // copy file.
            output = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int r;
            // read returns -1 at end of file, so the loop stops on any count that is not positive.
            while ((r = raf.read(buffer)) > 0) {
                output.write(buffer, 0, r);
            }
            output.close();
            raf.close();
        } catch (Exception e) {
            Log.e("Guide", "Problem on copying log file: " + e.getMessage());
        }
    }

    /**
     * Static, so it touches only static fields of FileLogger plus the array passed to execute.
     */
    static class LogWriteTask extends AsyncTask<String[], Void, Void> {
        private LogWriteTask() {}

        @Nullable
        @Override
        protected Void doInBackground(String[]... arrayEntries) {
            // Only the first varargs element is read; flushEntries passes exactly one array.
            String[] entries = arrayEntries[0];
            if (entries == null){
                return null;
            }
            // Without an application context nothing is written, and this batch of entries is
            // dropped.
            Context context = SdkCore.getApplication();
            if (context != null) {
                try {
                    // Blocks while a copy or delete holds the lock. On interruption it returns
                    // before the try block, so it never releases a permit it did not take.
                    fileLock.acquire();
                } catch (InterruptedException e) {
                    Log.e("Guide", "Problem on writing to log file: " + e.getMessage());
                    return null;
                }
                FileOutputStream fos = null;
                try {
                    File logFile = new File(context.getFilesDir(), logFileName);
                    if (!logFile.exists()){
                        logFile.createNewFile();
                    }
                    // Append mode, so each flush adds its lines to the end of the existing file.
                    fos = new FileOutputStream(logFile, true);
                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    for (String entry : entries){
                        // Flushes triggered by getLogFile or onBroadcast can pass a partly filled
                        // array. Its unused slots are null and are skipped here.
                        if (entry != null) {
                            osw.append(entry);
                            osw.append("\n");
                        }
                    }
                    // Closing the writer pushes its buffered characters into fos. The second close
                    // in finally acts on an already closed stream.
                    osw.close();
                    fos.close();
                } catch (Exception e) {
                    Log.e("Guide", "Problem on writing to log file: " + e.getMessage());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Released in finally, so the permit is returned whether the write succeeded
                    // or failed.
                    fileLock.release();
                }
            }
            return null;
        }
    }

    /**
     * Flushes the buffer first, then copies the tail of the log into a "copy_"-prefixed file under
     * the lock. Returns null when there is no current activity.
     */
    @Nullable
    public File getLogFile(){
        File copyFile = null;
        try {
            flushEntries();
            fileLock.acquire();
            // getFilesDir is per application, so this activity context resolves to the same file
            // the write task appends to.
            Context context = SdkManager.getInstance().getCurrentActivity();
            if (context != null) {
                File logFile = new File(context.getFilesDir(), logFileName);
                copyFile = new File(context.getFilesDir(), "copy_" + logFileName);
                copyTail(logFile, copyFile);
            }
        } catch (Exception e) {
            Log.e("Guide", "Problem on getting log file: " + e.getMessage());
        } finally {
            fileLock.release();
        }
        return copyFile;
    }

    /**
     * The lock makes the delete wait for any running append. If there is no current activity,
     * neither the file nor the buffer is cleared.
     */
    public void clearLogFile(){
        try {
            fileLock.acquire();
            Context context = SdkManager.getInstance().getCurrentActivity();
            if (context != null) {
                File logFile = new File(context.getFilesDir(), logFileName);
                logFile.delete();
                // Discards unflushed entries so they are not written into a new file after the
                // delete.
                entries = new String[maxEntries];
                entryCount.set(0);
            }
        } catch (Exception e) {
            Log.e("Guide", "Problem on getting log file: " + e.getMessage());
        } finally {
            fileLock.release();
        }
    }

    @Override
    public void onBroadcast(@NonNull String key, @NonNull Bundle payload) {
        // A missing flag defaults to true, meaning "foreground", so only an explicit false
        // flushes, and only while debug logging is on.
        if (key.equals("walkme.sdk.IS_APP_FOREGROUND") && !payload.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)
         && Logger.debugEnabled) {
            try {
                flushEntries();
            } catch (Exception e) {
                Log.e("Guide", "Problem on saveAllEntries: " + e.getMessage());
            }
        }
    }

}
