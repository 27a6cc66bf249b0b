/*
 * Tests the canvas tools of a PanningScrollPane: the line connector and arrow dragger must paint
 * their cue and request repaints covering both the old and new areas, and a middle-button drag
 * must scroll the view. A pane subclass records repaint rectangles instead of repainting, so the
 * dirty areas can be checked directly, while paint renders the pane into an image so pixels can be
 * sampled.
 */
package com.lorrerel.ui.drag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.geom.Point2i;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class CanvasToolTest {
	private final List<Rectangle> repaints = new ArrayList<>();
	/**
	 * Collects each requested repaint area rather than scheduling a repaint.
	 */
	private final PanningScrollPane pane = new PanningScrollPane(new JPanel()) {
		@Override
		public void repaint(Rectangle r) {
			repaints.add(r);
		}
	};

	/**
	 * Lays out the pane at 200 by 200 and paints it offscreen, so a test can read pixels before
	 * and after a tool draws.
	 */
	private BufferedImage paint() {
		pane.setSize(new Dimension(200, 200));
		pane.doLayout();
		pane.getViewport().doLayout();
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		pane.paint(g);
		g.dispose();
		return image;
	}

	@Test
	void lineConnectorShowsALineToThePointerAndRepaintsOldAndNewAreas() {
		LineConnector connector = new LineConnector(pane);
		// Point (100, 60) lies on the line from (20, 20) to (180, 100): the slope is 80 / 160 =
		// 0.5, so y = 20 + 40 = 60 at x = 100.
		Color background = new Color(paint().getRGB(100, 60));
		connector.begin(new Point2i(20, 20));
		assertNull(connector.getEndPoint());
		connector.moveTo(new Point2i(180, 100));
		Rectangle first = repaints.get(0);
		assertTrue(first.contains(20, 20) && first.contains(180, 100), first.toString());
		assertTrue(!new Color(paint().getRGB(100, 60)).equals(background), "the cue is painted over the view");
		repaints.clear();
		connector.moveTo(new Point2i(40, 180));
		assertEquals(2, repaints.size());
		// Moving again repaints the old line's area and the new one as two separate rectangles.
		assertTrue(repaints.get(0).contains(180, 100) && repaints.get(1).contains(40, 180));
		repaints.clear();
		connector.end();
		assertTrue(repaints.get(0).contains(40, 180));
		assertNull(pane.getCanvasTool());
		// Ending the drag repaints the last area, detaches the tool from the pane and leaves the
		// sampled pixel at its background colour.
		assertEquals(background, new Color(paint().getRGB(100, 60)));
	}

	@Test
	void arrowDraggerRepaintsTheOldAndNewArrowAreas() {
		ArrowDragger dragger = new ArrowDragger(pane);
		dragger.placeArrow(new Point2i(10, 10), new Point2i(60, 30));
		// Rectangle 8, 8, 54, 24 spans 8 to 62 and 8 to 32, covering the 10 to 60 by 10 to 30 span
		// of the arrow with 2 pixels to spare each side.
		assertTrue(repaints.get(0).contains(new Rectangle(8, 8, 54, 24)), "the thick line and its head are repainted");
		// The reach is the end minus the start in x: 60 - 10 = 50.
		assertEquals(50, dragger.getMouseReach().dx);
		dragger.placeArrow(new Point2i(10, 10), new Point2i(150, 120));
		Rectangle both = repaints.get(1);
		assertTrue(both.contains(60, 30) && both.contains(150, 120) && both.contains(10, 10), both.toString());
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		dragger.paintIndicator(g);
		g.dispose();
		// (80, 65) is the midpoint of (10, 10) and (150, 120), so it must be inked by the arrow.
		assertTrue(new Color(image.getRGB(80, 65), true).getAlpha() > 0, "the arrow runs from start to pointer");
		dragger.placeArrow(null, null);
		assertTrue(repaints.get(2).contains(150, 120), "removing the arrow repaints where it was");
	}

	@Test
	void middleButtonDragPansTheView() {
		JPanel view = new JPanel();
		view.setPreferredSize(new Dimension(1000, 1000));
		PanningScrollPane scroller = new PanningScrollPane(view);
		scroller.setSize(200, 200);
		scroller.doLayout();
		int mask = InputEvent.BUTTON2_DOWN_MASK;
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, 100, 100, 100, 100, 1, false, MouseEvent.BUTTON2));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, mask, 60, 70, 60, 70, 0, false, MouseEvent.NOBUTTON));
		// Pressing at (100, 100) and dragging to (60, 70) moves the view by the pointer's travel,
		// 40 right and 30 down.
		assertEquals(new Point(40, 30), scroller.getViewport().getViewPosition());
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, mask, 500, 500, 500, 500, 0, false, MouseEvent.NOBUTTON));
		// A far drag down and right would ask for a negative position, which is held at the
		// origin.
		assertEquals(new Point(0, 0), scroller.getViewport().getViewPosition(), "panning stops at the edge");
	}
}
