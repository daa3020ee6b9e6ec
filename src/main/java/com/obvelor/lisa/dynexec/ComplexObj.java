/*
 * Describes how to build and configure one Java object in a test model, and replays that
 * description at run time. The parts are an optional instance constructor (Ctor), an optional
 * static factory (StaticCtor), an ordered list of setter calls, an ordered list of method calls
 * and an optional script. readSubAttributes and writeSubAttributes move these parts to and from
 * XML. reconstitute runs them in a fixed order and then marks the object as reconstituted.
 * Reflection results for the value class are cached in transient arrays, which clone clears. The
 * step-reference methods walk each call, its parameters and its result recursively.
 */
package com.obvelor.lisa.dynexec;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.FilterLisaInt;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Represents a complex java object for serialization in the test model
 */
public class ComplexObj extends DynObject implements Serializable
{
   public ComplexObj()
   {
   }

   public ComplexObj(Class ofClass, Object val)
   {
      super(ofClass, val);
      // An existing value is supplied, so the object counts as already built and does not need a
      // reconstitute pass first.
      reconstituted = true;   // we are passing in an existing object
   }

   /**
    * Makes a deep copy of this object.  It is uninitialized in that
    * all setters and calls are seperate from the original.  The object
    * itself is not copied.
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      try
      {
         // super.clone is shallow, so until the assignments below the clone shares this object's
         // lists and constructor objects.
         ComplexObj clone = (ComplexObj) super.clone();

         // null out the assigned value
         clone.ctor = null;
         clone.staticCtor = null;
         // The cached Callables are bound to this object, so they are cleared and the clone
         // rebuilds its own on first request.
         clone.availableConstructors = null;
         clone.availCalls = null;

         // New lists keep later additions on the clone from changing the original's setters and
         // calls.
         clone.setters = new ArrayList<Call>();
         clone.calls = new ArrayList<Call>();
         clone.reconstituted = false;

         // The cloned constructors are not retargeted here; reconstitute and resetAllCalls bind
         // them to their owner with setForObj and setTargetComplexObj.
         if (this.ctor != null)
            clone.ctor = (Ctor) this.ctor.clone();
         if (this.staticCtor != null)
            clone.staticCtor = (StaticCtor) this.staticCtor.clone();

         for (Call oldCall : setters)
         {
            // Each copied call is pointed at the clone, so running it acts on the clone's value
            // and not on the original's.
            Call newCall = (Call) oldCall.clone();
            newCall.setTargetObject(clone);
            clone.setters.add(newCall);
         }

         for (Call oldCall : calls)
         {
            Call newCall = (Call) oldCall.clone();
            newCall.setTargetObject(clone);
            clone.calls.add(newCall);
         }
         return clone;
      }
      catch (CloneNotSupportedException cns)
      {
         // This exception is passed on unchanged; any other exception is logged and wrapped, so
         // callers only ever see CloneNotSupportedException.
         throw cns;
      }
      catch (Exception e)
      {
         cat.error(ModuleLegacy.resources.get("dynexec.co.badclone") + " " + e.getMessage(), e);
         throw new CloneNotSupportedException(e.getMessage());
      }
   }

   /**
    * Uses a supplied value directly. If a constructor is defined, building waits for reconstitute.
    * Otherwise it tries default construction by class name; a null result also updates the
    * class-not-found flag. Failures inside that attempt are logged rather than thrown, so the
    * stored value may end up null.
    */
   @Override
   protected void rebuildObj(Object newValueObj) throws DynExecEx
   {
      try
      {
         if (newValueObj != null)
            setValue(newValueObj);
         else if (ctor != null || staticCtor != null)
         {
            cat.debug("Asked to rebuild an object with a ctor, so we'll delay");
         }
         else
         {
            try
            {
               // The flag is cleared first so a true left over from an earlier rebuild does not
               // survive a successful one.
               setClassNotFound(false);
               String className = getClassName();
               newValueObj = makeValueObj(className);
               if (newValueObj == null && className != null && !isProxyClassName(className))
               {
                  try
                  {
                     // The class is loaded only to tell "class missing" apart from "class present
                     // but not buildable by default"; proxy class names skip the check.
                     Class.forName(getClassName(), true, Environment.getClassLoader());
                  }
                  catch (ClassNotFoundException e)
                  {
                     setClassNotFound(true);
                     if (cat.isDebugEnabled())
                        cat.warn("ComplexObj: class not found: " + getClassName(), e);
                  }
               }
            }
            catch (Throwable throwable)
            {
               cat.error("An unexpected exception occurred.", throwable);
            }
            // This also runs after a caught Throwable, and in that case it stores null.
            setValue(newValueObj);
            if (newValueObj == null)
               cat.debug("We could not construct this object in a default way");
         }
      }
      catch (Exception e)
      {
         throw new DynExecEx(ModuleLegacy.resources.get("dynexec.co.badrebuild"), e);
      }
   }

