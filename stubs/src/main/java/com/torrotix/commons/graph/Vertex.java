/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere):
 * a vertex of a Graph.
 */
package com.torrotix.commons.graph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A vertex holding one datum, with the vertices that have an arc into it.
 */
public class Vertex<T> {
    private final T data;
    private final Set<Vertex<T>> predecessors = new LinkedHashSet<Vertex<T>>();
    private int depth = -1;

    Vertex(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * @return the length of the longest path into this vertex, as last computed by
     *         {@link Graph#updateAllVerticesDepth()}
     */
    public int getDepth() {
        return depth;
    }

    Set<Vertex<T>> getPredecessors() {
        return predecessors;
    }

    void setDepth(int depth) {
        this.depth = depth;
    }
}
