package com.obvelor.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class loader over a class path plus a hot deploy directory. The directory itself and every
 * jar or zip in it are on the class path; once watching, jars dropped into the directory later
 * are added as they appear, so extensions can be deployed without a restart. A changed jar is
 * added again only if its URL is new: classes already loaded from it stay as they are.
 */
public class HotDeployClassLoader extends URLClassLoader implements DirectoryWatchI
{
   private static final Log log = LogFactory.getLog(HotDeployClassLoader.class.getName());

   private static final AtomicInteger uidCounter = new AtomicInteger(0);

   private static final FileFilter JARS = new FileFilter()
   {
      public boolean accept(File f)
      {
         String n = f.getName().toLowerCase();
         return f.isFile() && (n.endsWith(".jar") || n.endsWith(".zip"));
      }
   };

   private final int uid = uidCounter.incrementAndGet();
   private final File hotDeployDir;
   private final DirectoryWatchI watcherAction;
   private final Object lock = new Object();
   private DirectoryWatcher watcher;

   /**
    * @param parent the parent class loader
    * @param urls the class path
    * @param hotDeployPath the hot deploy directory, may be null for none
    * @param watcherAction also told of changes in the hot deploy directory, may be null
    */
   public HotDeployClassLoader(ClassLoader parent, URL[] urls, String hotDeployPath, DirectoryWatchI watcherAction)
   {
      // A null class path is treated as empty.
      super(urls == null ? new URL[0] : urls, parent);
      this.hotDeployDir = StrUtil.isEmpty(hotDeployPath) ? null : new File(hotDeployPath);
      this.watcherAction = watcherAction;
      if (hotDeployDir != null)
      {
         // The directory itself goes on the class path for loose classes and resources, followed
         // by each jar or zip already in it.
         addFile(hotDeployDir);
         File[] jars = hotDeployDir.listFiles(JARS);
         // listFiles gives null when the directory is missing or can't be read, and then only the
         // directory entry is added.
         if (jars != null)
         {
            for (File jar : jars)
               addFile(jar);
         }
      }
   }

   /**
    * A number that tells the loaders of this VM apart in logs.
    */
   public int getUid()
   {
      return uid;
   }

   /**
    * Adds a class path entry, unless it is already there.
    */
   @Override
   public void addURL(URL url)
   {
      // Made public here. URLs already on the class path are skipped, so rescans and change events
      // can offer the same jar again without duplicating it.
      if (url != null && !Arrays.asList(getURLs()).contains(url))
         super.addURL(url);
   }

   /**
    * Starts watching the hot deploy directory; does nothing without one or when already watching.
    */
   public synchronized void startWatching()
   {
      if (hotDeployDir == null || watcher != null)
         return;
      // The watcher needs the directory to exist. When it can't be made, the loader stays
      // unwatched and startWatching may be called again.
      if (!hotDeployDir.isDirectory() && !hotDeployDir.mkdirs())
      {
         log.warn("Unable to create the hot deploy directory " + hotDeployDir);
         return;
      }
      watcher = new DirectoryWatcher(hotDeployDir, this, JARS);
   }

   /**
    * Stops watching the hot deploy directory; the jars added so far stay on the class path.
    */
   public synchronized void stopWatching()
   {
      if (watcher != null)
      {
         watcher.stopWatching();
         watcher = null;
      }
   }

   /**
    * Picks up the jars in the hot deploy directory now instead of at the next poll.
    */
   public void forceScanHotDeployDirectory()
   {
      DirectoryWatcher w;
      synchronized (this)
      {
         // Only the field is read under the monitor; the scan runs without holding it.
         w = watcher;
      }
      if (w != null)
      {
         w.scan();
      }
      else if (hotDeployDir != null)
      {
         // Without a watcher the directory is listed directly; addURL skips jars that were already
         // added.
         File[] jars = hotDeployDir.listFiles(JARS);
         if (jars != null)
         {
            for (File jar : jars)
               addFile(jar);
         }
      }
   }

   /**
    * Writes the stream into the hot deploy directory under fileName (closing the stream) and
    * adds the file to the class path.
    */
   public void putInHotDeployPath(String fileName, InputStream in) throws IOException
   {
      if (hotDeployDir == null)
         throw new IOException("This class loader has no hot deploy directory");
      if (!hotDeployDir.isDirectory() && !hotDeployDir.mkdirs())
         throw new IOException("Unable to create the hot deploy directory " + hotDeployDir);
      // Only the last name part of fileName is kept, so the file always lands directly in the hot
      // deploy directory.
      File target = new File(hotDeployDir, new File(fileName).getName());
      OutputStream out = new FileOutputStream(target);
      try
      {
         byte[] buf = new byte[8192];
         int n;
         while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
      }
      finally
      {
         // Both streams are closed whatever happens: the input is closed even when closing the
         // output throws.
         try
         {
            out.close();
         }
         finally
         {
            in.close();
         }
      }
      forceScanHotDeployDirectory();
      // The new file is added separately as well, since the scan only picks up .jar and .zip
      // names.
      addFile(target);
   }

   // DirectoryWatchI, for the watcher of the hot deploy directory

   public void dirContentsChanged(List<String> added, List<String> changed, List<String> removed)
   {
      // Removed files stay on the class path, because URLClassLoader can't drop URLs. A changed
      // file is added again, which does nothing when its URL is already there.
      for (String name : added)
         addFile(new File(name));
      for (String name : changed)
         addFile(new File(name));
      if (watcherAction != null)
      {
         // The other action is called while holding its own lock.
         synchronized (watcherAction.getLock())
         {
            watcherAction.dirContentsChanged(added, changed, removed);
         }
      }
   }

   public Object getLock()
   {
      // This lock is separate from the loader's own monitor, which startWatching and stopWatching
      // use.
      return lock;
   }

   private void addFile(File f)
   {
      try
      {
         URL u = f.toURI().toURL();
         if (log.isDebugEnabled())
            log.debug("Hot deploy class loader " + uid + " adding " + u);
         addURL(u);
      }
      catch (MalformedURLException e)
      {
         log.warn("Unable to add " + f + " to the hot deploy class loader", e);
      }
   }

   public String toString()
   {
      return "HotDeployClassLoader[" + uid + (hotDeployDir == null ? "" : ", " + hotDeployDir) + "]";
   }
}
