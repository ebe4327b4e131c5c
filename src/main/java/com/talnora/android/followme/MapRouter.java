package com.talnora.android.followme;

import android.content.Context;
import android.text.TextUtils;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * The routing graph of every place: route points joined by routeConnections (both ways unless
 * oneWay). A step within a place costs its length; a step between places costs more than any walk,
 * so a route changes places only where it must. The graph is read once and kept until reloadRoutes.
 */
public class MapRouter {
	private static final double PLACE_CHANGE_COST = 1e9;

	/** A step to a point, or a point reached at a cost while searching. */
	private static class Edge {
		final String to;
		final double cost;

		Edge(String to, double cost) {
			this.to = to;
			this.cost = cost;
		}
	}

	private static HashMap<String, RoutePoint> points;
	private static HashMap<String, List<Edge>> edges;

	/** Drops the graph; the next route reads it again. */
	public static synchronized void reloadRoutes() {
		points = null;
		edges = null;
	}

	private static synchronized void load(Context ctx) {
		if (points != null) {
			return;
		}
		HashMap<String, RoutePoint> allPoints = RoutePoint.getRoutePointsMatching(ctx, "", null);
		edges = new HashMap<String, List<Edge>>();
		for (RouteConnection c : RouteConnection.getRouteConnectionsMatching(ctx, "", null)) {
			RoutePoint a = allPoints.get(c.startPointServerId);
			RoutePoint b = allPoints.get(c.endPointServerId);
			if (a == null || b == null) {
				continue;
			}
			double cost = TextUtils.equals(a.placeServerId, b.placeServerId) ? distance(a, b.coordinateX, b.coordinateY) : PLACE_CHANGE_COST;
			addEdge(c.startPointServerId, c.endPointServerId, cost);
			if (!c.oneWay) {
				addEdge(c.endPointServerId, c.startPointServerId, cost);
			}
		}
		points = allPoints;
	}

	private static void addEdge(String from, String to, double cost) {
		List<Edge> list = edges.get(from);
		if (list == null) {
			list = new ArrayList<Edge>();
			edges.put(from, list);
		}
		list.add(new Edge(to, cost));
	}

	private static double distance(RoutePoint p, float x, float y) {
		return Math.hypot(p.coordinateX - x, p.coordinateY - y);
	}

	/** The centre of a booth as a point of its place. */
	public static RoutePoint boothPoint(Booth booth) {
		return new RoutePoint(booth.placeServerId, booth.boundsX + booth.boundsWidth / 2, booth.boundsY + booth.boundsHeight / 2, booth.rowid, null, null);
	}

	/**
	 * The shortest route from the start booth to the end booth, or to endPoint when there is no end
	 * booth, over the graph between the route points nearest to each end. Null when the two are not
	 * joined.
	 */
	public static MapRoute getRoute(Context ctx, Booth startBooth, Booth endBooth, RoutePoint endPoint) {
		RoutePoint from = boothPoint(startBooth);
		RoutePoint to = endBooth != null ? boothPoint(endBooth) : endPoint;
		List<MapRouteNode> nodes = findPath(ctx, from, to);
		if (nodes == null) {
			return null;
		}
		MapRoute route = new MapRoute();
		route.startBooth = startBooth;
		route.endBooth = endBooth;
		route.startRoutePoint = from;
		route.endRoutePoint = to;
		route.points = nodes;
		return route;
	}

	/** The route point of the point's place nearest to it, or null when that place has none. */
	private static RoutePoint nearest(RoutePoint to) {
		RoutePoint nearest = null;
		for (RoutePoint p : points.values()) {
			if (TextUtils.equals(p.placeServerId, to.placeServerId)
					&& (nearest == null || distance(p, to.coordinateX, to.coordinateY) < distance(nearest, to.coordinateX, to.coordinateY))) {
				nearest = p;
			}
		}
		return nearest;
	}

	private static synchronized List<MapRouteNode> findPath(Context ctx, RoutePoint from, RoutePoint to) {
		load(ctx);
		RoutePoint first = nearest(from), last = nearest(to);
		if (first == null || last == null) {
			return null;
		}
		HashMap<String, Double> cost = new HashMap<String, Double>();
		HashMap<String, String> previous = new HashMap<String, String>();
		PriorityQueue<Edge> queue = new PriorityQueue<Edge>(11, (a, b) -> Double.compare(a.cost, b.cost));
		cost.put(first.serverId, 0d);
		queue.add(new Edge(first.serverId, 0));
		while (!queue.isEmpty()) {
			Edge head = queue.poll();
			if (head.cost > cost.get(head.to) || head.to.equals(last.serverId)) {
				continue;
			}
			List<Edge> out = edges.get(head.to);
			for (int i = 0; out != null && i < out.size(); i++) {
				Edge e = out.get(i);
				Double known = cost.get(e.to);
				if (known == null || head.cost + e.cost < known) {
					cost.put(e.to, head.cost + e.cost);
					previous.put(e.to, head.to);
					queue.add(new Edge(e.to, head.cost + e.cost));
				}
			}
		}
		if (!cost.containsKey(last.serverId)) {
			return null;
		}
		LinkedList<MapRouteNode> nodes = new LinkedList<MapRouteNode>();
		nodes.add(node(to, null));
		for (String id = last.serverId; id != null; id = previous.get(id)) {
			nodes.addFirst(node(points.get(id), id));
		}
		nodes.addFirst(node(from, null));
		return nodes;
	}

	private static MapRouteNode node(RoutePoint point, String serverId) {
		MapRouteNode node = new MapRouteNode();
		node.placeServerId = point.placeServerId;
		node.serverId = serverId;
		node.point = point;
		return node;
	}
}
