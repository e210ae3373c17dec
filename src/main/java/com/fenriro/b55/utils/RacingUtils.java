/*
 * Deletes racing records from Realm together with their children, and builds a fixed set of sample
 * races. Each delete method walks a parent's child list from the last index down and removes the
 * children, along with the splits of rally stages and race laps, before the parent itself, because
 * Realm does not cascade deletes to linked objects. Callers must already be inside a Realm write
 * transaction, since deleteFromRealm requires one. getScreenshotsRace builds five in-memory Race
 * objects with fixed values and does not touch the database.
 */
package com.fenriro.b55.utils;

import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.entities.RaceSplit;
import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.entities.db.RaceLapDB;
import com.fenriro.b55.entities.db.RallyDB;
import com.fenriro.b55.entities.db.RallyStageDB;
import com.fenriro.b55.entities.db.RegRallyDB;

import java.util.ArrayList;
import java.util.List;

public class RacingUtils {

    public static void deleteRally(RallyDB rally) {

        // Walking backwards keeps each index valid, because deleting a managed object also removes
        // it from the list. With three stages the loop deletes index 2, then 1, then 0 and skips
        // none.
        for (int indexStages = rally.getStages().size() - 1; indexStages >= 0; indexStages--) {
            // Goes through deleteStage so that each stage's splits are removed before the stage
            // itself.
            deleteStage(rally.getStages().get(indexStages));
        }

        // The parent is deleted last, because the loop above still reads its stage list, which can
        // no longer be accessed once the parent is gone.
        rally.deleteFromRealm();
    }

    public static void deleteStage(RallyStageDB stage) {

        for (int indexSplits = stage.getSplits().size() - 1; indexSplits >= 0; indexSplits--) {
            stage.getSplits().get(indexSplits).deleteFromRealm();
        }

        stage.deleteFromRealm();
    }

    public static void deleteRace(RaceDB race) {

        for (int indexLaps = race.getLaps().size() - 1; indexLaps >= 0; indexLaps--) {
            // Goes through deleteLap so that each lap's splits are removed before the lap.
            deleteLap(race.getLaps().get(indexLaps));
        }

        race.deleteFromRealm();
    }

    public static void deleteLap(RaceLapDB lap) {

        for (int indexSplits = lap.getSplits().size() - 1; indexSplits >= 0; indexSplits--) {
            lap.getSplits().get(indexSplits).deleteFromRealm();
        }

        lap.deleteFromRealm();
    }

    public static void deleteRegRally(RegRallyDB regRally) {

        for (int indexChilds = regRally.getChilds().size() - 1; indexChilds >= 0; indexChilds--) {
            // Each child is deleted directly, with no nested cleanup of its own.
            regRally.getChilds().get(indexChilds).deleteFromRealm();
        }
        regRally.deleteFromRealm();
    }

    public static List<Race> getScreenshotsRace() {

        List<Race> races = new ArrayList<>();

        // Five races, i from 0 to 4; setMiles is true for races 1, 2 and 3 and false for races 0
        // and 4.
        for (int i = 0; i < 5; i++) {
            Race race = new Race();
            race.setMiles(i != 0 && i != 4);

            // One lap and one split are created per race, and the same lap instance is added
            // several times, so every plain lap in a race shares one split and the same times.
            RaceLap lap = new RaceLap();
            RaceSplit split = new RaceSplit();
            lap.addSplit(split);

            RaceLap bestLap = new RaceLap();
            bestLap.setBestLap(true);
            // The best lap shares the same split as the plain laps, so its times are identical and
            // only the best-lap flag sets it apart.
            bestLap.addSplit(split);

            // Sets each race's values and lap list. Case 0 gives 7 laps with the best sixth, case
            // 1 gives 9 with the best last, case 2 gives 8 with the best sixth, case 3 gives 3
            // with the best first, and case 4 gives 6 with the best third.
            switch (i) {
                case 0:
                    // Departure values are epoch milliseconds, and each case's value is larger
                    // than the one before it, so the races are in ascending departure order.
                    race.setDepartureTimestamp(1483261200000L);
                    race.setLength(2134);
                    split.setSplitTime(121980L);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(bestLap);
                    race.addLap(lap);
                    break;
                case 1:
                    race.setDepartureTimestamp(1483390800000L);
                    race.setLength(3663);
                    split.setSplitTime(123267L);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(bestLap);
                    break;
                case 2:
                    race.setDepartureTimestamp(1483434000000L);
                    race.setLength(5097);
                    split.setSplitTime(178151L);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(bestLap);
                    race.addLap(lap);
                    race.addLap(lap);
                    break;
                case 3:
                    race.setDepartureTimestamp(1483520400000L);
                    race.setLength(4531);
                    split.setSplitTime(179243L);
                    race.addLap(bestLap);
                    race.addLap(lap);
                    race.addLap(lap);
                    break;
                case 4:
                    race.setDepartureTimestamp(1483650000000L);
                    race.setLength(12000);
                    split.setSplitTime(292428L);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(bestLap);
                    race.addLap(lap);
                    race.addLap(lap);
                    race.addLap(lap);
                    break;
                default:
                    break;
            }
            // Runs after the switch that set the split time, so the single split covers the whole
            // lap as one segment; for race 0, both the split and segment times are 121980.
            split.setSegmentTime(split.getSplitTime());
            races.add(race);
        }
        return races;
    }
}
