package com.torrotix.ureport;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.commons.graph.VertexDepthComparator;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A factory for creating a graph (DAG) of dimensions.
 */
public class DimensionGraphFactory {
    /**
     * Carries the graph being built through the recursive calls. The set-collecting branch runs
     * only when dimensionSet is non-null.
     */
    private static class GraphState {
        Set<Dimension> dimensionSet;
        Graph<Dimension> graph;
    }
    
    /**
     * Create a DAG.
     * 
     * @param table the table containing the dimension references that will form the dimension graph
     * @return the graph built from the recursive parsing of related dimension links
     */
    public Graph<Dimension> createDimensionGraph(Table table) {
        GraphState state = new GraphState();
        state.graph = new Graph<Dimension>(true);
        // A dimension becomes a vertex itself. Any other table adds only the dimensions its
        // columns reference and gets no vertex of its own.
        if (table instanceof Dimension) {
            Dimension dimension = (Dimension) table;
            addDimensionToGraph(state, dimension);
        }
        else {
            addTableToGraph(state, table);
        }
        return state.graph;
    }
    
    void addTableToGraph(GraphState state, Table table) {
        for (Column column : table.getColumns()) {
            if (column.getDimension() != null) {
                addDimensionToGraph(state, column.getDimension());
            }
        }
    }

    void addDimensionToGraph(GraphState state, Dimension dimension) {
        // Only add if we don't already have it.
        if (!state.graph.contains(dimension)) {
            state.graph.createVertex(dimension);
            for (Column column : dimension.getColumns()) {
                if (column.getDimension() != null) {
                    addDimensionToGraph(state, dimension, column.getDimension());
                }
            }
        }
    }
    
    private void addDimensionToGraph(GraphState state, Dimension parentDimension, 
            Dimension relatedDimension) {
        if (state.dimensionSet != null) {
            // We really just want a Set of all dimensions
            state.dimensionSet.add(relatedDimension);
        }
        else {
            // The related dimension must become a vertex before the arc is added. Arcs point from
            // the referenced dimension to the one that references it.
            addDimensionToGraph(state, relatedDimension);
            state.graph.addArc(relatedDimension, parentDimension);
        }
    }
    
    void addToList(Graph<Dimension> graph, List<Dimension> list) {
        // Ensure the Vertex data in the graph is accurate.
        graph.updateAllVerticesDepth();

        // Sort the graph by depth.
        Vertex<Dimension>[] vertexArray = graph.getVertexArray();
        Arrays.sort(vertexArray, new VertexDepthComparator());
        for (Vertex<Dimension> vertex : vertexArray) {
            list.add(vertex.getData());
        }
    }
}
