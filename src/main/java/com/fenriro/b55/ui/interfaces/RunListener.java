/*
 * Callbacks for a run being saved or deleted, all runs deleted, and the loaded list of runs.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.Run;

import java.util.List;

public interface RunListener {
  void onRunSaved(Run run);
  void onRunDeleted(Run runToDelete);
  void onAllDeleted();
  void onRunsLoaded(List<Run> runList);
}
