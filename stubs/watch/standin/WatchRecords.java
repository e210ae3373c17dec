/*
 * Stand-in for the watch, a Bluetooth LE device: not a model of its firmware. The recorded data
 * only a watch produces (chrono run, lap-timer run, races, rallies, reg rally), put in by the run
 * through plain methods, streamed on CHRONO_COMMAND 1/3 and RACING_COMMAND 1/3/8 in the packets
 * BluetoothService.handleChrono/handleRace/handleRally/handleRegRally parse, and changed by the
 * app's delete, length, penalty and fixed-time commands and its reg rally configuration.
 * Times: hundredths of a second for measured times; seconds for timestamps, penalties, fixed
 * times and reg rally times.
 */
package standin;

import com.fenriro.b55.bluetooth.CharFenriroExtended;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static standin.StandInWatch.bytes;
import static standin.StandInWatch.filled;
import static standin.StandInWatch.u24;

public class WatchRecords {

    private static final int MAX_RACES = 5;
    private static final int MAX_RALLIES = 5;

    private final StandInWatch watch;

    // Chrono runs: times (chrono: cumulative splits, lap timer: laps), total, start, distance.
    private static class Run {
        long start;
        long total;
        long[] times;
        int unit;
        int distance;
    }

    private static class Race {
        long departure;
        int length;
        boolean miles;
        final List<long[]> laps = new ArrayList<>();
    }

    private static class Stage {
        long departure;
        long penalty;
        long fixedTime = -1;
        long[] splits;
    }

    private static class Rally {
        long penalty;
        final List<Stage> stages = new ArrayList<>();
    }

    private static class RegRally {
        long departure;
        boolean split;
        final List<long[]> children = new ArrayList<>(); // {target, measured or -1}
    }

    private Run chronoRun;
    private Run lapTimerRun;
    private final List<Race> races = new ArrayList<>();
    private final List<Rally> rallies = new ArrayList<>();
    private RegRally regRally;

    WatchRecords(StandInWatch watch) {
        this.watch = watch;
    }

    // *******************************************
    // PUT IN BY THE RUN
    // *******************************************

    /**
     * The chrono run (replaces the one held): start (Unix s), total and cumulative split times
     * (1/100 s, at most 50). Distance and unit are taken from the chrono settings held now.
     */
    public void setChronoRun(long startSeconds, long totalHundredths, long... splitHundredths) {
        chronoRun = run(startSeconds, totalHundredths, splitHundredths);
    }

    /** The lap-timer run (replaces the one held): start (Unix s) and lap times (1/100 s, at most 50). */
    public void setLapTimerRun(long startSeconds, long... lapHundredths) {
        long total = 0;
        for (long lap : lapHundredths) {
            total += lap;
        }
        lapTimerRun = run(startSeconds, total, lapHundredths);
    }

    private Run run(long start, long total, long[] times) {
        if (times.length > 50) {
            throw new IllegalArgumentException("at most 50 times");
        }
        Run run = new Run();
        run.start = start;
        run.total = total;
        run.times = times.clone();
        byte[] settings = watch.chronoAddBytes();
        run.unit = settings[0] & 0x07;
        run.distance = Math.min(0x1FFF, (settings[1] & 0xFF) << 8 | (settings[2] & 0xFF));
        return run;
    }

    /**
     * Adds a race (at most 5) and returns its number: departure (Unix s), length and unit, and its
     * laps, each the lap's split times cumulative from the lap start (1/100 s). A race needs a
     * lap with a split (the app picks a best lap when the race closes).
     */
    public int addRace(long departureSeconds, int length, boolean miles, long[]... laps) {
        if (races.size() >= MAX_RACES) {
            throw new IllegalArgumentException("at most " + MAX_RACES + " races");
        }
        if (laps.length == 0 || laps.length > 80) {
            throw new IllegalArgumentException("a race needs 1 to 80 laps");
        }
        Race race = new Race();
        race.departure = departureSeconds;
        race.length = length;
        race.miles = miles;
        for (long[] lap : laps) {
            if (lap.length == 0) {
                throw new IllegalArgumentException("a lap needs a split");
            }
            race.laps.add(lap.clone());
        }
        races.add(race);
        return races.size() - 1;
    }

