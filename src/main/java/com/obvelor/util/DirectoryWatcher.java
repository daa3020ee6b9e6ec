package com.obvelor.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polls a directory on a daemon thread and reports the files added, changed (by modification
 * time or size) and removed since the last scan. The files present when the watcher starts form
 * its baseline and are not reported as added. pulse() asks for a scan now.
 */
public class DirectoryWatcher implements Runnable
{
   private static final Log log = LogFactory.getLog(DirectoryWatcher.class.getName());

   /** time between scans */
   private static final long POLL_MS = 5000L;

   private final File dir;
   private final DirectoryWatchI action;
   private final FileFilter filter;

   /**
    * Maps each path to {last modified, length}. After the constructor it is touched only in scan,
    * under the action's lock.
    */
   private final Map<String, long[]> known = new HashMap<String, long[]>();
   private final Object wakeup = new Object();
   private boolean pulsed = false;
   private volatile boolean watching = true;
   private final Thread thread;

   public DirectoryWatcher(File dir, DirectoryWatchI action, FileFilter filter)
   {
      this.dir = dir;
      this.action = action;
      this.filter = filter;
      // The baseline is taken before the thread starts, so the files present now are never
      // reported as added.
      known.putAll(list());
      thread = new Thread(this, "DirectoryWatcher " + dir);
      // A daemon thread does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * Scans now rather than at the end of the current poll interval.
    */
   public void pulse()
   {
      synchronized (wakeup)
      {
         // The flag keeps a pulse that arrives during a scan, so the next loop scans again without
         // waiting.
         pulsed = true;
         wakeup.notifyAll();
      }
   }

   public void stopWatching()
   {
      watching = false;
      pulse();
   }

   public void run()
   {
      while (watching)
      {
         synchronized (wakeup)
         {
            // wait returns on notify, timeout or a spurious wakeup. Each one leads to a scan.
            if (!pulsed)
            {
               try
               {
                  wakeup.wait(POLL_MS);
               }
               catch (InterruptedException e)
               {
                  // An interrupt ends the watcher.
                  return;
               }
            }
            pulsed = false;
         }
         // stopWatching clears the flag before it pulses, so the watcher exits without one more
         // scan.
         if (!watching)
            return;
         try
         {
            scan();
         }
         catch (Throwable tw)
         {
            // Catching Throwable keeps one failed scan or listener call from ending the thread.
            // The next poll tries again.
            log.warn("Error watching directory " + dir, tw);
         }
      }
   }

   /**
    * Compares the directory with the last scan and reports any difference.
    */
   public void scan()
   {
      Object lock = action.getLock();
      // scan is public, so it can also run on other threads. The action's lock orders those runs
      // with the watcher thread and with the listener's own use of the lock.
      synchronized (lock)
      {
         Map<String, long[]> now = list();
         List<String> added = new ArrayList<String>();
         List<String> changed = new ArrayList<String>();
         List<String> removed = new ArrayList<String>();
         for (Map.Entry<String, long[]> e : now.entrySet())
         {
            long[] before = known.get(e.getKey());
            if (before == null)
               added.add(e.getKey());
            else if (before[0] != e.getValue()[0] || before[1] != e.getValue()[1])
               changed.add(e.getKey());
         }
         for (String name : known.keySet())
         {
            if (!now.containsKey(name))
               removed.add(name);
         }
         // The baseline is replaced before the listener is called, so a listener that throws does
         // not get the same changes again.
         known.clear();
         known.putAll(now);
         if (!added.isEmpty() || !changed.isEmpty() || !removed.isEmpty())
         {
            if (log.isDebugEnabled())
               log.debug("Directory " + dir + " added " + added + " changed " + changed + " removed " + removed);
            action.dirContentsChanged(added, changed, removed);
         }
      }
   }

   /** path -> {last modified, length} of the files the filter accepts */
   private Map<String, long[]> list()
   {
      Map<String, long[]> m = new HashMap<String, long[]>();
      // A null filter takes every entry. Subdirectories count as entries but are not searched.
      File[] files = (filter == null) ? dir.listFiles() : dir.listFiles(filter);
      // files is null when the directory is missing or unreadable. Every known file is then
      // reported removed.
      if (files != null)
      {
         for (File f : files)
            m.put(f.getPath(), new long[] {f.lastModified(), f.length()});
      }
      return m;
   }
}
