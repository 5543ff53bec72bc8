/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere):
 * a graph whose data can be listed in topological order.
 */
package com.torrotix.commons.graph;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph of data, one vertex per datum (by equals). In an undirected graph every arc goes both ways.
 */
public class Graph<T> {
    private final boolean directed;
    private final Map<T, Vertex<T>> vertices = new LinkedHashMap<T, Vertex<T>>();

    public Graph(boolean directed) {
        this.directed = directed;
    }

    public boolean contains(T data) {
        return vertices.containsKey(data);
    }

    /**
     * @return the vertex of the datum, created when the graph does not hold it yet
     */
    public Vertex<T> createVertex(T data) {
        Vertex<T> vertex = vertices.get(data);
        if (vertex == null) {
            vertex = new Vertex<T>(data);
            vertices.put(data, vertex);
        }
        return vertex;
    }

    /**
     * Adds an arc from one datum to another, creating their vertices as needed.
     */
    public void addArc(T from, T to) {
        createVertex(to).getPredecessors().add(createVertex(from));
        if (!directed) {
            createVertex(from).getPredecessors().add(createVertex(to));
        }
    }

    /**
     * Sets the depth of every vertex: 0 for a vertex no arc goes into, else one more than the
     * deepest vertex with an arc into it.
     *
     * @throws IllegalStateException when the arcs form a cycle
     */
    public void updateAllVerticesDepth() {
        for (Vertex<T> vertex : vertices.values()) {
            vertex.setDepth(-1);
        }
        for (Vertex<T> vertex : vertices.values()) {
            updateDepth(vertex, new HashSet<Vertex<T>>());
        }
    }

    private int updateDepth(Vertex<T> vertex, Set<Vertex<T>> path) {
        if (vertex.getDepth() < 0) {
            if (!path.add(vertex)) {
                throw new IllegalStateException("Graph has a cycle through " + vertex.getData());
            }
            int depth = 0;
            for (Vertex<T> predecessor : vertex.getPredecessors()) {
                depth = Math.max(depth, updateDepth(predecessor, path) + 1);
            }
            path.remove(vertex);
            vertex.setDepth(depth);
        }
        return vertex.getDepth();
    }

    @SuppressWarnings("unchecked")
    public Vertex<T>[] getVertexArray() {
        return vertices.values().toArray(new Vertex[vertices.size()]);
    }

    /**
     * Adds the data to the list, each datum after every datum with an arc into it.
     */
    public void addOrderedDataToList(List<T> list) {
        updateAllVerticesDepth();
        Vertex<T>[] vertexArray = getVertexArray();
        Arrays.sort(vertexArray, new VertexDepthComparator());
        for (Vertex<T> vertex : vertexArray) {
            list.add(vertex.getData());
        }
    }
}
