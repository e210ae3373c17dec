/*
 * Builds CSV exports for races, rallies and regularity rallies and passes the text to CSVUtils,
 * along with filename, mail title and mail message resources for the file and email. Each kind has
 * a list export, a single-item export and a private row generator. Both exports choose the
 * separator from CSVUtils.isCommaSeparator and write the header resource, with commas swapped for
 * semicolons when needed. They then append the generator's text. Each generator writes one summary
 * row per item followed by detail rows that repeat the item's name and leave unused columns empty.
 * Dates and times are formatted with the SimpleDateFormat instances the caller passes in.
 */
package com.fenriro.b55.utils;

import android.content.Context;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.entities.RaceSplit;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RallySplit;
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class CSVRacingUtils {

    // RACING

    public static void exportRacesCSV(Context context,
                                      List<Race> races,
                                      boolean isWatch,
                                      SimpleDateFormat sdfDate,
                                      SimpleDateFormat sdfTime) {
        // An empty list returns before anything is built, so no file or email is produced.
        if (races.size() == 0) {
            return;
        }
        // One flag drives both the row separator and the header rewrite, so the header and data
        // rows always use the same separator.
        boolean useComma = CSVUtils.isCommaSeparator(context);
        // 1. GET THE CHARACTER SEPARATOR
        String separator = useComma ? "," : ";";

        // The header resource is written with commas. When the semicolon separator is chosen,
        // every comma in it becomes a semicolon, so "A,B,C" becomes "A;B;C".
        StringBuilder csv = new StringBuilder();

        // 2. ADD THE TABLE HEADER
        csv.append(useComma ? context.getString(R.string.race_export_header) : context.getString(R.string.race_export_header)
                                                                                      .replace(",", ";")).append("\n");
        // The list position i is passed so watch exports can number each race. The departure
        // timestamp is formatted twice, once with each formatter, giving separate date and time
        // columns.
        for (int i = 0; i < races.size(); i++) {
            Race race = races.get(i);

            // 3. WRITE A ROW FOR EACH COLUMN
            String rowString = generateRace(context,
                                            isWatch,
                                            i,
                                            race,
                                            separator,
                                            sdfDate.format(new Date(race.getDepartureTimestamp())),
                                            sdfTime.format(new Date(race.getDepartureTimestamp())));
            csv.append(rowString);
        }

        // 4. SEND THE EMAIL
        CSVUtils.generateAndSendCSVFile(context,
                                        R.string.race_export_filename,
                                        R.string.race_export_mail_title,
                                        R.string.race_export_mail_message,
                                        csv.toString());
    }

    /**
     * Unlike the list export, there is no emptiness check. The position only affects the name, and
     * only when isWatch is set.
     */
    public static void exportRaceCSV(Context context,
                                     Race race,
                                     int position,
                                     boolean isWatch,
                                     SimpleDateFormat sdfDate,
                                     SimpleDateFormat sdfTime) {
        boolean useComma = CSVUtils.isCommaSeparator(context);
        // 1. GET THE CHARACTER SEPARATOR
        String separator = useComma ? "," : ";";

        // 3. WRITE A ROW FOR EACH COLUMN
        String rowString = generateRace(context,
                                        isWatch,
                                        position,
                                        race,
                                        separator,
                                        sdfDate.format(new Date(race.getDepartureTimestamp())),
                                        sdfTime.format(new Date(race.getDepartureTimestamp())));

        // The row is generated before the header is written. This order has no effect, since the
        // two are in separate builders and joined only here.
        StringBuilder csv = new StringBuilder();

        // 2. ADD THE TABLE HEADER
        csv.append(useComma ? context.getString(R.string.race_export_header) : context.getString(R.string.race_export_header)
                                                                                      .replace(",", ";")).append("\n");
        csv.append(rowString);

        // 4. SEND THE EMAIL
        CSVUtils.generateAndSendCSVFile(context,
                                        R.string.race_export_filename,
                                        R.string.race_export_mail_title,
                                        R.string.race_export_mail_message,
                                        csv.toString());
    }

    /**
     * Returns one summary row, then for each lap a lap row followed by that lap's split rows.
     * Every row begins with the same name.
     */
    private static String generateRace(Context context,
                                       boolean isWatch,
                                       int raceIndex,
                                       Race race,
                                       String separator,
                                       String date,
                                       String time) {
        // For watch data, the name comes from the format resource with the one-based position
        // padded to two digits: index 4 gives "05". Otherwise the race's own name is used.
        String name = isWatch ? String.format(context.getString(R.string.race_watch_list_format), String.format("%02d", raceIndex + 1))
                              : race.getName();

        // 3. WRITE A ROW FOR EACH COLUMN
        StringBuilder sb = new StringBuilder();

        sb.append(name);
        sb.append(separator);
        sb.append(date);
        sb.append(separator);
        sb.append(time);
        sb.append(separator);
        // The length unit here and the speed unit two fields later both follow isMiles, so they
        // always name the same system.
        sb.append(context.getString(race.isMiles() ? R.string.race_length_unit_mi : R.string.race_length_unit_km));
        sb.append(separator);
        sb.append(String.format(context.getString(R.string.formatter_three_decimals), race.getTotalLength()));
        sb.append(separator);
        sb.append(context.getString(race.isMiles() ? R.string.race_speed_unit_mph : R.string.race_speed_unit_kmh));
        sb.append(separator);
        sb.append(String.format(context.getString(R.string.formatter_two_decimals), race.getAverageSpeed()));
        sb.append(separator);
        // When the race overflows, the overflow text replaces only the total time; length and
        // average speed are still written.
        sb.append(race.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(race.getTotalTime(), true, true, true));
        // Six empty fields follow the eight filled ones, giving the summary row 14 fields, the
        // same count as the lap and split rows.
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append("\n");

        // 3. WRITE A ROW FOR EACH LAP
        for (int j = 0; j < race.getLaps().size(); j++) {
            // Lap row has the lap number in field 9, lap time in 10 and average speed in 11, with
            // 12 to 14 empty.
            RaceLap lap = race.getLaps().get(j);

            sb.append(name);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            // Lap numbers are one-based, so the first lap (j = 0) is written as 1.
            sb.append(j + 1);
            sb.append(separator);
            sb.append(lap.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(lap.getTotalTime(), true, true, true));
            sb.append(separator);
            // The lap speed is computed from race.getLength(), not from the getTotalLength() value
            // written in the summary row.
            sb.append(String.format(context.getString(R.string.formatter_two_decimals), lap.getAverageSpeed(race.getLength())));
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append("\n");

            // 3. WRITE A ROW FOR EACH SPLIT
            for (int k = 0; k < lap.getSplits().size(); k++) {
                // Split rows put the lap number in field 9 and leave 10 and 11 empty. They put the
                // one-based split number in 12, the split time in 13 and the segment time in 14,
                // with no trailing separator.
                RaceSplit split = lap.getSplits().get(k);

                sb.append(name);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(j + 1);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(k + 1);
                sb.append(separator);
                // A split's overflow flag replaces both its split time and its segment time.
                sb.append(split.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(split.getSplitTime(),
                                                                                                               true,
                                                                                                               true,
                                                                                                               true));
                sb.append(separator);
                sb.append(split.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(split.getSegmentTime(),
                                                                                                               true,
                                                                                                               true,
                                                                                                               true));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    // RALLYING

    public static void exportRalliesCSV(Context context,
                                        List<Rally> rallies,
                                        boolean isWatch,
                                        SimpleDateFormat sdfDate,
                                        SimpleDateFormat sdfTime) {
        // An empty list returns before any header is built, so nothing is sent.
        if (rallies.size() == 0) {
            return;
        }
        boolean useComma = CSVUtils.isCommaSeparator(context);
        // 1. GET THE CHARACTER SEPARATOR
        String separator = useComma ? "," : ";";

        StringBuilder csv = new StringBuilder();

        // 2. ADD THE TABLE HEADER
        csv.append(useComma ? context.getString(R.string.rally_export_header) : context.getString(R.string.rally_export_header)
                                                                                      .replace(",", ";")).append("\n");
        // Unlike races, the formatters themselves are passed down, because every stage row formats
        // its own departure time.
        for (int i = 0; i < rallies.size(); i++) {
            Rally rally = rallies.get(i);

            // 3. WRITE A ROW FOR EACH COLUMN
            String rowString = generateRally(context, isWatch, i, rally, separator, sdfDate, sdfTime);
            csv.append(rowString);
        }

        // 4. SEND THE EMAIL
        CSVUtils.generateAndSendCSVFile(context,
                                        R.string.rally_export_filename,
                                        R.string.rally_export_mail_title,
                                        R.string.rally_export_mail_message,
                                        csv.toString());
    }

    /**
     * No emptiness check here; the header and one rally block are always sent.
     */
    public static void exportRallyCSV(Context context,
                                      Rally rally,
                                      int position,
                                      boolean isWatch,
                                      SimpleDateFormat sdfDate,
                                      SimpleDateFormat sdfTime) {
        boolean useComma = CSVUtils.isCommaSeparator(context);
        // 1. GET THE CHARACTER SEPARATOR
        String separator = useComma ? "," : ";";

        // 3. WRITE A ROW FOR EACH COLUMN
        String rowString = generateRally(context, isWatch, position, rally, separator, sdfDate, sdfTime);

        StringBuilder csv = new StringBuilder();

        // 2. ADD THE TABLE HEADER
        csv.append(useComma ? context.getString(R.string.rally_export_header) : context.getString(R.string.rally_export_header)
                                                                                      .replace(",", ";")).append("\n");
        csv.append(rowString);

        // 4. SEND THE EMAIL
        CSVUtils.generateAndSendCSVFile(context,
                                        R.string.rally_export_filename,
                                        R.string.rally_export_mail_title,
                                        R.string.rally_export_mail_message,
                                        csv.toString());
    }

    /**
     * Returns a summary row of five filled fields followed by nine empty ones. Then, for each
     * stage, it writes a stage row and rows for all of that stage's splits except the last.
     */
    private static String generateRally(Context context,
                                        boolean isWatch,
                                        int position,
                                        Rally rally,
                                        String separator,
                                        SimpleDateFormat sdfDate,
                                        SimpleDateFormat sdfTime) {
        String name = isWatch ? String.format(context.getString(R.string.rally_watch_list_format), String.format("%02d", position + 1))
                              : rally.getName();

        // 3. WRITE A ROW FOR EACH COLUMN
        StringBuilder sb = new StringBuilder();

        sb.append(name);
        sb.append(separator);
        // Total time and actual total time both show the overflow text when the rally overflows.
        // The two penalty columns are always formatted.
        sb.append(rally.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(rally.getTotalTime(), true, true, true));
        sb.append(separator);
        sb.append(Utils.formatTime(rally.getTotalPenalty(), true, true, true));
        sb.append(separator);
        sb.append(Utils.formatTime(rally.getPenalty(), true, true, true));
        sb.append(separator);
        sb.append(rally.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(rally.getActualTotalTime(),
                                                                                                       true,
                                                                                                       true,
                                                                                                       true));
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);
        sb.append("\n");

        // 3. WRITE A ROW FOR EACH STAGE
        for (int j = 0; j < rally.getStages().size(); j++) {
            RallyStage stage = rally.getStages().get(j);

            sb.append(name);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            // Stage rows leave fields 2 to 5 empty and put the one-based stage number in field 6.
            // Its departure date and time follow in fields 7 and 8.
            sb.append(j + 1);
            sb.append(separator);
            sb.append(sdfDate.format(new Date(stage.getDepartureTimestamp())));
            sb.append(separator);
            sb.append(sdfTime.format(new Date(stage.getDepartureTimestamp())));
            sb.append(separator);
            // Field 9 is stage time plus penalty, field 10 the penalty alone and field 11 the
            // stage time alone. A time of 120 with a penalty of 10 gives 130, 10 and 120. Overflow
            // replaces fields 9 and 11 but not the penalty.
            sb.append(stage.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(stage.getTotalTime() + stage.getPenalty(),
                                                                                                           true,
                                                                                                           true,
                                                                                                           true));
            sb.append(separator);
            sb.append(Utils.formatTime(stage.getPenalty(), true, true, true));
            sb.append(separator);
            sb.append(stage.isOverflow() ? context.getString(R.string.general_overflow) : Utils.formatTime(stage.getTotalTime(),
                                                                                                           true,
                                                                                                           true,
                                                                                                           true));
            // Two empty fields close the stage row.
            sb.append(separator);
            sb.append(separator);
            sb.append("\n");

            // 3. WRITE A ROW FOR EACH SPLIT
            // the last split is left out
            for (int k = 0; k < stage.getSplits().size() - 1; k++) {
                // The loop bound is size() - 1. A stage with three splits writes rows for splits 1
                // and 2; a stage with one split or none writes no split rows, since the bound is
                // then 0 or -1.
                RallySplit split = stage.getSplits().get(k);

                sb.append(name);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                // Split rows repeat the stage number in field 6, leave 7 to 11 empty and put the
                // split number in 12. Split and segment times are formatted without any overflow
                // check.
                sb.append(j + 1);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(separator);
                sb.append(k + 1);
                sb.append(separator);
                sb.append(Utils.formatTime(split.getSplitTime(), true, true, true));
                sb.append(separator);
                sb.append(Utils.formatTime(split.getSegmentTime(), true, true, true));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    // REGULARITY RALLYING

    public static void exportRegRalliesCSV(Context context,
                                           List<RegRally> rallies,
                                           boolean isWatch,
                                           SimpleDateFormat sdfDate,
                                           SimpleDateFormat sdfTime) {
        // Besides an empty list, a watch export also stops when the first regularity rally has not
        // started. Only the first element is checked.
        if (rallies.size() == 0 || (isWatch && !rallies.get(0).isStarted())) {
            return;
        }
        boolean useComma = CSVUtils.isCommaSeparator(context);
        // 1. GET THE CHARACTER SEPARATOR
        String separator = useComma ? "," : ";";

        StringBuilder csv = new StringBuilder();

        // 2. ADD THE TABLE HEADER
        csv.append(useComma ? context.getString(R.string.regrally_export_header) : context.getString(R.string.regrally_export_header)
                                                                                           .replace(",", ";")).append("\n");
        // No list position is passed here, unlike the race and rally exports.
        for (int i = 0; i < rallies.size(); i++) {
            RegRally regRally = rallies.get(i);

            // 3. WRITE A ROW FOR EACH COLUMN
            String rowString = generateRegRally(context,
                                                isWatch,
                                                regRally,
                                                separator,
                                                sdfDate,
                                                sdfTime);
            csv.append(rowString);
        }

        // 4. SEND THE EMAIL
        CSVUtils.generateAndSendCSVFile(context,
                                        R.string.regrally_export_filename,
                                        R.string.regrally_export_mail_title,
                                        R.string.regrally_export_mail_message,
                                        csv.toString());
    }

    /**
     * Neither an emptiness check nor a started check is made here, so the header and this rally's
     * rows are always sent.
     */
    public static void exportRegRallyCSV(Context context,
                                         RegRally rally,
                                         boolean isWatch,
                                         SimpleDateFormat sdfDate,
                                         SimpleDateFormat sdfTime) {
        boolean useComma = CSVUtils.isCommaSeparator(context);
        // 1. GET THE CHARACTER SEPARATOR
        String separator = useComma ? "," : ";";

        // 3. WRITE A ROW FOR EACH COLUMN
        String rowString = generateRegRally(context, isWatch, rally, separator, sdfDate, sdfTime);

        StringBuilder csv = new StringBuilder();

        // 2. ADD THE TABLE HEADER
        csv.append(useComma ? context.getString(R.string.regrally_export_header) : context.getString(R.string.regrally_export_header)
                                                                                           .replace(",", ";")).append("\n");
        csv.append(rowString);

        // 4. SEND THE EMAIL
        CSVUtils.generateAndSendCSVFile(context,
                                        R.string.regrally_export_filename,
                                        R.string.regrally_export_mail_title,
                                        R.string.regrally_export_mail_message,
                                        csv.toString());
    }

    private static String generateRegRally(Context context,
                                           boolean isWatch,
                                           RegRally regRally,
                                           String separator,
                                           SimpleDateFormat sdfDate,
                                           SimpleDateFormat sdfTime) {
        // For watch data, every rally gets the plain format resource as its name, with no position
        // inserted.
        String name = isWatch ? context.getString(R.string.regrally_watch_list_format) : regRally.getName();
        StringBuilder sb = new StringBuilder();
        // This holds the rally's overflow flag for the summary row. Inside the loop below it is
        // reused for each child's flag.
        boolean isOverflow = regRally.isOverflow();

        sb.append(name);
        sb.append(separator);
        sb.append(sdfDate.format(new Date(regRally.getDepartureTimestamp())));
        sb.append(separator);
        sb.append(sdfTime.format(new Date(regRally.getDepartureTimestamp())));
        sb.append(separator);
        // Fields 4 to 6 depend on the rally kind. A split rally writes "-" in early and late and
        // its total difference in diff; a stage rally writes early and late totals and "-" in
        // diff. Overflow replaces only the fields that would hold a time, so an overflowing split
        // rally gives "-", "-" and the overflow text.
        sb.append(regRally.isSplit() ? "-" : isOverflow ? context.getString(R.string.general_overflow)
                                                        : Utils.formatTime(regRally.getTotalEarlyTime(), true, true, false));  // EARLY
        sb.append(separator);
        sb.append(regRally.isSplit() ? "-" : isOverflow ? context.getString(R.string.general_overflow)
                                                        : Utils.formatTime(regRally.getTotalLateTime(), true, true, false));  // LATE
        sb.append(separator);
        sb.append(regRally.isSplit() ? isOverflow ? context.getString(R.string.general_overflow)
                                                  : Utils.formatTime(regRally.getTotalDifferenceTime(), true, true, false) : "-"); // DIFF
        sb.append(separator);
        // The target total is always formatted, whether or not the rally overflows.
        sb.append(Utils.formatTime(regRally.getTotalTargetTime(), true, true, false)); // TARGET
        sb.append(separator);
        sb.append(isOverflow ? context.getString(R.string.general_overflow) : Utils.formatTime(regRally.getTotalMeasuredTime(),
                                                                                               true,
                                                                                               true,
                                                                                               false)); // MEASURED
        sb.append(separator);
        // The type field holds the split or stage label and is followed by three empty fields.
        sb.append(context.getString(regRally.isSplit() ? R.string.regrally_split : R.string.regrally_stage)); // TYPE
        sb.append(separator);
        sb.append(separator);
        sb.append(separator);

        sb.append("\n");

        // 3. WRITE A ROW FOR EACH STAGE/SPLIT
        for (int i = 0; i < regRally.getChilds().size(); i++) {
            RegRallyChild child = regRally.getChilds().get(i);
            // From here isOverflow holds the current child's flag; the rally's value is not read
            // again.
            isOverflow = child.isOverflow();

            sb.append(name);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            sb.append(separator);
            // Child rows leave fields 2 to 9 empty and put the one-based child index in field 10.
            // The target follows in 11, measured in 12 and difference in 13.
            sb.append(i + 1); // INDEX
            sb.append(separator);
            sb.append(Utils.formatTime(child.getTargetTime(), true, true, false)); // TARGET
            // For the measured and difference fields, an unachieved child shows the not-available
            // text whatever its overflow flag. An achieved child shows the overflow text or the
            // formatted time.
            sb.append(separator);
            // MEASURED
            sb.append(child.isAchieved() ? isOverflow ? context.getString(R.string.general_overflow)
                                                      : Utils.formatTime(child.getMeasuredTime(), true, true, false)
                                         : context.getString(R.string.regrally_detail_na));
            sb.append(separator);
            // DIFFERENCE
            sb.append(child.isAchieved() ? isOverflow ? context.getString(R.string.general_overflow)
                                                      : Utils.formatTime(child.getDifference(), true, true, false) :
                              context.getString(R.string.regrally_detail_na));

            // Each child row ends with a newline and no trailing separator.
            sb.append("\n");
        }

        return sb.toString();
    }
}