    /** Adds a rally (at most 5) with its penalty (s) and returns its number; then give it stages with addRallyStage. */
    public int addRally(long penaltySeconds) {
        if (rallies.size() >= MAX_RALLIES) {
            throw new IllegalArgumentException("at most " + MAX_RALLIES + " rallies");
        }
        Rally rally = new Rally();
        rally.penalty = penaltySeconds;
        rallies.add(rally);
        return rallies.size() - 1;
    }

    /** Adds a stage to a rally: departure (Unix s), penalty (s), cumulative splits (1/100 s, at least one). */
    public void addRallyStage(int rally, long departureSeconds, long penaltySeconds, long... splitHundredths) {
        if (splitHundredths.length == 0 || rallies.get(rally).stages.size() >= 50) {
            throw new IllegalArgumentException("a stage needs a split; at most 50 stages");
        }
        Stage stage = new Stage();
        stage.departure = departureSeconds;
        stage.penalty = penaltySeconds;
        stage.splits = splitHundredths.clone();
        rallies.get(rally).stages.add(stage);
    }

    /** Gives a stage of a rally a fixed time (s), as the watch's fixed-time entry does. */
    public void setRallyStageFixedTime(int rally, int stage, long fixedSeconds) {
        rallies.get(rally).stages.get(stage).fixedTime = fixedSeconds;
    }

    /** The reg rally (replaces the one held): departure (Unix s), split or stage mode; then addRegRallyChild. */
    public void setRegRally(long departureSeconds, boolean split) {
        regRally = new RegRally();
        regRally.departure = departureSeconds;
        regRally.split = split;
    }

    /** A split or stage of the reg rally: target and measured time (s); measured -1 = not achieved. */
    public void addRegRallyChild(long targetSeconds, long measuredSeconds) {
        if (regRally.children.size() >= 31) {
            throw new IllegalArgumentException("at most 31 children");
        }
        regRally.children.add(new long[] {targetSeconds, measuredSeconds});
    }

    // *******************************************
    // COMMANDS FROM THE APP
    // *******************************************

    void chronoCommand(WatchLink l, byte[] v) {
        switch (v[0]) {
            case 1: streamRun(l, lapTimerRun, true); break;
            case 2: lapTimerRun = null; break;
            case 3: streamRun(l, chronoRun, false); break;
            case 4: chronoRun = null; break;
            default: break;
        }
    }

    void racingCommand(WatchLink l, byte[] v) {
        int a = v[1] & 0xFF;
        int b = v[2] & 0xFF;
        switch (v[0]) {
            case 1: streamRaces(l); break;
            case 2: remove(races, a); break;
            case 3: streamRallies(l); break;
            case 4: remove(rallies, a); break;
            case 5:
                if (a < rallies.size() && b < rallies.get(a).stages.size()) {
                    rallies.get(a).stages.remove(b);
                }
                break;
            case 6:
                if (a < races.size()) {
                    races.get(a).length = (int) u24(v, 2);
                    races.get(a).miles = v[5] == 1;
                }
                break;
            case 7:
                if (a < rallies.size()) {
                    if (b == 0xFF) {
                        rallies.get(a).penalty = u24(v, 3);
                    } else if (b < rallies.get(a).stages.size()) {
                        rallies.get(a).stages.get(b).penalty = u24(v, 3);
                    }
                }
                break;
            case 8: streamRegRally(l); break;
            case 9:
                if (a == 0xFF) {
                    regRally = null;
                } else if (regRally != null) {
                    // Keeps the configuration (children and targets), drops the results.
                    for (long[] child : regRally.children) {
                        child[1] = -1;
                    }
                }
                break;
            case 10:
                if (a < rallies.size() && b < rallies.get(a).stages.size()) {
                    long seconds = u24(v, 3);
                    rallies.get(a).stages.get(b).fixedTime = seconds == 0xFFFFFF ? -1 : seconds;
                }
                break;
            default: break;
        }
    }

