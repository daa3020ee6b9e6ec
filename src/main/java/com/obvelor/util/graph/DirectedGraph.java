package com.obvelor.util.graph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph; vertices are told apart by equals and hashCode.
 *
 * @param <V> the vertex type
 */
public class DirectedGraph<V> {

    /** each vertex with the vertices its edges lead to, in the order added */
    private final Map<V, Set<V>> edges = new LinkedHashMap<V, Set<V>>();

    /** Adds the vertex if the graph does not hold it yet. */
    public void addVertex(V v) {
        // Adding a vertex again keeps its edges.
        if (!edges.containsKey(v)) {
            edges.put(v, new LinkedHashSet<V>());
        }
    }

    /** Adds an edge from one vertex to the other, adding the vertices when missing. */
    public void addEdge(V from, V to) {
        addVertex(from);
        addVertex(to);
        // The edge set drops repeated edges. An edge from a vertex to itself is kept, and
        // CycleDetector finds it as a cycle.
        edges.get(from).add(to);
    }

    /** @return the vertices, in the order added */
    Set<V> getVertices() {
        // This is a read-only view, so vertices added later show through it.
        return Collections.unmodifiableSet(edges.keySet());
    }

    /** @return the vertices the edges of the vertex lead to */
    Set<V> getSuccessors(V v) {
        Set<V> s = edges.get(v);
        // An unknown vertex gives an empty set rather than null.
        return s == null ? Collections.<V>emptySet() : Collections.unmodifiableSet(s);
    }
}
