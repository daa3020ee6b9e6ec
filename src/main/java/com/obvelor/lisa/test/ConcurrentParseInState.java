package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.data.TestDataGenerator;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P>
 * A thread-based engine for parsing transport payloads or script text that contains VSE recommended syntax.
 * All work is done in scanner objects, each of which is created with a distinct substring to scan.
 * Multiple threads are used if the input text is sufficiently large. 
 * <P>
 * VSE syntax includes fenced data such as:
 * <pre>
 * {{someVar}} . {{Hmm / not sure / I ain't_here}}
 * </pre>
 *
 * @deprecated
 */
@Deprecated
public class ConcurrentParseInState
{

   private static final int defaultNumThreads = Math.min(Runtime.getRuntime().availableProcessors(), 10);

   /**
    * Number of threads used to speed up the parse of large strings by breaking them up.
    */
   private static final int NTHREADS = StrUtil.safeIntValue(System.getProperty("lisa.testexec.concurrency"), defaultNumThreads);
   
   /**
    * The single-threaded approach can be forced by setting this 
    * system property to "true"
    */
   static boolean ALWAYS_RUN_IN_CALLER_THREAD = Boolean.getBoolean("lisa.testexec.singleThread");
   
   /**
    * We only let the program peel off a scanner into 
    * its own thread if there is more than this size in its work area.
    */
   private static final int MIN_STRING_SIZE_FOR_MULTITHREAD = Math.max(512, StrUtil.safeIntValue(System.getProperty("lisa.testexec.concurrency.minsize"), 512));

   private static int tcount1 = 1;
   private static int tcount2 = 1;
   
   /**
    * Exposing the object like this avoids extra calls to <code>new</code>
    */
   private static final char[] EMPTY_CHAR_ARRAY = new char[0];

   private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.TestExec.ConcurrentParser");

   /**
    * The primary executor is the one that handles calls from a test sentence.
    */
   private static final ThreadPoolExecutor primaryExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool(new ThreadFactory()
   {

      public Thread newThread(Runnable runnable)
      {
         Thread t = Executors.defaultThreadFactory().newThread(runnable);
         t.setName(ModuleCore.resources.get("autogen.test.ConcurrentParseInState.str.0",new Object[]{Integer.valueOf(tcount1++)}));
         return t;
      }

   });

   /**
    * The nested executor handles calls from expressions are embedded in variables that 
    * themselves contain expressions.
    */
   private static final ThreadPoolExecutor nestedExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool(new ThreadFactory()
   {

      public Thread newThread(Runnable runnable)
      {
         Thread t = Executors.defaultThreadFactory().newThread(runnable);
         t.setName(ModuleCore.resources.get("autogen.test.ConcurrentParseInState.str.1",new Object[]{Integer.valueOf(tcount2++)}));
         return t;
      }

   });

   static
   {
      // When the pool already runs NTHREADS threads, the submitting thread runs the scanner itself
      // instead of the task being rejected.
      primaryExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
      primaryExecutor.setMaximumPoolSize(NTHREADS);
      // The nested pool is capped at the same size, and it also falls back to running tasks in the
      // caller.
      nestedExecutor.setMaximumPoolSize(NTHREADS);
      nestedExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
   }

   private TestExec ts;

   /**
    * This is used for script-based evaluations. 
    */
   private TestDataGenerator generator = new TestDataGenerator();

   public ConcurrentParseInState(TestExec ts)
   {
      this.ts = ts;
   }

   /**
    * Represents a single {{item}} expression
    *
    */
   private class Hit
   {
      final int start;
      final int end;
      final Scanner scanner;
      final String expression;
      String resultAsString;
      boolean deferToMainThread = false;
      char[] result;

      /**
       * Contstructs an object to store an evaluated state expression.
       * @param start the position in the testsentence string that begins the whole expression
       * @param end The position of the closing braces
       * @param expression The expression embedded between the braces
       */
      private Hit(int start, int end, String expression, Scanner scanner)
      {
         super();
         this.start = start;
         this.end = end;
         this.expression = expression;
         this.scanner = scanner;
      }

      /**
       * Evaluates a state expression against a state 
       * @param state
       * @param depth
       */
      void evaluate(Map<?, ?> state, int depth)
      {

         if (this.expression.indexOf('=') > -1)
         {
            if (TestExec.magicStringPropertyRefPattern.matcher(expression).matches())
            {
               this.resultAsString = ts.doVSEProp(state, expression);
               // A property lookup that returns null becomes empty text.
               result = (this.resultAsString != null ? this.resultAsString.toCharArray() : EMPTY_CHAR_ARRAY);
            }
            else
            {
               // Other expressions containing '=' are evaluated later by evalInMainThread, on the
               // thread that called parseInState.
               deferToMainThread = true; // we're out of our league here...
            }
         }
         else
         {
            Object v = ts.getStateObject(expression, state);
            this.resultAsString = (v == null ? "" : v.toString());
            if (v != null)
            {
               // in the common case, do the easy thing and just return the line
               if ((this.resultAsString.indexOf("{{") > -1) && (depth < TestExec.MAX_DEPTH))
               {
                  handleNestedProps(state, depth, this.resultAsString);
               }
               else
               {
                  this.result = this.resultAsString.toCharArray();

               }
            }
            else
            {
               handleFailedEval();
            }
         }
      }

      private void handleNestedProps(Map<?, ?> state, int depth, String valueAsString)
      {
         // A fresh parser is used for the value, and it shares the same TestExec.
         ConcurrentParseInState nested = new ConcurrentParseInState(ts);
         StringBuilder sb = new StringBuilder(valueAsString);
         // The depth is incremented before the call. The nested executor keeps the inner parse
         // single-threaded and stops it from reporting property use.
         nested.parseInState(sb, state, ts, this.scanner.shootBlanks, this.scanner.warnIfNotSubstituted, ++depth, nestedExecutor);
         result = sb.toString().toCharArray();
      }

      private void handleFailedEval()
      {
         // didn't find it..
         // warning shows the unresolved {{variable}}
         if (this.scanner.warnIfNotSubstituted)
         {
            String msg = ModuleCore.resources.get("autogen.test.ConcurrentParseInState.Hit.str.0",new String[]{expression});
            ts.warn(msg);
         }
         // unresolved expressions become empty when shooting blanks, unless they contain a '|'
         if (this.scanner.shootBlanks && (expression.indexOf('|') <= -1))
         {
            result = EMPTY_CHAR_ARRAY;
         }
         else
         {
            // in case of error, we just drop the {{}} in place
            StringBuilder sb1 = new StringBuilder(expression.length() + 4);
            sb1.append("{{").append(expression).append("}}");
            result = sb1.toString().toCharArray();
         }
      }

      @Override
      public String toString()
      {
         return ModuleCore.resources.get("autogen.test.ConcurrentParseInState.Hit.str.1",new Object[]{Integer.valueOf(start),Integer.valueOf(end),expression});
      }

   }

   /**
    * Holds the results of a single scanner
    *
    */
   private class HitList
   {
      private List<Hit> hits = new ArrayList<Hit>();

      List<Hit> getHits()
      {
         return hits;
      }

   }

   /**
    * The scanner positions itself at the beginning of the string and processes until the stop point.
    */
   private class Scanner implements Callable<HitList>
   {
      Map<?, ?> state;
      final char[] buffer;
      final int start;
      final int end;
      final boolean shootBlanks;
      final boolean warnIfNotSubstituted;
      final int depth;

      Scanner(Map<?, ?> state, char[] buffer, int start, int end, boolean shootBlanks, boolean warnIfNotSubstituted, int depth)
      {
         super();
         this.buffer = buffer;
         // step back one char so that a '{{' split across the chunk boundary is still found
         this.start = (start > 0 && buffer[start] == '{') ? start - 1 : start;
         this.end = end;
         this.state = state;
         this.warnIfNotSubstituted = warnIfNotSubstituted;
         this.shootBlanks = shootBlanks;
         this.depth = depth;
         if (logger.isTraceEnabled())
         {
            String s = new String(buffer);
            logger.trace("Looking at '" + s.substring(this.start, this.end) + "'");
         }
      }

      HitList hits = new HitList();

      public HitList call() throws Exception
      {

         try
         {
            // Only positions inside this chunk can begin a match.
            for (int i = this.start; i < end - 1; i++)
            {
               if (buffer[i] == '{' && buffer[i + 1] == '{')
               {
                  // The closing "}}" is searched for up to the end of the whole buffer, not just
                  // this chunk, so an expression may extend past the chunk's end.
                  for (int j = i + 2; j < buffer.length - 1; j++)
                  {
                     if (buffer[j] == '}' && buffer[j + 1] == '}')
                     {
                        String expression = new String(buffer, i + 2, j - i - 2);
                        // end is the index of the last closing '}'.
                        Hit hit = new Hit(i, j + 1, expression, this);
                        try
                        {
                           hit.evaluate(state, depth);
                        }
                        catch (Throwable th)
                        {
                           logger.error("Could not evaluate expression '" + expression + "'", th);
                           if (hit.result == null && !hit.deferToMainThread)
                           {
                              hit.handleFailedEval();
                           }
                        }
                        hits.getHits().add(hit);
                        // Together with the loop's i++, scanning resumes just after the closing
                        // "}}", so text inside a matched expression is not rescanned.
                        i = j + 1;
                        break;
                     }
                  }
               }
            }
            return hits;
         }
         catch (Exception e)
         {
            logger.error("Could not process hit " + this, e);
            throw e;
         }
      }

      @Override
      public String toString()
      {
         return ModuleCore.resources.get("autogen.test.ConcurrentParseInState.Scanner.str.0",new Object[]{Integer.valueOf(start),Integer.valueOf(end),hits});
      }

   }

   /**
    * Called to evaluate text that contains recommended state ("{{}}") expressions. 
    * <P>
    * This one finds multiple expressions, and divvies them up among many threads.
    * 
    * @param sContent A string possibly containing state references
    * @param state A map containing name/value pairs
    * @param testExec the calling TestExec
    * @param shootBlanks undefined state results become 0-length data strings when this is set
    * @param warnIfNotSubstituted log message if we couldn't fulfill substitution
    * @param depth recursive depth of this request
    */
   void parseInState(StringBuilder sContent, Map<?, ?> state, TestExec testExec, boolean shootBlanks,
         boolean warnIfNotSubstituted, int depth)
   {

      parseInState(sContent, state, testExec, shootBlanks, warnIfNotSubstituted, depth, primaryExecutor);

   }
   
   /**
    * Called to evaluate text that contains recommended state ("{{}}") expressions. 
    * @param sContent A string possibly containing state references
    * @param state A map containing name/value pairs
    * @param warnIfNotSubstituted log message if we couldn't fulfill substitution
    */
   private void parseInState(StringBuilder sContent, Map<?, ?> state, TestExec testExec, boolean shootBlanks,
         boolean warnIfNotSubstituted, int depth, ExecutorService executor)
   {

      int origContentLen = sContent.length();
      // The shortest fenced expression with a one-character name, such as "{{x}}", is 5 chars
      // long.
      if (origContentLen < 5) return; // too short to hold an expression
      Collection<Callable<HitList>> scanners = new ArrayList<Callable<HitList>>();
      Scanner scannerForThisThread = null;

      // the scanners work on a copy of the content as a char array
      char[] sourceChars = new char[origContentLen];
      sContent.getChars(0, origContentLen, sourceChars, 0);

      // Only content longer than the threshold is split, and only at the top level. Nested
      // expansions always use a single scanner in the calling thread, so they never wait on the
      // pool that is running their parent.
      if (!ALWAYS_RUN_IN_CALLER_THREAD && origContentLen > MIN_STRING_SIZE_FOR_MULTITHREAD && executor != nestedExecutor)
      {
         // split the content into chunks, one scanner each
         int increment = Math.max(MIN_STRING_SIZE_FOR_MULTITHREAD, origContentLen / NTHREADS);
         for (int i = 0; i < origContentLen; i += increment)
         {
            // End is capped at the last index. The scanner stops one short of its end so that it
            // can read buffer[i + 1].
            int end = Math.min(origContentLen - 1, i + increment);
            scanners.add(new Scanner(state, sourceChars, i, end, shootBlanks, warnIfNotSubstituted, depth));
         }
      }
      else
      {
         // small or nested content is scanned in the caller's thread
         scannerForThisThread = new Scanner(state, sourceChars, 0, origContentLen, shootBlanks, warnIfNotSubstituted, depth);
      }

      List<Hit> hits = new ArrayList<Hit>();

      try
      {

         if (scannerForThisThread != null)
         {
            runInThisThread(scannerForThisThread, hits);
         }
         else
         {
            runInParallelThreads(executor, scanners, hits);
         }

         // now we'll manipulate the text of the test string.
         int numHits = hits.size();
         if (numHits == 0) return;

         int sumOfExpressionSizes = 0;
         int sumOfResultSizes = 0;
         for (Hit hit : hits)
         {
            if (hit.deferToMainThread)
            {
               // Deferred hits have no result until this runs. It must happen before result.length
               // is summed below. Script evaluation is kept on the calling thread, not the scanner
               // threads.
               evalInMainThread(state, hit);
            }
            // The 4 covers the "{{" and "}}" around each expression, since the whole fenced span
            // is replaced.
            sumOfExpressionSizes += hit.expression.length() + 4;
            sumOfResultSizes += hit.result.length;
         }
         
         // For "a{{x}}b" where x resolves to "42", the size is 7 - 5 + 2 = 4, giving "a42b".
         int finalStringSize = origContentLen - sumOfExpressionSizes + sumOfResultSizes; 
        
         char[] dest = new char[finalStringSize];
         
         Hit firstHit  = hits.get(0);
         int destPtr = 0;
         // we copy everything before the first hit, if any
         if (firstHit.start != 0)
         {
            // Text before the first hit is copied unchanged.
            System.arraycopy(sourceChars, 0, dest, 0, firstHit.start);
            destPtr = firstHit.start;
         }

         Hit hit = null;
         int start = 0;
         
         // after the loop, *dest* holds the text up to the end of the last hit
         // and *start* points just past the last hit in *sourceChars*
         for (int i = 0; i < numHits; i++)
         {
            hit = hits.get(i);
            System.arraycopy(hit.result, 0, dest, destPtr, hit.result.length);
            destPtr += hit.result.length;
            
            // This is the index just past the closing "}}" in sourceChars. For "a{{x}}b", start is
            // 1 and the expression is "x", so 1 + 1 + 4 = 6, which is the 'b'.
            start = hit.start + hit.expression.length() + 4;

            // report the property use unless this is a nested expansion
            if (executor != nestedExecutor) ts.getModelExecHistory().notifyPropUsed(hit.expression, hit.resultAsString);

            //The idea here is to set up a nice way to figure out if there will be any
            // characters left over and copy them.
            if (i < numHits - 1)
            {
               // by reading ahead, we know if we have to copy out the left-over chars between
               // 'start' and the beginning of the next hit
               int length = hits.get(i + 1).start - start;
               // This copies the literal text between this hit's closing braces and the next hit's
               // opening braces. It relies on the hits being in ascending start order and not
               // overlapping.
               System.arraycopy(sourceChars, start, dest, destPtr, length);
               destPtr += length;
            }
         }
         
         // and finally, we copy the remainder after the last hit
         int howMany = sourceChars.length - start;
         System.arraycopy(sourceChars, start, dest, destPtr, howMany);

         // The caller's builder is overwritten in place with the rebuilt text.
         sContent.setLength(0);
         sContent.ensureCapacity(finalStringSize);
         sContent.append(dest);

      }
      catch (InterruptedException e)
      {
         logger.error(e, e);
         throw new RuntimeException(e);
      }
      catch (ExecutionException e)
      {
         logger.error(e, e);
         throw new RuntimeException(e);
      }
      catch (RuntimeException e)
      {
         // log and rethrow
         logger.error(e, e);
         throw e;
      }

   }

   private void evalInMainThread(Map<?, ?> state, Hit hit)
   {
      // A null script result is stored as empty text.
      Object scriptEval = ScriptExecHandler.execExpression(hit.expression, state, ts, generator);
      if (scriptEval == null)
      {
         hit.resultAsString = "";
         hit.result = EMPTY_CHAR_ARRAY;
      }
      else
      {
         hit.resultAsString = scriptEval.toString();
         hit.result = hit.resultAsString.toCharArray();
      }
   }

   /**
    * Runs the scanners on the executor, waiting up to 10 seconds, and collects their hits.
    * @param executor
    * @param scanners
    * @param hits
    * @throws InterruptedException
    * @throws ExecutionException
    */
   private void runInParallelThreads(ExecutorService executor, Collection<Callable<HitList>> scanners, List<Hit> hits)
         throws InterruptedException, ExecutionException
   {
      List<Future<HitList>> allHitsFromConcurrentThreads = new ArrayList<Future<HitList>>();
      // invokeAll returns the futures in the same order as the scanners. Chunks are added from
      // left to right, so the combined hit list stays sorted by start, which the copy loop depends
      // on.
      allHitsFromConcurrentThreads = executor.invokeAll(scanners, 10, TimeUnit.SECONDS);
      for (Future<HitList> f : allHitsFromConcurrentThreads)
      {
         // A task that does not finish within the 10 seconds is cancelled by invokeAll. The whole
         // parse then fails instead of substituting only some of the hits.
         if (f.isCancelled()) throw new RuntimeException("Timeout?");
         hits.addAll(f.get().getHits());
      }
   }

   /**
    * @param scannerForThisThread
    * @param hits
    */
   private void runInThisThread(Scanner scannerForThisThread, List<Hit> hits)
   {
      try
      {
         HitList hitlistFromThisThreadScanner = scannerForThisThread.call();
         hits.addAll(hitlistFromThisThreadScanner.getHits());
      }
      catch (Exception e)
      {
         logger.error("Unexpected exception calling in our thread", e);
         throw new RuntimeException(e);
      }
   }

   @NonNls
   public static void main(String[] args) throws Exception
   {
   }

}
