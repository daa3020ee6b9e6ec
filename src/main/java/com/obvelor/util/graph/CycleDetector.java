package com.obvelor.util.graph;

import com.obvelor.util.helpers.ToStringConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Finds cycles in a directed graph (a depth first search that meets a vertex still on its path).
 *
 * @param <V> the vertex type
 */
public class CycleDetector<V> {

    /**
     * ON_PATH marks the vertices on the current search path; meeting one again closes a cycle.
     * DONE marks vertices fully explored without finding a cycle.
     */
    private enum Mark { ON_PATH, DONE }

    private final DirectedGraph<V> graph;
    private List<V> cycle;
    private boolean searched;

    public CycleDetector(DirectedGraph<V> graph) {
        this.graph = graph;
    }

    /** @return true when some vertex can be reached again from itself */
    public boolean hasCycles() {
        return getCycle() != null;
    }

    /**
     * @return the vertices of the first cycle found, the first vertex repeated at the end
     *         (A, B, A), or null when there is none
     */
    private List<V> getCycle() {
        // The search runs once and its result is kept. Edges added to the graph afterwards are not
        // seen.
        if (!searched) {
            searched = true;
            Map<V, Mark> marks = new HashMap<V, Mark>();
            List<V> path = new ArrayList<V>();
            for (V v : graph.getVertices()) {
                // Vertices already marked were reached from an earlier start. The loop stops at
                // the first cycle.
                if (!marks.containsKey(v) && visit(v, marks, path)) {
                    break;
                }
            }
        }
        return cycle;
    }

    private boolean visit(V v, Map<V, Mark> marks, List<V> path) {
        marks.put(v, Mark.ON_PATH);
        path.add(v);
        for (V next : graph.getSuccessors(v)) {
            Mark m = marks.get(next);
            if (m == Mark.ON_PATH) {
                // The cycle is the path from next onwards. For example, path A, B, C with an edge
                // C -> B gives B, C, B.
                cycle = new ArrayList<V>(path.subList(path.indexOf(next), path.size()));
                cycle.add(next);
                return true;
            }
            // DONE vertices are not entered again, as no cycle is reachable through them.
            if (m == null && visit(next, marks, path)) {
                return true;
            }
        }
        // v leaves the path before it is marked DONE, so the path always holds only ON_PATH
        // vertices.
        path.remove(path.size() - 1);
        marks.put(v, Mark.DONE);
        return false;
    }

    /**
     * Logs the cycle found as an error, e.g. "Circular dependency: A -> B -> A".
     *
     * @param converter writes each vertex
     */
    public void logError(Log log, ToStringConverter converter) {
        List<V> c = getCycle();
        if (c == null) {
            // Nothing is logged when the graph has no cycle.
            return;
        }
        StringBuilder sb = new StringBuilder("Circular dependency: ");
        for (int i = 0; i < c.size(); i++) {
            if (i > 0) {
                sb.append(" -> ");
            }
            sb.append(converter.toString(c.get(i)));
        }
        log.error(sb.toString());
    }
}
