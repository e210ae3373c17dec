/*
 * Callbacks delivering chrono summaries, one method for each kind: start, distance and total.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.ChronoSummaryDistance;
import com.fenriro.b55.entities.ChronoSummaryStart;
import com.fenriro.b55.entities.ChronoSummaryTotal;

public interface ChronoSummaryListener {
    void onChronoSummaryStart(ChronoSummaryStart cs);
    void onChronoSummaryDistance(ChronoSummaryDistance cs);
    void onChronoSummaryTotal(ChronoSummaryTotal cs);
}
