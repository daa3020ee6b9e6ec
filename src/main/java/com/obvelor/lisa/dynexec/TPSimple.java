/*
 * A bean whose fields span primitives, boxed types, arrays of both, BigDecimal, Calendar and
 * public fields, several with preset defaults. Private fields are reached through getter and
 * setter pairs, while the public fields have no accessors and are read or written directly.
 * toString reports intValue and strValue through a resource-bundle format.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;

import java.math.BigDecimal;
import java.util.Calendar;

public class TPSimple {

  private int intValue = 100;
  /**
   * The default text is looked up from the resource bundle each time an instance is built.
   */
  private String strValue = ModuleCore.resources.get("autogen.dynexec.TPSimple.str.0");

  private BigDecimal decValue;
  /**
   * These public fields have no getters or setters, so they can only be accessed as fields.
   */
  public int intPublic = 200;
  public String strPublic = null;
  public Integer intIPublic = null;
  public Object objPublic = null;

  private byte b = 65;
  private byte[] bytes;
  private char ch;
  private char[] chars;
  private float primFloat;
  private float[] primFloats;
  private Float boxedFloat;
  private Float[] boxedFloats;

  private Calendar calendarDate;

  public TPSimple() {

  }

  public void pushMe() {
    // Writes a resource-bundle message to standard output and changes no state.
    System.out.println(ModuleCore.resources.get("autogen.dynexec.TPSimple.str.1"));
  }

  public String toString() {
    // intValue has no setter in the shown code, so toString shows 100 together with the current
    // strValue.
    return ModuleCore.resources.get("autogen.dynexec.TPSimple.str.2", Integer.valueOf(intValue), strValue);
  }

  public void setStrValue(String s) {
    this.strValue = s;
  }

  public String getStrValue() {
    return strValue;
  }

  public BigDecimal getDecValue() {
    return decValue;
  }

  public void setDecValue(BigDecimal decValue) {
    this.decValue = decValue;
  }

  public byte getB() {
    return b;
  }

  public void setB(byte b) {
    this.b = b;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  public char getCh() {
    return ch;
  }

  public void setCh(char ch) {
    this.ch = ch;
  }

  public char[] getChars() {
    return chars;
  }

  public void setChars(char[] chars) {
    this.chars = chars;
  }

  public String getXMLString() {
    // Returns the same fixed XML document on every call, independent of the fields.
    return "<?xml version=\"1.0\" ?><Customer name=\"Frank\"></Customer>";
  }

  public Calendar getCalendarDate() {
    return calendarDate;
  }

  public void setCalendarDate(Calendar calendarDate) {
    this.calendarDate = calendarDate;
  }

  public float getPrimFloat() {
    return primFloat;
  }

  public void setPrimFloat(float primFloat) {
    this.primFloat = primFloat;
  }

  public float[] getPrimFloats() {
    return primFloats;
  }

  public void setPrimFloats(float[] primFloats) {
    this.primFloats = primFloats;
  }

  public Float getBoxedFloat() {
    return boxedFloat;
  }

  public void setBoxedFloat(Float boxedFloat) {
    this.boxedFloat = boxedFloat;
  }

  public Float[] getBoxedFloats() {
    return boxedFloats;
  }

  public void setBoxedFloats(Float[] boxedFloats) {
    this.boxedFloats = boxedFloats;
  }
}