   /**
    * Defaults onlyOneCtor to true, so a no-arg constructor is used only when it is the class's
    * sole public constructor.
    */
   static Object tryToBuildSimply(Class forClass, boolean forceIfNeeded) throws IllegalAccessException,
                                                                        InvocationTargetException,
                                                                        InstantiationException
   {
      return tryToBuildSimply(forClass, forceIfNeeded, true);
   }

   /**
    * Tries cheap ways to build an instance, in this order: a public no-arg constructor, then a
    * sole parameterless static factory, then, only if forced, makeValueObj. For example, a class
    * with public () and (String) constructors skips the first step when onlyOneCtor is true,
    * because it has two constructors, but uses () when onlyOneCtor is false.
    */
   static Object tryToBuildSimply(Class forClass, boolean forceIfNeeded, boolean onlyOneCtor) throws IllegalAccessException,
                                                                                              InvocationTargetException,
                                                                                              InstantiationException
   {
      Constructor[] ctors = forClass.getConstructors();
      // With onlyOneCtor, the class must have exactly one public constructor; without it, any
      // no-arg constructor among several qualifies.
      if ((!onlyOneCtor && ctors.length > 0) || (onlyOneCtor && ctors.length == 1))
         for (Constructor ctor : ctors)
            if (ctor.getParameterTypes().length == 0)
               return ctor.newInstance();

      Method[] methods = StaticCtor.getStaticConstructorMethods(forClass, true);
      // The receiver is null because the factory is static; with two or more candidates none is
      // picked.
      if (methods.length == 1 && methods[0].getParameterTypes().length == 0)
         return methods[0].invoke(null, (Object[]) null);

      // Returns null when not forced, or when the class has no public constructors and no static
      // factories to fall back on.
      if (!forceIfNeeded || (ctors.length + methods.length) == 0)
         return null;
      return makeValueObj(forClass, null);
   }

   @Override
   public List<Call> getCalls()
   {
      return calls;
   }

   @Override
   public void addCall(Call call)
   {
      calls.add(call);
   }

   public Ctor getConstructor()
   {
      return ctor;
   }

   public void setConstructor(Ctor ctor)
   {
      this.ctor = ctor;

      // Both constructor setters push the same event. Setting one does not clear the other, so
      // reconstitute runs both when both are set.
      if (getEventSink() != null) getEventSink().pushEvent(EVENT_NEWCTOR);
   }

   public StaticCtor getStaticConstructor()
   {
      return staticCtor;
   }

   public void setStaticConstructor(StaticCtor staticCtor)
   {
      this.staticCtor = staticCtor;

      if (getEventSink() != null) getEventSink().pushEvent(EVENT_NEWCTOR);
   }

   public List<Call> getSetters()
   {
      return setters;
   }

   /**
    * Add a setter call for a JavaBean type field.  If this field setter is
    * already defined, then the old setter is replaced.
    * @return true if the setter was replaced.
    */
   public boolean addSetter(Call setter)
   {
      // Setters are matched by JavaBean field name. Every earlier setter for that field is
      // removed, and the new one is appended at the end, so a replaced setter moves last in run
      // order. Setters whose field name is null are never replaced.
      boolean found = false;
      Iterator i = setters.iterator();
      while (i.hasNext())
      {
         Call s = (Call) i.next();
         String fieldName = s.getSetterJavaBeanFieldName();
         if (fieldName != null && fieldName.equals(setter.getSetterJavaBeanFieldName()))
         {
            // already have a setter.
            i.remove();
            found = true;
         }
      }
      setters.add(setter);
      return found;
   }

   public String getScript()
   {
      return script;
   }

