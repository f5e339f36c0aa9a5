/*
 * Finds routes for CentralCallbackManager.getWayFindingPathTo. The start and destination snap to
 * their nearest graph nodes, Dijkstra runs over edges named by node name, and the chain of
 * predecessors is turned back into Node values.
 */
package com.dranotia.android.domain.usecase.wayfinding

import com.dranotia.android.Position
import com.dranotia.android.Wayfinding
import com.dranotia.android.WayfindingNode
import kotlin.math.hypot

/**
 * Shortest paths over a map's wayfinding graph, with Euclidean edge lengths (Dijkstra).
 */
object WayFinder {
    /**
     * The path from the node nearest start to the node nearest destination; empty when the
     * graph has no nodes or no route joins the two.
     */
    fun shortestPath(graph: Wayfinding, start: Position, destination: Position): List<Node> {
        // When names repeat, the last node wins; edges are resolved through this table.
        val nodes = graph.nodes.associateBy { it.name }
        val source = nearest(graph.nodes, start) ?: return emptyList()
        val target = nearest(graph.nodes, destination) ?: return emptyList()
        val distance = HashMap<String, Double>().apply { put(source.name, 0.0) }
        val previous = HashMap<String, String>()
        val open = HashSet<String>().apply { add(source.name) }
        val done = HashSet<String>()
        while (open.isNotEmpty()) {
            // A linear scan picks the closest open node, so each step costs time proportional to
            // the open set.
            val current = open.minByOrNull { distance.getValue(it) }!!
            open.remove(current)
            // Stopping here is correct because a node's distance is final once it is the cheapest
            // open node.
            if (current == target.name) break
            done.add(current)
            val from = nodes.getValue(current)
            for (edge in from.edges) {
                // Edges that name unknown nodes are skipped.
                val next = nodes[edge] ?: continue
                if (next.name in done) continue
                val candidate = distance.getValue(current) + hypot(next.x - from.x, next.y - from.y)
                if (candidate < (distance[next.name] ?: Double.MAX_VALUE)) {
                    distance[next.name] = candidate
                    previous[next.name] = current
                    open.add(next.name)
                }
            }
        }
        // An unreached target gives an empty path; when start and destination snap to the same
        // node, the path is that single node.
        if (target.name !in distance) return emptyList()
        // Walks predecessors back from the target to the source, which has none. For example,
        // previous {C→B, B→A} gives A, B, C.
        val path = generateSequence(target.name) { previous[it] }.toList().asReversed()
        return path.map { nodes.getValue(it).let { node -> Node(node.name, node.x, node.y) } }
    }

    private fun nearest(nodes: List<WayfindingNode>, position: Position) =
        nodes.minByOrNull { hypot(it.x - position.x, it.y - position.y) }
}
