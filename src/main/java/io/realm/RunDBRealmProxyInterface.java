/*
 * Declares paired getter and setter methods for one run's fields: a lap-timer flag, a long start
 * timestamp, a RealmList of Chrono entries, and one distance and one total chrono summary.
 * Implementations supply the storage.
 */
package io.realm;

import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoSummaryDistance;
import com.fenriro.b55.entities.ChronoSummaryTotal;

public interface RunDBRealmProxyInterface {
    public boolean realmGet$isLapTimer();
    public void realmSet$isLapTimer(boolean value);
    public long realmGet$startTimestamp();
    public void realmSet$startTimestamp(long value);
    public RealmList<Chrono> realmGet$chronos();
    public void realmSet$chronos(RealmList<Chrono> value);
    public ChronoSummaryDistance realmGet$chronoSummaryDistance();
    public void realmSet$chronoSummaryDistance(ChronoSummaryDistance value);
    public ChronoSummaryTotal realmGet$chronoSummaryTotal();
    public void realmSet$chronoSummaryTotal(ChronoSummaryTotal value);
}
