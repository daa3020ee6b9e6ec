package com.obvelor.util;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Renders the threads of this VM (or the current stack) as text.
 */
public final class ThreadDumper
{
   /**
    * Turned on by lisa.net.timeout.threadDumps, or by the first thread dump taken in this VM;
    * while on, steps name their threads so dumps show what each thread runs.
    */
   private static volatile boolean dumpingThreads = Boolean.parseBoolean(System.getProperty("lisa.net.timeout.threadDumps"));

   private ThreadDumper()
   {
   }

   public static boolean isDumpingThreads()
   {
      return dumpingThreads;
   }

   /**
    * A dump of every live thread with its state, the locks it holds and waits on, and its full
    * stack.
    */
   public static String getThreadDump()
   {
      // Switched on for the rest of the VM's life, so steps started after the first dump name
      // their threads and later dumps show what each one runs.
      dumpingThreads = true;
      ThreadMXBean mx = ManagementFactory.getThreadMXBean();
      // Monitors and synchronizers are asked for only where the VM supports them, because
      // dumpAllThreads throws UnsupportedOperationException for a flag that is true but
      // unsupported.
      boolean monitors = mx.isObjectMonitorUsageSupported();
      boolean synchronizers = mx.isSynchronizerUsageSupported();
      ThreadInfo[] infos = mx.dumpAllThreads(monitors, synchronizers);
      // Starts at about 1 KB per thread; the builder grows as needed.
      StringBuilder sb = new StringBuilder(infos.length * 1024);
      sb.append("Full thread dump ").append(System.getProperty("java.vm.name")).append(" (")
        .append(System.getProperty("java.vm.version")).append("), ").append(infos.length).append(" threads:\n\n");
      for (ThreadInfo ti : infos)
      {
         appendThread(sb, ti);
         sb.append('\n');
      }
      return sb.toString();
   }

   /**
    * The stack of the calling thread, without this method's own frames.
    */
   public static String getStackTrace()
   {
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      StringBuilder sb = new StringBuilder(stack.length * 64);
      sb.append(Thread.currentThread().getName()).append('\n');
      // frame 0 is Thread.getStackTrace, frame 1 this method
      for (int i = 2; i < stack.length; i++)
         sb.append("\tat ").append(stack[i]).append('\n');
      return sb.toString();
   }

   private static void appendThread(StringBuilder sb, ThreadInfo ti)
   {
      sb.append('"').append(ti.getThreadName()).append("\" Id=").append(ti.getThreadId()).append(' ').append(ti.getThreadState());
      if (ti.getLockName() != null)
         sb.append(" on ").append(ti.getLockName());
      if (ti.getLockOwnerName() != null)
         sb.append(" owned by \"").append(ti.getLockOwnerName()).append("\" Id=").append(ti.getLockOwnerId());
      if (ti.isSuspended())
         sb.append(" (suspended)");
      if (ti.isInNative())
         sb.append(" (in native)");
      sb.append('\n');
      StackTraceElement[] stack = ti.getStackTrace();
      MonitorInfo[] locked = ti.getLockedMonitors();
      for (int i = 0; i < stack.length; i++)
      {
         sb.append("\tat ").append(stack[i]).append('\n');
         // The lock a thread waits on belongs to its top frame, so it is shown under frame 0 only.
         if (i == 0 && ti.getLockInfo() != null)
            sb.append("\t-  waiting on ").append(ti.getLockInfo()).append('\n');
         for (MonitorInfo mi : locked)
         {
            // Each monitor is listed under the frame that took it; a negative depth matches no
            // frame, so such a monitor is not listed.
            if (mi.getLockedStackDepth() == i)
               sb.append("\t-  locked ").append(mi).append('\n');
         }
      }
      LockInfo[] syncs = ti.getLockedSynchronizers();
      if (syncs.length > 0)
      {
         sb.append("\n\tLocked synchronizers:\n");
         for (LockInfo li : syncs)
            sb.append("\t- ").append(li).append('\n');
      }
   }
}