    private static void remove(List<?> list, int index) {
        if (index == 0xFF) {
            list.clear();
        } else if (index < list.size()) {
            list.remove(index);
        }
    }

    // *******************************************
    // STREAMS
    // *******************************************

    /** Records 0..49 (times), 50 total + best lap, 51 start, 52 distance + speed (the last). */
    private void streamRun(WatchLink l, Run run, boolean lapTimer) {
        int flag = lapTimer ? 0x80 : 0;
        long[] times = run == null ? new long[0] : run.times;
        long total = run == null ? 0 : run.total;
        for (int i = 0; i < times.length; i++) {
            l.send(CharFenriroExtended.FENRIRO_CHRONO_NOTIF, timeRecord(flag | i, times[i], 0xFF));
        }
        int best = 0;
        for (int i = 1; i < times.length; i++) {
            if (segment(times, i, lapTimer) < segment(times, best, lapTimer)) {
                best = i;
            }
        }
        l.send(CharFenriroExtended.FENRIRO_CHRONO_NOTIF, timeRecord(flag | 50, total, best));
        long start = run == null ? 0 : run.start;
        l.send(CharFenriroExtended.FENRIRO_CHRONO_NOTIF, bytes(flag | 51,
                (int) (start >> 24), (int) (start >> 16), (int) (start >> 8), (int) start, 0xFF));
        int unit = run == null ? 0 : run.unit;
        int distance = run == null ? 0 : run.distance;
        // Speed over the distance, in hundredths of a unit per hour.
        long speed = total == 0 ? 0 : Math.min(0xFFFF * 100L + 99, distance * 360000L * 100 / total);
        long whole = speed / 100;
        l.send(CharFenriroExtended.FENRIRO_CHRONO_NOTIF, bytes(flag | 52, unit << 5 | (distance >> 8) & 0x1F, distance,
                (int) (whole >> 8), (int) whole, (int) (speed % 100)));
    }

    private static long segment(long[] times, int i, boolean lapTimer) {
        return lapTimer || i == 0 ? times[i] : times[i] - times[i - 1];
    }

    private static byte[] timeRecord(int head, long hundredths, int last) {
        return bytes(head, (int) (hundredths / 360000), (int) (hundredths / 6000 % 60), (int) (hundredths / 100 % 60),
                (int) (hundredths % 100), last);
    }

    /** Per race: its splits by lap (race 0 lap 0 split 0 first, which clears), 81 departure, 82 length. */
    private void streamRaces(WatchLink l) {
        List<byte[]> records = new ArrayList<>();
        for (int r = 0; r < races.size(); r++) {
            Race race = races.get(r);
            for (int lap = 0; lap < race.laps.size(); lap++) {
                long[] splits = race.laps.get(lap);
                for (int s = 0; s < splits.length; s++) {
                    records.add(record7(r, lap, s <= 20 ? s : 21, splits[s]));
                }
            }
            records.add(record7(r, 81, 0, race.departure));
            records.add(bytes(r, 82, 0, race.length >> 16, race.length >> 8, race.length, race.miles ? 1 : 0));
        }
        send(l, CharFenriroExtended.FENRIRO_RACE_NOTIF, records, 7);
    }

    /** Per stage: splits, 21 departure, 23 penalty, 24 fixed time (FFFFFFFF = none); then 51 rally penalty. */
    private void streamRallies(WatchLink l) {
        List<byte[]> records = new ArrayList<>();
        for (int r = 0; r < rallies.size(); r++) {
            Rally rally = rallies.get(r);
            for (int st = 0; st < rally.stages.size(); st++) {
                Stage stage = rally.stages.get(st);
                for (int s = 0; s < stage.splits.length; s++) {
                    records.add(record7(r, st, s <= 20 ? s : 22, stage.splits[s]));
                }
                records.add(record7(r, st, 21, stage.departure));
                records.add(record7(r, st, 23, stage.penalty));
                records.add(record7(r, st, 24, stage.fixedTime < 0 ? 0xFFFFFFFFL : stage.fixedTime));
            }
            records.add(record7(r, 51, 0, rally.penalty));
        }
        send(l, CharFenriroExtended.FENRIRO_RALLY_NOTIF, records, 7);
    }