   public void setScript(String script)
   {
      this.script = script;
   }

   /**
    * Return the constructor objects for this class.
    */
   public Callable[] getAvailableConstructors() throws ClassNotFoundException
   {
      // Built once per instance and cached; getValueClass can throw ClassNotFoundException before
      // anything is cached.
      if (availableConstructors != null) return availableConstructors;
      Class forClass = getValueClass();
      Constructor[] instanceConstructors = forClass.getConstructors();

      Method[] staticConstructorMethods = StaticCtor.getStaticConstructorMethods(forClass);
      Field[] staticConstructorFields = StaticCtor.getStaticConstructorFields(forClass);

      // The order is public instance constructors, then static factory methods, then static
      // fields. Any entry that fails to wrap is logged at debug level and skipped, so the array
      // may be shorter than the reflected members.
      List<CallCtorCommon> availableConstructorsList = new ArrayList<CallCtorCommon>();
      for (Constructor instanceConstructor : instanceConstructors)
      {
         try
         {
            availableConstructorsList.add(new Ctor(this, instanceConstructor));
         }
         catch (Exception e)
         {
            cat.debug("Could not add a public constructor.", e);
         }
      }

      for (Method staticConstructorMethod : staticConstructorMethods)
      {
         try
         {
            availableConstructorsList.add(new StaticCtor(this, staticConstructorMethod));
         }
         catch (Exception e)
         {
            cat.debug("Could not add a public static constructor method.", e);
         }
      }

      for (Field staticConstructorField : staticConstructorFields)
      {
         try
         {
            availableConstructorsList.add(new StaticCtor(this, staticConstructorField));
         }
         catch (Exception e)
         {
            cat.debug("Could not add a public static constructor field.", e);
         }
      }

      availableConstructors = availableConstructorsList.toArray(new Callable[0]);
      return availableConstructors;
   }

   @Override
   public DynObjectEditorBase getSwingEditor(boolean compact)
   {
      return (new ComplexObjEditor());
   }

   /**
    * Initializes availCalls array if it has not been initialized yet.
    * <p/>
    * PLEASE NOTE: the callable may be dependent upon this ComplexObj. Which means
    * do not hold onto the callable instance after it has been used. This aids in garbage collection
    * and also protects the overall integrity of the tree.
    */
   @Override
   public Callable[] getAvailableCalls() throws DynExecEx
   {
      try
      {
         // Cached after the first successful build; clone resets it.
         if (availCalls != null) return availCalls;
         Method[] ms = getValueClass().getMethods();
         // To sort methods into alphabetical order by their display names:
         TreeMap map = new TreeMap();
         // sort to make it slightly more human readable
         for (int i = 0; i < ms.length; i++)
         {
            Method m = ms[i];
            if (Modifier.isPublic(m.getModifiers()))
            {
               // Hiding matches the declaring class plus the method name, so an entry hides every
               // overload of that method from that class, but not an override declared in a
               // subclass.
               String methName = m.getDeclaringClass().getName() + "." + m.getName();
               boolean keep = true;
               for (int j = 0; j < hiddenMethods.length; j++)
               {
                  String meth = hiddenMethods[j];
                  if (meth.equals(methName))
                  {
                     keep = false;
                     break;
                  }
               }
               if (keep)
               {
                  CallAvailable acall = new CallAvailable(this, m);
                  map.put(acall.toDisplayString(), acall);
               }
            }
         }
         // Filled in TreeMap key order, which gives the sorted listing.
         availCalls = new CallAvailable[map.size()];
         Iterator i = map.keySet().iterator();
         int next = 0;
         while (i.hasNext())
         {
            Object key = i.next();
            Callable call = (Callable) map.get(key);
            availCalls[next++] = call;
         }
         return availCalls;
      }
      catch (Throwable tw)
      {
         // Every Throwable, reflection errors included, is rethrown as DynExecEx naming this
         // object.
         String msg = "Exception in getAvailableCalls() for " + toString();
         throw new DynExecEx(msg, tw);
      }
   }

   /**
    * Get all the property names used in the template of this Dynamic Object
    */
   @Override
   public void fillAllPropertiesReferenced(Collection l)
   {
      // Adds the base object's references first, then those of each method call; setters are not
      // asked.
      super.fillAllPropertiesReferenced(l);
      Iterator i = calls.iterator();
      while (i.hasNext())
         ((Call) i.next()).fillAllPropertiesReferenced(l);
   }

