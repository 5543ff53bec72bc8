/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere).
 */
package com.torrotix.commons.graph;

import java.util.Comparator;

/**
 * Orders vertices by ascending depth, so that every vertex comes after the vertices with an arc into it.
 */
public class VertexDepthComparator implements Comparator<Vertex<?>> {
    public int compare(Vertex<?> vertex1, Vertex<?> vertex2) {
        return Integer.compare(vertex1.getDepth(), vertex2.getDepth());
    }
}