    /** Children [notSplit<<7 | goal<<6 | i, target, measured], then child 31 [departure, total]. */
    private void streamRegRally(WatchLink l) {
        List<byte[]> records = new ArrayList<>();
        if (regRally != null) {
            int notSplit = regRally.split ? 0 : 0x80;
            long total = 0;
            for (int i = 0; i < regRally.children.size(); i++) {
                long target = regRally.children.get(i)[0];
                long measured = regRally.children.get(i)[1];
                boolean achieved = measured >= 0;
                if (achieved) {
                    total = regRally.split ? measured : total + measured;
                }
                int goal = achieved && measured == target ? 0x40 : 0;
                records.add(record9(notSplit | goal | i, target, achieved ? measured : 0xFFFFFFFFL));
            }
            records.add(record9(notSplit | 31, regRally.departure, total));
        }
        send(l, CharFenriroExtended.FENRIRO_REGRALLY_NOTIF, records, 9);
    }

    private static byte[] record7(int n, int sub, int split, long value) {
        return bytes(n, sub, split, (int) (value >> 24), (int) (value >> 16), (int) (value >> 8), (int) value);
    }

    private static byte[] record9(int head, long first, long second) {
        return bytes(head, (int) (first >> 24), (int) (first >> 16), (int) (first >> 8), (int) first,
                (int) (second >> 24), (int) (second >> 16), (int) (second >> 8), (int) second);
    }

    /** Two records per packet, then the end record; full packets, 0xFF padded. */
    private static void send(WatchLink l, UUID c, List<byte[]> records, int size) {
        records.add(filled(size));
        for (int i = 0; i < records.size(); i += 2) {
            byte[] packet = filled(2 * size);
            System.arraycopy(records.get(i), 0, packet, 0, size);
            if (i + 1 < records.size()) {
                System.arraycopy(records.get(i + 1), 0, packet, size, size);
            }
            l.send(c, packet);
        }
    }

    // *******************************************
    // GETTERS
    // *******************************************

    public boolean hasChronoRun() {
        return chronoRun != null;
    }

    public boolean hasLapTimerRun() {
        return lapTimerRun != null;
    }

    public int raceCount() {
        return races.size();
    }

    public int raceLength(int race) {
        return races.get(race).length;
    }

    public boolean raceInMiles(int race) {
        return races.get(race).miles;
    }

    public long raceDeparture(int race) {
        return races.get(race).departure;
    }

    public int rallyCount() {
        return rallies.size();
    }

    public long rallyPenalty(int rally) {
        return rallies.get(rally).penalty;
    }

    public int rallyStageCount(int rally) {
        return rallies.get(rally).stages.size();
    }

    public long stageDeparture(int rally, int stage) {
        return rallies.get(rally).stages.get(stage).departure;
    }

    public long stagePenalty(int rally, int stage) {
        return rallies.get(rally).stages.get(stage).penalty;
    }

    /** Fixed time (s), -1 when none. */
    public long stageFixedTime(int rally, int stage) {
        return rallies.get(rally).stages.get(stage).fixedTime;
    }

    public boolean hasRegRally() {
        return regRally != null;
    }

    /** {target, measured} per child (s; measured -1 = not achieved). */
    public List<long[]> regRallyChildren() {
        List<long[]> copy = new ArrayList<>();
        if (regRally != null) {
            for (long[] child : regRally.children) {
                copy.add(Arrays.copyOf(child, 2));
            }
        }
        return copy;
    }
}
