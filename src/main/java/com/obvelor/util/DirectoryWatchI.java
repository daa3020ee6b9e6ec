package com.obvelor.util;

import java.util.List;

/**
 * Told by a {@link DirectoryWatcher} when the contents of its directory change.
 */
public interface DirectoryWatchI
{
   /**
    * Called on the watcher thread while it holds {@link #getLock()}. The lists hold the full
    * path names of the files; none of them is null, but any may be empty.
    */
   void dirContentsChanged(List<String> added, List<String> changed, List<String> removed);

   /**
    * The lock the watcher holds while it scans and reports.
    */
   Object getLock();
}