   /**
    * Get all the property names set by the template of this Dynamic Object
    */
   @Override
   public void fillAllPropertiesSet(Collection l)
   {
      // Same walk as fillAllPropertiesReferenced, but collecting the properties that are set.
      super.fillAllPropertiesSet(l);
      Iterator i = calls.iterator();
      while (i.hasNext())
         ((Call) i.next()).fillAllPropertiesSet(l);
   }

   @Override
   public Callable findCall(String methodName, Class[] params) throws DynExecEx
   {
      // Searches the cached available calls and returns the first one with the same name and
      // exactly equal parameter classes; a subtype or boxed type does not match. A null params
      // array means a no-argument method.
      Callable[] calls = getAvailableCalls();
      Callable c;
      if (params == null) params = new Class[0];
      for (int i = 0; i < calls.length; i++)
      {
         c = calls[i];
         if (c.getMethodName().equals(methodName) && params.length == c.getNumParameters())
         {
            boolean match = true;
            for (int j = 0; j < params.length; j++)
               if (!params[j].equals(c.getParameterType(j)))
               {
                  match = false;
                  break;
               }
            if (!match) continue;
            if (cat.isDebugEnabled()) cat.debug("findCall() found " + c.toDisplayString());
            return c;
         }
      }
      return null;
   }

   /**
    * Loops over all method calls and asks for any of the parameters
    * to report any references they have to test steps.
    */
   @Override
   public void gatherStepConnections(String step, Collection<StepConnection> stepConnections)
   {
      // Visits only method calls, including their parameters and results; setters and constructors
      // are not visited here.
      Iterator i = calls.iterator();
      while (i.hasNext())
      {
         Call call = (Call) i.next();
         call.createConnection(step, stepConnections);
         for (int x = 0; x < call.getNumParameters(); x++)
         {
            DynObject d = call.getParameter(x);
            if (d != null)
               d.gatherStepConnections(step, stepConnections);
         }
         if (call.getResult() != null) call.getResult().gatherStepConnections(step, stepConnections);
      }
   }

   /**
    * Asks all children objects if they contain a non null reference to a step,
    * an if so, sees if that reference has changed.
    */
   @Override
   public boolean stepReferenceChanged(StepConnection connection, String newTargetStep)
   {
      // Stops at the first child that reports a change, so later calls are not examined.
      Iterator i = calls.iterator();
      while (i.hasNext())
      {
         Call call = (Call) i.next();
         if (call.stepReferenceChanged(connection, newTargetStep)) return true;

         for (int x = 0; x < call.getNumParameters(); x++)
         {
            DynObject d = call.getParameter(x);
            if (d != null)
            {
               if (d.stepReferenceChanged(connection, newTargetStep))
                  return true;
            }
         }
         if (call.getResult() != null)
         {
            if (call.getResult().stepReferenceChanged(connection, newTargetStep))
               return true;
         }
      }
      return false;
   }

   /**
    * Asks all children objects to replace any references to the old step
    * with the new step.
    */
   @Override
   public void stepNameChanged(String oldName, String newName)
   {
      // Renames in every call, then in its non-null parameters and its result.
      Iterator i = calls.iterator();
      while (i.hasNext())
      {
         Call call = (Call) i.next();
         call.stepNameChanged(oldName, newName);
         for (int x = 0; x < call.getNumParameters(); x++)
         {
            DynObject d = call.getParameter(x);
            if (d != null)
               d.stepNameChanged(oldName, newName);
         }
         if (call.getResult() != null) call.getResult().stepNameChanged(oldName, newName);
      }
   }

   @Override
   protected void writeSubAttributes(PrintWriter ps)
   {
      // Writes in this order: constructors, a Setters wrapper holding the setters, the method
      // calls, then the script. readSubAttributes reads the same layout.
      if (ctor != null) ctor.writeXML(ps);
      if (staticCtor != null) staticCtor.writeXML(ps);
      XMLUtils.streamOpenTag(ps, SETTERS_TAG);
      Iterator i = setters.iterator();
      while (i.hasNext())
      {
         Call s = (Call) i.next();
         s.writeXML(ps);
      }
      XMLUtils.streamCloseTag(ps, SETTERS_TAG);
      ps.flush();

      i = calls.iterator();
      while (i.hasNext())
      {
         Call c = (Call) i.next();
         c.writeXML(ps);
      }

      XMLUtils.streamTagAndChild(ps, SCRIPT_TAG, script);
   }

