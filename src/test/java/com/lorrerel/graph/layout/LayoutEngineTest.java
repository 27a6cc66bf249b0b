package com.lorrerel.graph.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LayoutEngineTest {
	private static final EID A = new EID(1), B = new EID(2), C = new EID(3), D = new EID(4), G = new EID(5);

	/** a feeds b and c, which sit in the open group g; d stands alone. */
	private static Map<EID, Rect2> layout(LayoutEngine.Orientation o, LayoutEngine.Bias bias) {
		LayoutEngine engine = new LayoutEngine(o, bias, 0.5);
		// Fixture: A feeds B and C inside the open group G, and D stands alone. Group membership
		// is given by the parent argument.
		engine.addNode(A, new Delta2(40, 20), null, false);
		engine.addNode(G, new Delta2(30, 10), null, true);
		engine.addNode(B, new Delta2(40, 20), G, false);
		engine.addNode(C, new Delta2(40, 20), G, false);
		engine.addNode(D, new Delta2(40, 20), null, false);
		engine.addEdge(A, B, false);
		engine.addEdge(A, C, false);
		// a still lays out before b and c despite this reverse edge, as the first test checks.
		engine.addEdge(C, A, true);
		// The same insets are taken off G's frame at 514 to check that members lie inside.
		return engine.layout(Map.of(G, new Insets2(10)));
	}

	private static boolean inside(Rect2 inner, Rect2 outer) {
		return inner.xMin() >= outer.xMin() && inner.yMin() >= outer.yMin() && inner.xMax() <= outer.xMax() && inner.yMax() <= outer.yMax();
	}

	@Test
	void layersFollowOrientationAndGroupsFrameMembers() {
		Map<EID, Rect2> r = layout(LayoutEngine.Orientation.LEFT_TO_RIGHT, LayoutEngine.Bias.START);
		assertTrue(r.get(B).xMin() > r.get(A).xMax());
		assertEquals(r.get(B).xMin(), r.get(C).xMin());
		assertTrue(inside(r.get(B), r.get(G).inset(10)) && inside(r.get(C), r.get(G).inset(10)));
		// d has no edges, so only the bias places it.
		assertEquals(r.get(A).xMin(), r.get(D).xMin()); // bias START: a lone node comes first

		r = layout(LayoutEngine.Orientation.BOTTOM_TO_TOP, LayoutEngine.Bias.END);
		// Bottom to top puts later layers at smaller y.
		assertTrue(r.get(B).yMax() < r.get(A).yMin());
		assertEquals(r.get(B).yMin(), r.get(D).yMin()); // bias END: a lone node comes last
	}

	/** a feeds b and c; b feeds d; the group g holds c and d, in two layers; tall nodes. */
	@Test
	void groupSpanningLayersKeepsClearOfNodesBeforeIt() {
		LayoutEngine engine = new LayoutEngine(LayoutEngine.Orientation.LEFT_TO_RIGHT, LayoutEngine.Bias.START, 0.5);
		for (EID e : new EID[] { A, B, C, D })
			engine.addNode(e, new Delta2(80, 120), e == C || e == D ? G : null, false);
		engine.addNode(G, new Delta2(30, 10), null, true);
		engine.addEdge(A, B, false);
		engine.addEdge(A, C, false);
		engine.addEdge(B, D, false);
		// A left inset of 20; the rest are 10.
		Map<EID, Rect2> r = engine.layout(Map.of(G, new Insets2(20, 10, 10, 10)));
		// G spans two layers and must lie wholly below B rather than overlap it.
		assertTrue(r.get(G).yMin() > r.get(B).yMax());
		assertTrue(inside(r.get(C), r.get(G)) && inside(r.get(D), r.get(G)));
	}
}
