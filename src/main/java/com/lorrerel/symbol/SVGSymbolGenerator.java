/*
 * Parses SVG documents with Batik into graphics trees on first use and caches each tree and its
 * document size by ID. It then paints a tree scaled into the requested frame. Both getSize and
 * draw go through node, which fills both caches.
 */
package com.lorrerel.symbol;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;

/**
 * Symbols drawn from SVG files as vectors: the ID is a file path or URI. A file that cannot be read
 * draws nothing.
 */
public class SVGSymbolGenerator extends SymbolGenerator {
	private static final SVGSymbolGenerator INSTANCE = new SVGSymbolGenerator();
	private final Map<String, GraphicsNode> mNodes = new HashMap<>();
	private final Map<String, Dimension2D> mSizes = new HashMap<>();

	public static SVGSymbolGenerator getInstance() {
		return INSTANCE;
	}

	private synchronized GraphicsNode node(String id) {
		if (!mNodes.containsKey(id)) {
			GraphicsNode node = null;
			try {
				File f = new File(id);
				// An existing file is turned into a file URI; any other ID is passed to Batik as a
				// URI unchanged.
				String uri = f.isFile() ? f.toURI().toString() : id;
				BridgeContext ctx = new BridgeContext(new UserAgentAdapter());
				node = new GVTBuilder().build(ctx, new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName()).createDocument(uri));
				// Stored only when building succeeds. A failed read caches a null node, so callers
				// test the node before reading this map.
				mSizes.put(id, ctx.getDocumentSize());
			} catch (Exception e) {
				System.err.println("Cannot read symbol SVG " + id + ": " + e);
			}
			mNodes.put(id, node);
		}
		return mNodes.get(id);
	}

	@Override
	public Delta2 getSize(String id) {
		if (node(id) == null)
			return super.getSize(id);
		Dimension2D d = mSizes.get(id);
		return new Delta2(d.getWidth() / d.getHeight(), 1);
	}

	@Override
	public synchronized void draw(Graphics2D g, String id, Rect2 frame) {
		GraphicsNode node = node(id);
		if (node != null) {
			Dimension2D d = mSizes.get(id);
			AffineTransform old = g.getTransform();
			g.translate(frame.xMin(), frame.yMin());
			// Maps document units onto the frame: a 100 by 50 document in a 30 by 15 frame is
			// scaled by 0.3 both ways.
			g.scale(frame.width() / d.getWidth(), frame.height() / d.getHeight());
			node.paint(g);
			// Restores the caller's transform so later drawing is not offset or scaled.
			g.setTransform(old);
		}
	}
}
