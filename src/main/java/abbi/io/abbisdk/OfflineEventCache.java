/*
 * Buffers JSON events in memory and writes each full batch, or whatever flush finds pending, as
 * one encrypted file under the app's files directory, named by Unix seconds. readOldestBatch
 * decrypts the file with the earliest last-modified time back into a JSONArray, and
 * deleteOldestFile removes that same file. The static eventsDir and calendar are shared by all
 * instances. Writes go through AsyncExecutor.executeSerial, while every deletion starts its own
 * Thread. A maxFiles or batchSize of zero disables caching and wipes stored files.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineEventCache {

    @Nullable
    private EventEncryptor encryptor;
    /**
     * Static, so it holds whatever path the last constructor that found a context stored; while it
     * is null or empty, listing, writing and reading all return early.
     */
    @Nullable
    private static String eventsDir;
    private int maxAgeDays; // cleanup events after x days
    private int maxFiles; // maximum number of event files to store
    private int batchSize; // max size of batched events within a file
    private boolean disabled; // is caching disabled (feature flag)
    private ArrayList<JSONObject> pendingEvents2;
    /**
     * Mutated through setTime by writeEncryptedBatch and isExpired, which can run on different
     * threads; the values read back are epoch milliseconds, so the UTC zone does not change them.
     */
    private static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    public OfflineEventCache(int maxAgeDays, int maxFiles, int batchSize) {
        Context ctx;

        // The application context comes first and the current activity is the fallback; with
        // neither, encryptor stays null, so batches are neither written nor decrypted.
        final Application app = ABBI.getApp();
        if (app != null) {
            ctx = app.getApplicationContext();
        } else {
            ctx = SdkManager.getInstance().getCurrentActivity();
        }

        if (null != ctx) {
            this.encryptor = new EventEncryptor(ctx);
            final String path = ctx.getFilesDir().toString() + "/events";
            eventsDir = path;
        }

        pendingEvents2 = new ArrayList<>();
        this.maxAgeDays = maxAgeDays;
        this.maxFiles = maxFiles;
        this.batchSize = batchSize;

        // A zero limit turns the cache off: stored files are deleted in the background, addEvent
        // ignores new events, and the expiry pass below is skipped.
        if (this.maxFiles == 0 || this.batchSize == 0) {
            deleteAllFiles();
            disabled = true;
            return;
        }

        // Runs on its own thread, so the constructor returns before expired files are gone.
        deleteExpiredFiles();
    }

    private void deleteAllFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logInfo("Offline - feature flag - delete all files");
                    // Null covers both a missing directory and an empty one.
                    File[] events = listEventFiles();
                    if (events == null || events.length == 0) {
                        return;
                    }

                    for (File file : events) {
                        file.delete();
                    }
                } catch (Exception e) {
                    Logger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }

            }
        }).start();
    }

    /**
     * Remove the events that were created outside of the allotted time frame
     */
    private void deleteExpiredFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] events = listEventFiles();
                    if (events == null || events.length == 0) {
                        return;
                    }
                    for (File file : events) {

                        if (isExpired(file)) {
                            file.delete();
                            Logger.logInfo("Offline - deleted a file older than max days allowed");
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    public synchronized void addEvent(@NonNull JSONObject event) {
        try {
            if (disabled) {
                return;
            }
            // The caller's object is changed in place, and the same instance is kept in the
            // pending list.
            event.put("offline", "1");
            pendingEvents2.add(event);
            Logger.logInfo("Offline - added event of type: " + event.optString("type"));
            // Equality, not "at least": with batchSize 3 the third event triggers a write and
            // empties the list. A negative batchSize never matches, so events then leave only
            // through an explicit flush.
            if (pendingEvents2.size() == this.batchSize) {
                this.flush();
            }
        } catch (Exception ex) {
            Logger.logError("Could not add offline event: " + ex.getLocalizedMessage());
        }
    }

    public synchronized void flush() {
        if (pendingEvents2.size() > 0) {
            final String json = toJsonString(pendingEvents2); // need to make a copy for async, so clear the original object immediately
            pendingEvents2.clear();
            AsyncExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    writeEncryptedBatch(json);
                }
            });
        }
    }

    private void writeEncryptedBatch(@NonNull String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        // Starts a thread and does not wait for it; at most one oldest file is removed per batch,
        // judged by the count before this batch's file exists.
        trimToMaxSize();

        try {

            if (TextUtils.isEmpty(eventsDir)) {
                return;
            }
            // Creates the events directory if it is missing; the mkdirs result is not checked.
            final File file2 = new File(eventsDir);
            file2.mkdirs();

            calendar.setTime(new Date());
            // The file name is the current Unix time in seconds; if that name is already taken, the
            // next free second is used so an earlier batch is not overwritten.
            long seconds = calendar.getTimeInMillis() / 1000;
            while (new File(eventsDir + "/" + seconds).exists()) {
                seconds++;
            }
            final String filename = Long.toString(seconds);

            if (null == encryptor) {
                return;
            }

            // An empty encryption result writes nothing, and flush has already cleared the pending
            // list, so that batch is not kept anywhere.
            final String encrypted = encryptor.encrypt(json);
            if (!TextUtils.isEmpty(encrypted)) {
                writeFile(eventsDir + "/" + filename, encrypted);
            }
        } catch (JSONException e) {
            Logger.logError("Couldn't create events directory: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.logError("Couldn't encrypt events file: " + e.getLocalizedMessage());
        }
    }

    private String toJsonString(@NonNull ArrayList<JSONObject> events) {
        // Wraps the list in a JSONArray, giving one JSON array text per batch.
        JSONArray jsonArray = new JSONArray(events);
        return jsonArray.toString();
    }

    /**
     * Uses the same instance lock as addEvent and flush, so a write on the executor waits while
     * either of them runs.
     */
    private synchronized void writeFile(@NonNull String path, @NonNull String data) {
        try {
            // FileWriter truncates any existing file; the name chosen above was free when it was
            // checked.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(path));
            bufferedWriter.write(data);
            bufferedWriter.close();
            Logger.logInfo("Offline - flushed events to file successfully");
        } catch (Exception e) {
            Logger.logError("Couldn't write events to file: " + e.getLocalizedMessage());
        }

    }

    @Nullable
    private File[] listEventFiles() {
        if (TextUtils.isEmpty(eventsDir)) {
            return null;
        }

        File[] events;

        File f = new File(eventsDir);
        // listFiles gives null when the path is not a directory or cannot be read.
        events = f.listFiles();

        if (events == null || events.length == 0) {
            return null;
        }

        //sort by last modified date, oldest first
        Arrays.sort(events, new Comparator() {
            public int compareByModified(@NonNull File o1, @NonNull File o2) {
                return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
            }

            @Override
            public int compare(@NonNull Object a, @NonNull Object b) {
                return compareByModified((File) a, (File) b);
            }
        });

        return events;
    }

    @Nullable
    public JSONArray readOldestBatch() {
        try {
            File[] fileList = listEventFiles();
            if (fileList == null || fileList.length == 0) {
                return null;
            }

            if (TextUtils.isEmpty(eventsDir)) {
                return null;
            }

            // Oldest by last-modified time. The file is not removed here, so repeated calls return
            // the same batch until deleteOldestFile runs.
            File file = fileList[0]; // read the oldest file
            final String filename = file.getName();

            // The whole file goes into one buffer sized by its length and is decoded with the
            // platform default charset.
            final byte[] buffer = new byte[(int) file.length()];
            FileInputStream inputStream = new FileInputStream(eventsDir + "/" + filename);
            try {
                inputStream.read(buffer);
            } finally {
                inputStream.close();
            }
            String encryptedBatch = new String(buffer);

            if (null == encryptor) {
                return null;
            }

            final String decrypted = encryptor.decrypt(encryptedBatch);

            // A decrypted string that is not a JSON array throws JSONException, which is caught
            // below and returns null.
            return new JSONArray(decrypted);

        } catch (IOException | JSONException e) {
            Logger.logError("Couldn't read events from file: " + e.getLocalizedMessage());
            return null;
        } catch (Exception e) {
            Logger.logError("Couldn't decrypt events file: " + e.getLocalizedMessage());
            return null;
        }
    }

    private boolean isExpired(@NonNull File file) {
        Date filedate = new Date(file.lastModified());
        calendar.setTime(new Date());
        Date now = calendar.getTime();
        // Both instants are truncated to whole days since the epoch before subtracting. For
        // example, a file on day 100 and now on day 103 gives 3, which is expired when maxAgeDays
        // is 2 but not when it is 3.
        final long daysDiff = (int) (now.getTime() / (1000 * 60 * 60 * 24)) - (int) (filedate.getTime() / (1000 * 60 * 60 * 24));
        return (daysDiff > this.maxAgeDays);
    }

    /**
     * The lock covers only starting the thread; the count check and the deletion run later without
     * it.
     */
    private synchronized void trimToMaxSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isOverCapacity()) {
                        return;
                    }
                    File[] events = listEventFiles();
                    if (events == null || events.length <= 0) {
                        return;
                    }
                    // Deletes exactly one file even if the count exceeds maxFiles by more.
                    events[0].delete(); // delete the oldest file
                    Logger.logInfo("Offline - deleted a file after reaching max size allowed");
                } catch (Exception e) {
                    Logger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();

    }

    private boolean isOverCapacity() {
        File[] events = listEventFiles();
        if (events == null) {
            return false;
        }
        // Strictly greater: with maxFiles 5, six files must exist before one is removed.
        return events.length > this.maxFiles;
    }

    /**
     * Returns before the deletion happens, so a readOldestBatch called right away may still see
     * the same file.
     */
    public void deleteOldestFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] events = listEventFiles();
                    if (events == null || events.length == 0) {
                        return;
                    }
                    events[0].delete();
                } catch (Exception e) {
                    Logger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }
}