   @Override
   protected void readSubAttributes(Element objElement) throws DynExecEx
   {
      // Both readers are given this object so the constructors they build are bound to it.
      ctor = Ctor.readCtor(objElement, this);
      staticCtor = StaticCtor.readStaticCtor(objElement, this);

      // add the setters before the method calls below.
      Element settersEl = XMLUtils.findChildElement(objElement, SETTERS_TAG);
      // The Setters element is optional; readCall results are appended to the existing lists,
      // which are not cleared first.
      if (settersEl != null)
      {
         Iterator e = XMLUtils.getChildNodeList(settersEl, "Call").iterator();
         while (e.hasNext())
         {
            Element callEl = (Element) e.next();
            Call c = Call.readCall(callEl, this);
            setters.add(c);
         }
      }

      Iterator e = XMLUtils.getChildNodeList(objElement, "Call").iterator();
      while (e.hasNext())
      {
         Element callEl = (Element) e.next();
         Call c = Call.readCall(callEl, this);
         calls.add(c);
      }

      // set up the script
      script = XMLUtils.findChildGetItsText(objElement, SCRIPT_TAG);
   }

   /**
    * Call this runtime only to reconstute setters.
    */
   public void makeAllSetterCalls(TestExec testExec)
   {
      // Uses the cache (ignoreCache false).
      makeAllSetterCalls(testExec, false);
   }

   /**
    * Call this runtime only to reconstute setters.
    */
   public void makeAllSetterCalls(TestExec testExec, boolean ignoreCache)
   {
      cat.debug("Now making setter Calls " + toString());
      Iterator i = setters.iterator();
      while (i.hasNext())
      {
         Call setter = (Call) i.next();
         // Each setter is tried on its own; a failure is logged at info level and the remaining
         // setters still run.
         try
         {
            setter.reconstitute(testExec, ignoreCache);
         }
         catch (Throwable dex)
         {
            // failure is ok for a setter call
            cat.info("Setter " + setter.toDisplayString() + " failed -- please remove.");
            cat.info(dex.toString());
         }
      }
   }

   /**
    * Call this runtime only to reconstute the object.
    */
   @Override
   public void reconstitute(final TestExec testExec) throws DynExecEx
   {
      // Uses the cache (ignoreCache false).
      reconstitute(testExec, false);
   }

   /**
    * Call this runtime only to reconstute the object.
    */
   @Override
   public void reconstitute(final TestExec testExec, final boolean ignoreCache) throws DynExecEx
   {
      // The order matters: constructors create the value, setters configure it, the script then
      // sees the configured value, method calls follow, and the integration filter runs last. The
      // constructors are rebound here because clone does not retarget them.
      if (ctor != null)
      {
         ctor.setForObj(this);
         ctor.execute(testExec, ignoreCache);
      }
      if (staticCtor != null)
      {
         staticCtor.setTargetComplexObj(this);
         staticCtor.execute(testExec, ignoreCache);
      }

      makeAllSetterCalls(testExec, ignoreCache);

      // The script runs only when it is non-empty. An EvalError aborts the rest, so method calls
      // are skipped and reconstituted stays false.
      if (!StrUtil.isEmpty(script))
      {
         try
         {
            ScriptExecHandler.executeScript(testExec, script, getValue());
         }
         catch (EvalError evalError)
         {
            throw new DynExecEx(evalError.toString(), evalError);
         }
      }

      cat.debug("Now making method calls on " + toString());
      Iterator i = getCalls().iterator();
      while (i.hasNext())
      {
         Call childCall = (Call) i.next();
         // An exception from any call propagates out and leaves reconstituted false.
         childCall.reconstitute(testExec, ignoreCache);
      }

      // The filter is optional, and anything it throws is logged at debug level and ignored.
      FilterLisaInt intFilter = FilterLisaInt.findLisaIntFilter(testExec);
      if (intFilter != null)
      {
         try
         {
            // extra processing only; failures here are ignored.
            intFilter.executeJavaFilterLogic(testExec, getValue());
         }
         catch (Throwable t)
         {
            cat.debug("LisaIntFilter threw exception that we ignore.", t);
         }
      }

      // Set only when every step above has finished without throwing.
      reconstituted = true;
   }

