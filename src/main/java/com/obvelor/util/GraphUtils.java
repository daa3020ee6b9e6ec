package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GraphUtils {

    private static final Log logger = LogFactory.getLog(GraphUtils.class);
    private GraphUtils() {
    }

    /**
     * Inserts addMe into a list already ordered by before/after rules and keeps those rules;
     * throws IllegalStateException when the rules form a cycle.
     */
    public static <E extends BeforeAfter> void addBeforeAfter(List<E> list, E addMe) {
        addBeforeAfter(list, addMe, null);
    }

    /**
     * In-place bubble up the list so that before methods are properly before their after methods.
     *
     * @param list      the list that holds objects to be run
     * @param addMe    just added to the list
     * @param orderedHolder only for recursive call, should be null from outside
     */
    @NonNls
    private static <E extends BeforeAfter> void addBeforeAfter(
        List<E> list, E addMe, List<E> orderedHolder) {

        // loop thru list to see where we belong
        int newLoc = 0;
        // addMe goes in front of the first element that must come after it, or at the end if there
        // is none.
        for (; newLoc < list.size(); newLoc++) {
            E imc = list.get(newLoc);
            if (isOrdered(addMe, imc)) {
                break;
            }
        }


        // now, check everything behind us to see if we need to go through the after relationship
        List<E> needToReorder = null;
        if (newLoc < list.size()) {
            // Elements from newLoc on that must come before addMe are lifted out; i-- keeps the
            // index on the element that shifts into the removed slot.
            for (int i = newLoc; i < list.size(); i++) {
                E imc = list.get(i);
                if (isOrdered(imc, addMe)) {
                    if (needToReorder == null) {
                        needToReorder = new LinkedList<E>();
                    }
                    needToReorder.add(imc);
                    list.remove(i--);
                }
            }
        }

        // now add
        list.add(newLoc, addMe);

        // put the newbies back
        if (needToReorder != null) {

            // if recursive, maintain state via this holder list
            if (orderedHolder == null) {
                // The holder is the chain of elements being placed in this call tree, and its
                // first entry is the one the outer call inserted.
                orderedHolder = new LinkedList<E>();
                orderedHolder.add(addMe);
            }

            IllegalStateException exceptionToThrow = null;

            for (E m : needToReorder) {
                // circular check
                if (orderedHolder.get(0) == m) {
                    // Coming back to the chain's first element means a cycle; the first cycle
                    // found is thrown, later ones are only logged.
                    StringBuilder buffer = new StringBuilder("Circular Before/After ordering detected: "); //$NON-NLS-1$
                    for (E imc : orderedHolder) {
                        buffer.append(imc.getOrderName()).append(" is after "); //$NON-NLS-1$
                    }
                    buffer.append(m.getOrderName());
                    if (exceptionToThrow == null) {
                        exceptionToThrow = new IllegalStateException(buffer.toString());
                    } else {
                        logger.warn(buffer.toString());
                    }
                    continue;
                }
                orderedHolder.add(m);

                // m is recursively added in its ordered location in list
                try {
                    addBeforeAfter(list, m, orderedHolder);
                } catch (IllegalStateException e) {
                    if (exceptionToThrow == null) {
                        exceptionToThrow = e;
                    } else {
                        logger.warn(e.getMessage());
                    }
                } finally {
                    // Pops m so the chain again holds only the path to the current element, even
                    // when the recursive call throws.
                    orderedHolder.remove(orderedHolder.size() - 1);
                }
            }
            // Throwing only after the loop lets every lifted element be reinserted first, so the
            // list never loses an element.
            if (exceptionToThrow != null) {
                throw exceptionToThrow;
            }
        }
    }

    /**
     * True when bb1 must come before bb2, as declared by either side: bb2 lists bb1 in its after
     * set, or bb1 lists bb2 in its before set. Null sets count as empty.
     */
    private static boolean isOrdered(BeforeAfter bb1, BeforeAfter bb2) {
        if (bb2.getOrderThisAfter() != null && bb2.getOrderThisAfter().contains(bb1.getOrderName())) {
            return true;
        }
        if (bb1.getOrderThisBefore() != null && bb1.getOrderThisBefore().contains(bb2.getOrderName())) {
            return true;
        }

        return false;
    }

    /**
     * Names are matched with contains, so getOrderName must return exactly the strings other
     * elements list in their sets.
     */
    public interface BeforeAfter {
        String getOrderName();
        Set<String> getOrderThisBefore();
        Set<String> getOrderThisAfter();
    }

}
