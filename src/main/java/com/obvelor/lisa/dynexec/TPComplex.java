/*
 * A bean-style class whose fields cover many value shapes: a list, boxed and primitive numbers,
 * string and object arrays, a two-dimensional array, primitive arrays, a LinkedHashSet and two
 * static fields. It also has methods that throw, build large strings or produce transaction XML
 * through a JavaIntegrator. failTransaction and haveExExceptionInLisaIntegrator each store a
 * pending outcome. The next getLisaIntegrator call reports that outcome and then clears it, so
 * calls must happen in that order for the outcome to show.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.java.HasLisaIntegrator;
import com.obvelor.lisaint.java.JavaIntegrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class TPComplex implements HasLisaIntegrator {

  /**
   * Created eagerly, so getSubintegrator and toString see an instance unless a caller sets it to
   * null.
   */
  private AnInnerIntegrator subintegrator = new AnInnerIntegrator();

  private List iface = new ArrayList();
  private String string;
  private Integer i;
  private long l;
  private String[] strings;
  private TPSimple[] array;
  private TPSimple[][] twodArray;
  /**
   * Static, so every TPComplex shares these two values; they are set only through the static
   * setters.
   */
  private static int staticInt;
  private static Object staticObj;

  /**
   * Pending outcome for getLisaIntegrator; null means nothing is pending, and each is reset to
   * null once reported.
   */
  private String failTransMsg;
  private Exception ex;

  private LinkedHashSet lHashSet;

  private double[] doubleArray;
  private long[] longArray;
  private int[] intArray;


  public TPComplex() {
  }

  public TPComplex(List iface, String string, Integer i, long l, String[] strings, TPSimple[] array) {
    this.iface = iface;
    this.string = string;
    this.i = i;
    this.l = l;
    this.strings = strings;
    this.array = array;
  }

  public String toString() {
    // identityHashCode tells apart instances whose field values match. Each primitive array is
    // wrapped in a one-element 2D array, so Arrays.asList gets one element; a null array prints as
    // [null] instead of failing.
    return "TPComplex [" + System.identityHashCode(this) + "]{" +
        "subintegrator=" + subintegrator +
        ", iface=" + iface +
        ", string='" + string + '\'' +
        ", i=" + i +
        ", l=" + l +
        ", strings=" + (strings == null ? null : Arrays.asList(strings)) +
        ", array=" + (array == null ? null : Arrays.asList(array)) +
        ", twodArray=" + (twodArray == null ? null : Arrays.asList(twodArray)) +
        ", failTransMsg='" + failTransMsg + '\'' +
        ", ex=" + ex +
        ", lHashSet=" + lHashSet +
        ", doubleArray=" + Arrays.asList(new double[][]{doubleArray}) +
        ", longArray=" + Arrays.asList(new long[][]{longArray}) +
        ", intArray=" + Arrays.asList(new int[][]{intArray}) +
        "}";
  }

  public AnInnerIntegrator getSubintegrator() {
    return subintegrator;
  }

  public void setSubintegrator(AnInnerIntegrator subintegrator) {
    this.subintegrator = subintegrator;
  }

  public List getIface() {
    return iface;
  }

  public void setIface(List iface) {
    this.iface = iface;
  }

  public String getString() {
    return string;
  }

  public void setString(String string) {
    this.string = string;
  }

  public Integer getIntObj() {
    return i;
  }

  public void setIntObj(Integer i) {
    this.i = i;
  }

  public long getPrimitiveLong() {
    return l;
  }

  public void setPrimitiveLong(long l) {
    this.l = l;
  }

  public String[] getStrings() {
    return strings;
  }

  public void setStrings(String[] strings) {
    this.strings = strings;
  }

  public TPSimple[] getArray() {
    return array;
  }

  public void setArray(TPSimple[] array) {
    this.array = array;
  }

  public TPSimple[][] get2DArray() {
    return twodArray;
  }

  public void set2DArray(TPSimple[][] twodArray) {
    this.twodArray = twodArray;
  }

  public static int getStaticInt() {
    return staticInt;
  }

  public static void setStaticInt(int staticInt) {
    TPComplex.staticInt = staticInt;
  }

  public static Object getStaticObj() {
    return staticObj;
  }

  public static void setStaticObj(Object staticObj) {
    TPComplex.staticObj = staticObj;
  }

  /**
   * Always throws, so no String is ever returned.
   */
  public String throwException() throws Exception {
    throw new Exception(ModuleCore.resources.get("autogen.dynexec.TPComplex.str.1"));
  }

  public void failTransaction(String withMsg) {
    failTransMsg = withMsg;
  }

  public Object haveExExceptionInLisaIntegrator() {
    // Stores the exception for the next getLisaIntegrator call rather than throwing it, then hands
    // back a fresh TPSimple.
    ex = new Exception(ModuleCore.resources.get("autogen.dynexec.TPComplex.str.1"));
    return new TPSimple();
  }

  /**
   * Generate a LinkedHashSet with elements.
   */
  public void generateStartingLinkedHashSet() {
    this.lHashSet = new LinkedHashSet();
    lHashSet.add("Object 1");
  }

  public LinkedHashSet getlHashSet() {
    return lHashSet;
  }

  public void setlHashSet(LinkedHashSet lHashSet) {
    this.lHashSet = lHashSet;
  }

  public Object returnsLisaIntegratorFailed() {
    // Uses a new integrator on each call, so nothing carries over between calls.
    JavaIntegrator ji = new JavaIntegrator();
    TransInfo ti = ji.getCurTrans();
    ti.setLISAProp("TPCOMPLEX", toString());
    ti.assertLog(true, toString());
    ti.sendLISATestEvent(101, "short", "long");
    // Marks status "F" whatever the object's state, and returns the integrator object itself
    // rather than its XML.
    ti.setBuildStatus("F", ModuleCore.resources.get("autogen.dynexec.TPComplex.str.4"));
    return ji;
  }

  public String getLisaIntegrator() {
    JavaIntegrator ji = new JavaIntegrator();
    TransInfo ti = ji.getCurTrans();

    ti.setLISAProp("TPCOMPLEX", toString());
    ti.assertLog(true, toString());

    ti.sendLISATestEvent(101, "short", "long");

    // A pending failure message wins over a pending exception. For example, failTransaction("x")
    // followed by haveExExceptionInLisaIntegrator gives "F" with "x" on the first call, the
    // exception on the second and "S" on the third.
    if (failTransMsg != null) {
      ti.setBuildStatus("F", failTransMsg);
      failTransMsg = null;
    } else if (ex != null) {
      ti.setException(ex);
      ex = null;
    } else {
      ti.setBuildStatus("S", ModuleCore.resources.get("autogen.dynexec.TPComplex.str.5"));
    }

    String xml = ji.toXML();

    return xml;
  }

  public int[] getIntArray() {
    return intArray;
  }

  public void setIntArray(int[] intArray) {
    this.intArray = intArray;
  }

  public long[] getLongArray() {
    return longArray;
  }

  public void setLongArray(long[] longArray) {
    this.longArray = longArray;
  }

  public double[] getDoubleArray() {
    return doubleArray;
  }

  public void setDoubleArray(double[] doubleArray) {
    this.doubleArray = doubleArray;
  }

  public String doBigMemoryConsummingString(int sizeInBytes) {
    // The capacity is preset to the final length; a negative size makes the StringBuffer
    // constructor throw NegativeArraySizeException.
    StringBuffer out = new StringBuffer(sizeInBytes);
    for (int i = 0; i < sizeInBytes; i++) {
      // Even positions get '0' and odd positions get '1', so a size of 5 yields "01010", one
      // character per requested unit.
      if (i % 2 != 0) {
        out.append("1");
      } else {
        out.append("0");
      }
    }

    return out.toString();
  }

}