   public boolean isReconstituted()
   {
      return reconstituted;
   }

   public void setReconstituted(boolean b)
   {
      reconstituted = b;
   }

   public boolean areAllCallsMade()
   {
      // Checks setters first and then method calls, including each call's child calls;
      // constructors are not checked. With both lists empty the result is true.
      Iterator i = setters.iterator();
      while (i.hasNext())
      {
         Call setter = (Call) i.next();
         if (!setter.isCallMade()) return false;
      }

      i = getCalls().iterator();
      while (i.hasNext())
      {
         Call call = (Call) i.next();
         if (!call.isCallMade()) return false;

         // only do the child calls if we are successful
         if (!call.areChildCallsMade()) return false;
      }

      return true;
   }

   /**
    * Find the first invocation ex in the call tree, or null otherwise
    */
   public InvocationEx findInvocationEx()
   {
      InvocationEx x;

      // Depth-first search: for each call, it checks the call's own exception, then every
      // ComplexObj parameter, then a ComplexObj result. Setters are not searched.
      Iterator i = getCalls().iterator();
      while (i.hasNext())
      {
         Call call = (Call) i.next();

         x = call.getCallEx();
         if (x != null) return x;

         for (int n = 0; n < call.getNumParameters(); n++)
         {
            DynObject d = call.getParameter(n);
            if (d instanceof ComplexObj)
            {
               x = ((ComplexObj) d).findInvocationEx();
               if (x != null) return x;
            }
         }

         // instanceof is false for null, so the null test adds no extra case.
         if (call.getResult() != null && call.getResult() instanceof ComplexObj)
         {
            x = ((ComplexObj) call.getResult()).findInvocationEx();
            if (x != null) return x;
         }
      }

      return null;
   }

   @Override
   public void resetAllCalls()
   {
      // Rebinds both constructors to this object and marks them uncalled. It then resets setters
      // and calls and recurses into parameters and results. The reconstituted flag is left
      // unchanged.
      if (ctor != null)
      {
         ctor.setForObj(this);
         ctor.setIsCallMade(false);
      }
      if (staticCtor != null)
      {
         staticCtor.setTargetComplexObj(this);
         staticCtor.setIsCallMade(false);
      }

      Iterator i;

      if (setters != null && setters.size() > 0)
      {
         i = setters.iterator();
         while (i.hasNext())
         {
            Call call = (Call) i.next();
            call.resetAsUnCalled();
         }
      }

      i = getCalls().iterator();
      while (i.hasNext())
      {
         Call call = (Call) i.next();
         call.resetAsUnCalled();

         for (int n = 0; n < call.getNumParameters(); n++)
         {
            DynObject d = call.getParameter(n);
            if (d != null)
               d.resetAllCalls();
         }

         DynObject d = call.getResult();
         if (d != null)
            d.resetAllCalls();
      }
   }

   //--------------------
   // members
   //--------------------

   private static final long serialVersionUID = 5656329424521650277L;
   private static Log cat = LogFactory.getLog(ComplexObj.class.getName());
   private static final String
      SCRIPT_TAG = "script",
      SETTERS_TAG = "Setters";

   /**
    * Loaded once at class initialization from a comma-separated resource; entries use the
    * DeclaringClass.method form that getAvailableCalls compares against.
    */
   public static final String[] hiddenMethods = StrUtil.makeArrayFromCommas(ModuleLegacy.resources.get("dynexec.co.noshow"));
   @NonNls
   public static final String EVENT_NEWCTOR = "ComplexObj.newCtor";

   private Ctor ctor = null;
   private StaticCtor staticCtor;
   private List<Call> setters = new ArrayList<Call>();
   private List<Call> calls = new ArrayList<Call>();
   private boolean reconstituted = false;
   private String script;
   private int version = 2;

   /**
    * Transient, so neither cache is serialized; both are rebuilt lazily after deserialization.
    */
   private transient Callable[] availCalls = null;
   private transient Callable[] availableConstructors;
}
