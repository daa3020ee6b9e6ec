package com.obvelor.lisaint;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Something to help convert XML to a LisaEventInfo.
 *
 */
public class LSLisaEventInfo
{
  /**
   * Make a TestEvent from an integration event.
   * @param testEvent the source event.
   * @return the new event.
   */
  public static LisaEventInfo makeLisaEventInfo(Element testEvent)
  {
    // A missing or empty id falls back to event 21, and so does a numeric id that does not parse.
    int id=-1;
    String sEventId=testEvent.getAttribute("id");
    if (sEventId==null || sEventId.length()==0)
    {
      id=21;
    }
    else
    {
      // Only the first character decides the path: "12abc" fails to parse and becomes 21, while a
      // non-digit start is looked up by event name.
      if (Character.isDigit(sEventId.charAt(0)))
      {
        try
        {
          id=Integer.parseInt(sEventId);
        }
        catch(Exception ex)
        {
          id=21;
        }
      }
      else
        id=TestEvent.getIDFromName(sEventId);
    }
    int eventID=id;
    String shortDesc=XMLUtils.findChildGetItsText(testEvent,"short");
    String longDesc=XMLUtils.findChildGetItsText(testEvent,"long");
    return new LisaEventInfo(eventID, shortDesc, longDesc);
  }

  /**
   * You might want to vary this process.  This is a common one.
   * @param ts .
   * @param lei .
   */
  public static void fire(TestExec ts,LisaEventInfo lei)
  {
    ts.raiseEvent(lei.getEventID(),lei.getShortDesc(),lei.getLongDesc());
  }
}
