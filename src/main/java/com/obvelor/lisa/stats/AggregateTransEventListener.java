package com.obvelor.lisa.stats;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.List;

/**
 * Provides aggregation of selected stats (transactions)
 * into a single value. i.e. it adds up the bandwidth for all steps
 * in the list, and puts that total (aggregate) to a new stat. 
 *
 */
class AggregateTransEventListener implements TestEventListener {
    
    // transaction start, response time and bandwidth events
    private static int[] FILTER = TestEvent.makeFilterGetOnly(new int[]{
        TestEvent.EVENT_NODEEXEC,
        TestEvent.EVENT_EXECTIME,
        TestEvent.EVENT_BANDWIDTH,
    });

    private String aggName;
    private String start;
    private String[] steps;
    private String end;

    private transient TestExec ts;
    private long respTime, bandwidth;

    public AggregateTransEventListener(TestExec ts, String aggName,String start, List steps, String end) {
        this.ts = ts;
        this.aggName=aggName;
        this.start=start; 
        // Copies the list into an array, so later edits to the companion's step list do not affect
        // a running listener.
        this.steps = (String[])steps.toArray(new String[steps.size()]); 
        
        this.end = end;
        // Registers itself here, so constructing the object is enough; the caller keeps no
        // reference to it.
        ts.getTestEventMgr().addListener(this, FILTER, true);
    }


    public void testEvent(TestEvent e) {
        String source = StrUtil.safeString(e.getShortDesc());
        int id = e.getEventId();
        // A transaction event from the start node resets both running totals, so each pass from
        // start to end is summed separately.
        if(id==15 && source.equals(start)){
            bandwidth = respTime = 0;
            ts.raiseEvent(TestEvent.EVENT_AGGREGATE_START, aggName, e.getLongDesc(), true, false, aggName, null); 
            return;
        }                         
        if(id==18 || id==19){
            
            // Only start, end and listed steps count; the step name match is passed false as its
            // last argument.
            if(source.equals(start) || source.equals(end) || StrUtil.isStringInStrings(source, steps, false)){
               
                // A missing or non-numeric value counts as 0 rather than aborting the sum.
                int value = StrUtil.safeIntValue(e.getLongDesc(), 0);
                // 18 adds to the response time, 19 to the bandwidth
                long aggvalue;
                if(id==18){            
                   respTime += value;
                   aggvalue=respTime;
                }else{
                   bandwidth += value;
                   aggvalue=bandwidth;
                }
              
                
                // Only the end node's event publishes, and it publishes the total for that event's
                // kind: e.g. times 10, 20, 30 from start, step, end raise 60.
                if(source.equals(end)) ts.raiseEvent(TestEvent.EVENT_AGGREGATE_ENDED, aggName, String.valueOf(aggvalue), true, false, aggName, null);  
                
            }            
        }                                        
    }



    
    
    
}
