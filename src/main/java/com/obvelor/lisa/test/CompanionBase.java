package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Element;

/** This is a optional-to-use base class for Companions. */
public abstract class CompanionBase implements CompanionInterface {
  @NonNls
  public final static String START_TAG = "      <Companion type=\"";
  @NonNls
  public final static String END_TAG = "      </Companion>";

  // if set, the companion has a long msg to be set in the start step
  private String startingLongMsg = null;
  // if set, the companion has a long msg to be set in the end step
  private String endedLongMsg = null;

  /** Emits the custom portion, the START_TAG and END_TAG are handled by here */
  public abstract void writeSubXML(PrintWriter ps);

  /**
   * Writes the start tag, then calls writeSubXML(), then writes the end tag.
   */
  public final void writeXML(PrintWriter ps) {
    // Final so every companion is wrapped in the same element, with its class name as type;
    // CompanionSupport.factory reloads by that name.
    writeXMLStart(ps, getClass().getName());
    writeSubXML(ps);
    writeXMLEnd(ps);
  }

  public static void writeXMLStart(PrintWriter ps, String type) {
    ps.println(START_TAG + type + "\" >");
  }

  public static void writeXMLEnd(PrintWriter ps) {
    ps.println(END_TAG);
    // Blank line only separates companions in the written file.
    ps.println();
  }

  public Object getCustomParams() {
    return this;
  }

  public void initialize(Element parent, Map<String, Object> launchState) throws TestDefException {
    // launch state is ignored by default
    initialize(parent);
  }

  public String getStartingLongMsg() {
    return startingLongMsg;
  }

  public String getEndedLongMsg() {
    return endedLongMsg;
  }

  /** Provides companions a method to set Event long-message data. */
  public void setLongMsg(boolean isStarting, String msg) {
    // Trimmed to the event data limit before storing, so both messages fit in a raised event.
    msg = StrUtil.getEventDataInMaxLen(msg);
    if (isStarting) {
      startingLongMsg = msg;
    } else {
      endedLongMsg = msg;
    }
  }
}
