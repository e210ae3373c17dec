/*
 * Builds CSV text from timed runs and shares it as a file. Both export entry points choose
 * resource strings according to whether the run is a lap timer, and write a header whose commas
 * become semicolons when the separator preference says so. They then append the rows that
 * generateRun produces for each run. generateAndSendCSVFile writes the finished text into the
 * external cache directory and opens a share chooser through a FileProvider URI. isCommaSeparator
 * supplies the separator choice and defaults to a comma.
 */
package com.fenriro.b55.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.entities.Run;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class CSVUtils {

    /**
     * Exports a single run using the singular header resource; passing run number 0 makes
     * generateRun leave out the run-number column on every row.
     */
    public static void exportChronoWatchCSV(Context ctx, Run chronoRun, SimpleDateFormat formatDate, SimpleDateFormat formatTime) {
        boolean isComma = isCommaSeparator(ctx);
        String sep = isComma ? "," : ";";
        String formatString;
        int headerResId;
        int fileNameResId;
        int subjectResId;
        int messageResId;
        if (chronoRun.isLapTimer()) {
            formatString = ctx.getString(R.string.laptimer_watch_format);
            headerResId = R.string.laptimer_export_run_header;
            fileNameResId = R.string.laptimer_export_filename;
            subjectResId = R.string.laptimer_export_mail_title;
            messageResId = R.string.laptimer_export_mail_message;
        } else {
            formatString = ctx.getString(R.string.chronoadd_list_split);
            headerResId = R.string.chronoadd_export_run_header;
            fileNameResId = R.string.chronoadd_export_filename;
            subjectResId = R.string.chronoadd_export_mail_title;
            messageResId = R.string.chronoadd_export_mail_message;
        }

        // Header resources are comma-separated, so in semicolon mode every comma in the header
        // text is swapped, turning "a,b,c" into "a;b;c".
        String header = isComma ? ctx.getString(headerResId) : ctx.getString(headerResId).replace(",", ";");
        StringBuilder value = new StringBuilder();
        value.append(header);
        value.append("\n");
        // The date and time of the run's start are joined with a space, and this same string is
        // repeated in the date column of every row of the run.
        value.append(generateRun(ctx, 0, chronoRun, formatDate.format(new Date(chronoRun.getStartTimestamp())) + " " + formatTime.format(new Date(chronoRun.getStartTimestamp())), formatString, sep));

        generateAndSendCSVFile(ctx, fileNameResId, subjectResId, messageResId, value.toString());
    }

    /**
     * The first run decides the header, file name and label format for the whole export, so the
     * list needs at least one run; an empty list fails at get(0).
     */
    public static void exportChronoPhoneCSV(Context ctx, List<Run> chronoRuns, SimpleDateFormat formatDate, SimpleDateFormat formatTime) {
        boolean isComma = isCommaSeparator(ctx);
        String sep = isComma ? "," : ";";
        String formatString;
        int headerResId;
        int fileNameResId;
        int subjectResId;
        int messageResId;
        if (chronoRuns.get(0).isLapTimer()) {
            formatString = ctx.getString(R.string.laptimer_watch_format);
            headerResId = R.string.laptimer_export_runs_header;
            fileNameResId = R.string.laptimer_export_filename;
            subjectResId = R.string.laptimer_export_mail_title;
            messageResId = R.string.laptimer_export_mail_message;
        } else {
            formatString = ctx.getString(R.string.chronoadd_list_split);
            headerResId = R.string.chronoadd_export_runs_header;
            fileNameResId = R.string.chronoadd_export_filename;
            subjectResId = R.string.chronoadd_export_mail_title;
            messageResId = R.string.chronoadd_export_mail_message;
        }

        String header = isComma ? ctx.getString(headerResId) : ctx.getString(headerResId).replace(",", ";");
        StringBuilder value = new StringBuilder();
        value.append(header);
        value.append("\n");

        for (int numRun = 0; numRun < chronoRuns.size(); numRun++) {
            Run chronoRun = chronoRuns.get(numRun);
            // Runs are numbered from 1 because generateRun treats 0 as "no run-number column".
            value.append(generateRun(ctx, numRun + 1, chronoRun, formatDate.format(new Date(chronoRun.getStartTimestamp())) + " " + formatTime.format(new Date(chronoRun.getStartTimestamp())), formatString, sep));
        }

        generateAndSendCSVFile(ctx, fileNameResId, subjectResId, messageResId, value.toString());
    }

    /**
     * Returns one row per chrono, then a total row, plus distance and speed rows when a non-lap
     * run has no chronos. Columns are an optional run label, the start date, the chrono label, a
     * split value (non-lap runs only) and the global time.
     */
    private static String generateRun(Context ctx, int numRun, Run chronoRun, String startDate, String formatString, String sep) {
        List<Chrono> chronoList = chronoRun.getChronos();
        StringBuilder value = new StringBuilder();
        String runNumber = "";
        if (numRun != 0) {
            // The run number is zero-padded before being inserted into the label format, so run 3
            // becomes "03".
            runNumber = String.format(ctx.getString(R.string.chrono_phone_format), String.format("%02d", numRun));
        }

        for (int i = 0; i < chronoList.size(); i++) {
            Chrono chrono = chronoList.get(i);

            if (numRun != 0) {
                value.append(runNumber);
                value.append(sep);
            }

            value.append(startDate);
            value.append(sep);
            value.append(String.format(formatString, String.format("%02d", chrono.getChronoNumber())));
            if (!chronoRun.isLapTimer()) {
                value.append(sep);
                // The first chrono has nothing before it, so its split equals its own elapsed
                // time.
                if (i == 0) {
                    // Times of 100 hours or more are written as the overflow string instead of a
                    // formatted time.
                    value.append((chrono.getHour() < 100) ? Utils.formatTime(chrono.getHour(), chrono.getMinute(), chrono.getSecond(), chrono.getHundredth()) : ctx.getString(R.string.general_overflow));
                } else {
                    // For later chronos the split is the segment between the previous chrono and
                    // this one; the overflow test still checks this chrono's hour, not the split.
                    int splitTime = Utils.getSegmentTime(chronoList.get(i - 1), chrono);
                    value.append((chrono.getHour() < 100) ? Utils.formatTime(splitTime, true, true, true) : ctx.getString(R.string.general_overflow));
                }
            }
            //Global
            value.append(sep);
            value.append((chrono.getHour() < 100) ? Utils.formatTime(chrono.getHour(), chrono.getMinute(), chrono.getSecond(), chrono.getHundredth()) : ctx.getString(R.string.general_overflow));

            value.append("\n");
        }
        ChronoSummaryTotal totalTime = chronoRun.getChronoSummaryTotal();
        // For a non-lap run with no chronos the total row gets the no-split label; otherwise it is
        // numbered as the next chrono, so four chronos give label "05".
        String placeholder = (!chronoRun.isLapTimer() && chronoList.size() == 0) ? ctx.getString(R.string.chronoadd_nosplit_total_time) : String.format(formatString, String.format("%02d", chronoList.size() + 1));

        String totalParam = (totalTime.getHour() < 100) ? Utils.formatTime(totalTime.getHour(), totalTime.getMinute(), totalTime.getSecond(), totalTime.getHundredth()) : ctx.getString(R.string.general_overflow);
        // Computed before the total row is appended, because the extra distance and speed rows
        // below depend on it.
        boolean isNoSplit = !chronoRun.isLapTimer() && chronoList.size() == 0;
        if (numRun != 0) {
            value.append(runNumber);
            value.append(sep);
        }
        value.append(startDate);
        value.append(sep);
        //Name of chrono
        if (chronoRun.isLapTimer()) {
            value.append(ctx.getString(R.string.chrono_list_total_time));
        } else {
            value.append(placeholder);
        }
        //Value for split
        if (!chronoRun.isLapTimer() && chronoList.size() > 0) {
            // The final split runs from the last chrono to the run total, and it reuses
            // placeholder after the label has already been appended.
            int splitTime = Utils.getSegmentTime(chronoList.get(chronoList.size() - 1), totalTime);
            placeholder = (totalTime.getHour() < 100) ? Utils.formatTime(splitTime, true, true, true) : ctx.getString(R.string.general_overflow);
            value.append(sep);
            value.append(placeholder);
        }
        //Value for Global (total)
        value.append(sep);
        value.append(totalParam);
        value.append("\n");
        // The distance and speed rows repeat the same leading columns but carry only two trailing
        // fields, so these rows are shorter than split rows.
        if (isNoSplit) {
            int unitTotalValue = Utils.getDistanceUnitId(chronoRun.getChronoSummaryDistance().getUnit());
            // Overflow here is decided by the total time, so a run of 100 hours or more hides its
            // distance as well.
            String valueTotalDistance = (totalTime.getHour() < 100) ? chronoRun.getChronoSummaryDistance().getDistance() + " " + ctx.getString(unitTotalValue) : ctx.getString(R.string.general_overflow);
            if (numRun != 0) {
                value.append(runNumber);
                value.append(sep);
            }

            value.append(startDate);
            value.append(sep);
            value.append(ctx.getString(R.string.chronoadd_nosplit_total_distance));
            //Value for total distance
            value.append(sep);
            value.append(valueTotalDistance);
            value.append("\n");

            int unitSpeedValue = Utils.getSpeedUnitId(chronoRun.getChronoSummaryDistance().getUnit());
            // The tachymeter value is divided by 100 as a float, so 1250 is written as 12.5
            // followed by the speed unit.
            String valueTotalSpeed = (totalTime.getHour() < 100) ? (chronoRun.getChronoSummaryDistance().getTachymeter() / 100f) + " " + ctx.getString(unitSpeedValue) : ctx.getString(R.string.general_overflow);
            if (numRun != 0) {
                value.append(runNumber);
                value.append(sep);
            }

            value.append(startDate);
            value.append(sep);
            value.append(ctx.getString(R.string.chronoadd_nosplit_total_speed));
            value.append(sep);

            value.append(valueTotalSpeed);
            value.append("\n");
        }

        return value.toString();
    }

    public static boolean isCommaSeparator(Context context) {
        // Reads the app's private preferences; when the key is absent, the default true selects a
        // comma.
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);
        return prefs.getBoolean(Constants.PREFS_CSV_FORMAT_IS_COMMA, true);
    }

    public static void generateAndSendCSVFile(Context context, int titleFileName, int titleSubject, int titleMessage, String message) {
        // Locale.US keeps the file-name stamp as eight ASCII digits for year, month and day,
        // whatever the device locale; the file-name resource must contain a format placeholder for
        // it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String nameFile = String.format(context.getString(titleFileName), dateFormat.format(new Date(System.currentTimeMillis())));
        String subject = context.getString(titleSubject);
        String messageMail = context.getString(titleMessage);

        File fileToShare = new File(context.getExternalCacheDir() + File.separator + nameFile);
        // Write failures are only logged, and the share intent below is still built and started
        // with the same file.
        try {
            fileToShare.createNewFile();
            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(fileToShare), "UTF-8"));
            bw.write(message);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            Timber.e("FILE WRITING ERROR: " + e.getMessage());
        }

        // The authority is the package name plus ".provider"; FileProvider resolves it against a
        // declared provider and turns the cache file into a content URI.
        Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", fileToShare);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Without this read grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/plain");
        // The chooser title comes from a resource, and the user picks which app receives the file
        // and subject.
        context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.general_message_export_csv)));
    }
}
