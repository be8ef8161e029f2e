/*
 * Holds one log record and renders it as a line: a day-month-year 24-hour timestamp, an ERROR
 * marker for error level, then the message.
 */
package abbi.io.abbisdk;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class LogEntry{
    private int level;
    private String message;
    private long timeMillis;
    public LogEntry(int level, String message, long timeMillis){
        this.level = level;
        this.message = message;
        this.timeMillis = timeMillis;
    }

    @Override
    public String toString(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.timeMillis);
        String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
        // For non-error levels the middle slot is empty, which leaves two spaces between the colon
        // and the message.
        return String.format("%s : %s %s", date, (this.level == Log.ERROR ? "ERROR:" : "" ), this.message);
    }
}
