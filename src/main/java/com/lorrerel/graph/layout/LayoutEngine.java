package com.lorrerel.graph.layout;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain layered layout. Nodes (entities, junctors, collapsed groups) are put in layers along the
 * flow so that each forward edge points to a later layer: as early as possible with bias START,
 * as late as possible with END. Within a layer nodes follow their neighbours' mean position, kept
 * together by group. Open groups frame their members with their insets. Compactness in [0,1]
 * narrows the gaps: 0 is loose, 1 tight. Give the nodes with {@link #addNode}, the edges with
 * {@link #addEdge}, then call {@link #layout}.
 */
public class LayoutEngine {
	public enum Orientation {
		LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP, INNER_TO_OUTER, OUTER_TO_INNER
	}

	public enum Bias {
		START, END
	}

	private static final double MARGIN = 20;

	private static class Node {
		final EID eid;
		final Delta2 size;
		final EID parentKey;
		final boolean open;
		Node parent;
		final List<Node> members = new ArrayList<>();
		final List<Node> succ = new ArrayList<>(), pred = new ArrayList<>();
		/**
		 * A group's least and greatest layer among its leaf members; MAX_VALUE and -1 until a
		 * member is seen.
		 */
		int layer, first = Integer.MAX_VALUE, last = -1;
		/**
		 * key is the sort key within a layer; flow and cross are positions along and across the
		 * flow; fs and cs are the size along and across it.
		 */
		double key, flow, cross, fs, cs;
		Rect2 frame;

		Node(EID eid, Delta2 size, EID parentKey, boolean open) {
			this.eid = eid;
			this.size = size;
			this.parentKey = parentKey;
			this.open = open;
		}

		/**
		 * A closed group, or an open one with no members, is placed as a single node.
		 */
		boolean isLeaf() {
			return !open || members.isEmpty();
		}

		/** The groups holding this node, outermost first, then the node. */
		List<Node> chain() {
			List<Node> c = new ArrayList<>();
			// Prepending while walking up puts the outermost group at index 0, so equal indices in
			// two chains are at equal depth.
			for (Node n = this; n != null; n = n.parent)
				c.add(0, n);
			return c;
		}
	}

	private final Orientation mOrientation;
	private final Bias mBias;
	private final double mLayerGap, mNodeGap;
	private final LinkedHashMap<EID, Node> mNodes = new LinkedHashMap<>();
	private final List<EID[]> mEdges = new ArrayList<>();

	public LayoutEngine(Orientation orientation, Bias bias, double compactness) {
		mOrientation = orientation;
		mBias = bias;
		// Compactness is clamped first. For example, 0.5 gives loose 0.5, a layer gap of 70 and a
		// node gap of 28; 1 gives 20 and 8.
		double loose = 1 - Math.max(0, Math.min(1, compactness));
		mLayerGap = 20 + 100 * loose;
		mNodeGap = 8 + 40 * loose;
	}

	/**
	 * A node of the given size inside the group parentKey (null: top level). An open group frames
	 * its members instead of being placed itself; size is then its least size.
	 */
	public void addNode(EID eid, Delta2 size, EID parentKey, boolean openGroup) {
		// A repeated eid replaces the node but keeps the place of its first insertion.
		mNodes.put(eid, new Node(eid, size, parentKey, openGroup));
	}

	/** An edge between two added nodes; back edges do not shape the layers. */
	public void addEdge(EID from, EID to, boolean backEdge) {
		// Back edges are not stored at all, so they take no part in layering or ordering.
		if (!backEdge)
			mEdges.add(new EID[] { from, to });
	}

	/** The frame of every node and open group; groupInsets gives each open group's padding. */
	public Map<EID, Rect2> layout(Map<EID, Insets2> groupInsets) {
		List<Node> leaves = new ArrayList<>();
		for (Node n : mNodes.values()) {
			// Parents are resolved only here, so nodes may be added in any order; an unknown
			// parentKey counts as top level.
			n.parent = n.parentKey != null ? mNodes.get(n.parentKey) : null;
			if (n.parent != null)
				n.parent.members.add(n);
		}
		for (Node n : mNodes.values())
			if (n.isLeaf())
				leaves.add(n);
		for (EID[] e : mEdges) {
			Node s = mNodes.get(e[0]), t = mNodes.get(e[1]);
			// Edges with an unknown end, self-loops and edges to open groups with members are
			// dropped.
			if (s != null && t != null && s != t && s.isLeaf() && t.isLeaf()) {
				s.succ.add(t);
				t.pred.add(s);
			}
		}
		List<List<Node>> layers = assignLayers(leaves);
		order(layers);
		boolean radial = mOrientation == Orientation.INNER_TO_OUTER || mOrientation == Orientation.OUTER_TO_INNER;
		for (Node n : leaves) {
			boolean vertical = mOrientation == Orientation.TOP_TO_BOTTOM || mOrientation == Orientation.BOTTOM_TO_TOP;
			n.fs = vertical ? n.size.dy : n.size.dx;
			n.cs = vertical ? n.size.dx : n.size.dy;
			for (Node g = n.parent; g != null; g = g.parent) {
				g.first = Math.min(g.first, n.layer);
				g.last = Math.max(g.last, n.layer);
			}
		}
		// Along the flow: each layer as thick as its thickest node, with room for group insets.
		double f = 0;
		for (int i = 0; i < layers.size(); i++) {
			double thick = 0, before = 0, after = 0;
			for (Node n : layers.get(i)) {
				double b = 0, a = 0;
				for (Node g = n.parent; g != null; g = g.parent) {
					// A group that starts in this layer needs its near inset before the layer, and
					// one that ends in it needs its far inset after. Nested groups add up.
					b += g.first == i ? inset(groupInsets, g, true, true) : 0;
					a += g.last == i ? inset(groupInsets, g, true, false) : 0;
				}
				before = Math.max(before, b);
				after = Math.max(after, a);
				thick = Math.max(thick, n.fs);
			}
			f += before;
			for (Node n : layers.get(i))
				n.flow = f + (thick - n.fs) / 2;
			f += thick + mLayerGap + after;
		}
		// Across the flow: in order, with room for the insets of groups entered and left.
		double widest = 0;
		double[] length = new double[layers.size()];
		for (int i = 0; i < layers.size(); i++) {
			double c = 0;
			List<Node> prev = new ArrayList<>();
			for (Node n : layers.get(i)) {
				List<Node> chain = n.chain();
				int k = 0;
				// Counts the enclosing groups shared with the previous node. The last chain entry
				// is the node itself, so it is never compared.
				while (k < prev.size() - 1 && k < chain.size() - 1 && prev.get(k) == chain.get(k))
					k++;
				// Closes each group the previous node was in and this one is not: far inset plus a
				// gap.
				for (int j = k; j < prev.size() - 1; j++)
					c += inset(groupInsets, prev.get(j), false, false) + mNodeGap;
				// Opens each group this node enters: near inset plus a gap.
				for (int j = k; j < chain.size() - 1; j++)
					c += inset(groupInsets, chain.get(j), false, true) + mNodeGap;
				n.cross = c;
				c += n.cs + mNodeGap;
				prev = chain;
			}
			length[i] = c;
			widest = Math.max(widest, c);
		}
		// Radial layouts skip separation because their rings are spaced by circumference instead.
		if (!radial)
			separate(layers, groupInsets, widest, length);
		double radius = 0;
		for (int i = 0; i < layers.size(); i++) {
			// OUTER_TO_INNER walks the layers backwards, so the last layer becomes the innermost
			// ring.
			int ring = mOrientation == Orientation.OUTER_TO_INNER ? layers.size() - 1 - i : i;
			if (radial)
				radius = Math.max(radius + (i == 0 ? 0 : mLayerGap), layers.get(ring).size() > 1 ? length[ring] / (2 * Math.PI) : 0);
			for (Node n : layers.get(ring)) {
				if (radial) {
					// The angle is the node centre's share of the ring length.
					double angle = 2 * Math.PI * (n.cross + n.cs / 2) / length[ring];
					n.frame = new Rect2(radius * Math.cos(angle) - n.size.dx / 2, radius * Math.sin(angle) - n.size.dy / 2, n.size.dx, n.size.dy);
				} else {
					n.frame = frame(n, n.cross);
				}
			}
			if (radial) {
				double thick = 0;
				for (Node n : layers.get(ring))
					thick = Math.max(thick, Math.max(n.size.dx, n.size.dy));
				radius += thick;
			}
		}
		Map<EID, Rect2> result = new HashMap<>();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		for (Node n : mNodes.values()) {
			// This also sets every open group's frame, so the loop below includes groups.
			Rect2 r = groupFrame(n, groupInsets);
			if (r != null) {
				minX = Math.min(minX, r.xMin());
				minY = Math.min(minY, r.yMin());
			}
		}
		for (Node n : mNodes.values())
			if (n.frame != null)
				result.put(n.eid, new Rect2(n.frame.xMin() - minX + MARGIN, n.frame.yMin() - minY + MARGIN, n.frame.width(), n.frame.height()));
		return result;
	}

	/**
	 * Centres each layer, then moves groups (all their members) and nodes further across the flow
	 * until in no layer a group's frame, spanning all its layers, reaches over what comes before it.
	 */
	private void separate(List<List<Node>> layers, Map<EID, Insets2> insets, double widest, double[] length) {
		for (int i = 0; i < layers.size(); i++)
			for (Node n : layers.get(i))
				n.cross += (widest - length[i]) / 2;
		// Limited to one pass per node, so the loop always ends.
		for (int pass = 0, moved = 1; moved > 0 && pass < mNodes.size(); pass++) {
			moved = 0;
			for (List<Node> layer : layers)
				for (int j = 1; j < layer.size(); j++) {
					List<Node> ca = layer.get(j - 1).chain(), cb = layer.get(j).chain();
					int k = 0;
					// Stops at the first level where the chains differ, so a whole group moves
					// instead of a single member.
					while (ca.get(k) == cb.get(k))
						k++;
					// d is how far the earlier item's far edge plus a gap reaches past the later
					// item's near edge.
					double d = span(ca.get(k), insets)[1] + mNodeGap - span(cb.get(k), insets)[0];
					if (d > 1e-6) {
						shift(cb.get(k), d);
						moved++;
					}
				}
		}
	}

	/** The least and greatest cross-flow coordinate of a node, or of an open group's frame. */
	private double[] span(Node n, Map<EID, Insets2> insets) {
		if (n.isLeaf())
			return new double[] { n.cross, n.cross + n.cs };
		double[] s = { Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Node m : n.members) {
			double[] ms = span(m, insets);
			s[0] = Math.min(s[0], ms[0]);
			s[1] = Math.max(s[1], ms[1]);
		}
		s[0] -= inset(insets, n, false, true);
		boolean vertical = mOrientation == Orientation.TOP_TO_BOTTOM || mOrientation == Orientation.BOTTOM_TO_TOP;
		// The far edge is kept at least the group's least size from the near edge.
		s[1] = Math.max(s[1] + inset(insets, n, false, false), s[0] + (vertical ? n.size.dx : n.size.dy));
		return s;
	}

	private static void shift(Node n, double d) {
		n.cross += d;
		for (Node m : n.members)
			shift(m, d);
	}

	/** Longest-path layers; nodes on a loop of given edges are taken in the order added. */
	private List<List<Node>> assignLayers(List<Node> leaves) {
		// END runs over the reversed edges, then flips the layers at the end.
		boolean end = mBias == Bias.END;
		HashMap<Node, Integer> waiting = new HashMap<>();
		Deque<Node> ready = new ArrayDeque<>();
		for (Node n : leaves) {
			// The number of unplaced predecessors (successors with END).
			waiting.put(n, (end ? n.succ : n.pred).size());
			if (waiting.get(n) == 0)
				ready.add(n);
		}
		List<Node> done = new ArrayList<>();
		int max = 0;
		while (done.size() < leaves.size()) {
			// When nothing is ready, a loop remains. The first waiting node in added order is
			// released, keeping the layer it has reached so far.
			if (ready.isEmpty())
				for (Node n : leaves)
					if (waiting.get(n) > 0) {
						waiting.put(n, 0);
						ready.add(n);
						break;
					}
			Node n = ready.poll();
			done.add(n);
			for (Node m : end ? n.pred : n.succ) {
				// Released nodes have a count of 0 and are never moved again, which breaks loops.
				if (waiting.get(m) > 0) {
					// Longest path: one layer past the latest placed neighbour.
					m.layer = Math.max(m.layer, n.layer + 1);
					if (waiting.merge(m, -1, Integer::sum) == 0)
						ready.add(m);
				}
			}
			max = Math.max(max, n.layer);
		}
		List<List<Node>> layers = new ArrayList<>();
		for (int i = 0; i <= max; i++)
			layers.add(new ArrayList<>());
		for (Node n : leaves) {
			if (end)
				n.layer = max - n.layer;
			layers.get(n.layer).add(n);
		}
		return layers;
	}

	/** Sorts each layer by its predecessors' mean position, members of one group kept together. */
	private void order(List<List<Node>> layers) {
		// The index of each node in the layers already sorted.
		HashMap<Node, Double> pos = new HashMap<>();
		for (List<Node> layer : layers) {
			HashMap<Node, double[]> groupKeys = new HashMap<>();
			for (int i = 0; i < layer.size(); i++) {
				Node n = layer.get(i);
				double sum = 0;
				int count = 0;
				for (Node p : n.pred)
					if (pos.containsKey(p)) {
						sum += pos.get(p);
						count++;
					}
				// The mean index of placed predecessors: predecessors at 0 and 3 give 1.5. With
				// none, the node keeps its current index.
				n.key = count > 0 ? sum / count : i;
				for (Node g = n.parent; g != null; g = g.parent) {
					// Every enclosing group's key is the mean of its members' keys in this layer.
					double[] k = groupKeys.computeIfAbsent(g, x -> new double[2]);
					k[0] += n.key;
					k[1]++;
				}
			}
			for (Map.Entry<Node, double[]> e : groupKeys.entrySet())
				e.getKey().key = e.getValue()[0] / e.getValue()[1];
			layer.sort((a, b) -> {
				List<Node> ca = a.chain(), cb = b.chain();
				int k = 0;
				while (k < ca.size() && k < cb.size() && ca.get(k) == cb.get(k))
					k++;
				// Compares the first differing ancestors, or the nodes themselves; the index is
				// clamped when one chain is a prefix of the other.
				Node x = ca.get(Math.min(k, ca.size() - 1)), y = cb.get(Math.min(k, cb.size() - 1));
				int c = Double.compare(x.key, y.key);
				// Ties fall back to eid so the order does not depend on input order.
				return c != 0 ? c : x.eid.compareTo(y.eid);
			});
			for (int i = 0; i < layer.size(); i++)
				pos.put(layer.get(i), (double) i);
		}
	}

	/** One side of a group's insets: along or across the flow, on the near or far side. */
	private double inset(Map<EID, Insets2> insets, Node g, boolean along, boolean near) {
		Insets2 in = insets.get(g.eid);
		if (in == null)
			return 0;
		// Near means the side where the flow starts. The default covers LEFT_TO_RIGHT and both
		// radial orientations.
		switch (mOrientation) {
		case RIGHT_TO_LEFT:
			return along ? (near ? in.max.dx : in.min.dx) : (near ? in.min.dy : in.max.dy);
		case TOP_TO_BOTTOM:
			return along ? (near ? in.min.dy : in.max.dy) : (near ? in.min.dx : in.max.dx);
		case BOTTOM_TO_TOP:
			return along ? (near ? in.max.dy : in.min.dy) : (near ? in.min.dx : in.max.dx);
		default:
			return along ? (near ? in.min.dx : in.max.dx) : (near ? in.min.dy : in.max.dy);
		}
	}

	private Rect2 frame(Node n, double cross) {
		switch (mOrientation) {
		case RIGHT_TO_LEFT:
			// A reversed flow is negated. fs is subtracted so the node still spans its layer slot.
			return new Rect2(-n.flow - n.fs, cross, n.size.dx, n.size.dy);
		case TOP_TO_BOTTOM:
			return new Rect2(cross, n.flow, n.size.dx, n.size.dy);
		case BOTTOM_TO_TOP:
			return new Rect2(cross, -n.flow - n.fs, n.size.dx, n.size.dy);
		default:
			return new Rect2(n.flow, cross, n.size.dx, n.size.dy);
		}
	}

	/** Sets (once) and returns the frame of a node; an open group's spans its members. */
	private Rect2 groupFrame(Node n, Map<EID, Insets2> insets) {
		// Memoised in n.frame. A leaf returns its placed frame.
		if (n.frame != null || n.isLeaf())
			return n.frame;
		Rect2 r = null;
		for (Node m : n.members) {
			Rect2 mr = groupFrame(m, insets);
			if (mr != null)
				r = r == null ? mr : r.union(mr);
		}
		Insets2 in = insets.get(n.eid);
		if (r != null && in != null)
			r = r.inset(in.negate());
		if (r != null)
			r = new Rect2(r.xMin(), r.yMin(), Math.max(r.width(), n.size.dx), Math.max(r.height(), n.size.dy));
		// An open group with no placed members gets null and is left out of the result.
		return n.frame = r;
	}
}
