/*
 * Drives Spinner widgets through a SpinnerPressHandler and a GestureManager with synthetic mouse
 * events. The handler's callbacks are overridden to log begin, each output value, and commit or
 * rollback, so the test sees the whole gesture without an editor. A single pixel of the value
 * ring, drawn into a 21-pixel image, shows how a value is displayed.
 */
package com.lorrerel.shape.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.SpinnerPressHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class SpinnerTest {
	/**
	 * A 21 × 21 frame centred on (10, 10), where the press events start.
	 */
	private static final Rect2 FRAME = new Rect2(0, 0, 21, 21);
	private final JPanel source = new JPanel();

	private MouseEvent event(int id, int x, int y) {
		// Events are handed straight to the manager, so the source only has to be some component.
		return new MouseEvent(source, id, 0, 0, x, y, 1, false);
	}

	/** Drags from the centre by (dx, dy) and returns the values output along the way. */
	private List<String> drag(Spinner spinner, int dx, int dy) {
		List<String> log = new ArrayList<>();
		GestureManager manager = new GestureManager();
		SpinnerPressHandler handler = new SpinnerPressHandler(manager, new Point2(10, 10), 1, spinner, FRAME, 0.0, 1.0, 0.05) {
			protected void begin() { log.add("begin"); }
			protected void spinnerNeedsRedraw() { }
			protected void setOutputValue(double value) { log.add(String.format("%.2f", value)); }
			protected void rollback() { log.add("rollback"); }
			protected void commit() { log.add("commit"); }
		};
		manager.begin(handler, event(MouseEvent.MOUSE_PRESSED, 10, 10));
		// A halfway drag followed by the release yields two output values.
		manager.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 10 + dx / 2, 10 + dy / 2));
		manager.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 10 + dx, 10 + dy));
		return log;
	}

	/** The pixel on the value ring at half past one o'clock. */
	private static Color ringPixel(Spinner spinner) {
		BufferedImage image = new BufferedImage(21, 21, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		spinner.draw(g, FRAME, false);
		g.dispose();
		// (16, 5) lies right of and above the centre (10, 10).
		return new Color(image.getRGB(16, 5));
	}

	@Test
	void spinnersDrawTheirValueAndChangeItByDragging() {
		Spinner confidence = new FuzzyBooleanSpinner();
		assertEquals(Color.YELLOW, ringPixel(confidence), "unknown (0.5) fills the right half in yellow");
		// Five spinner heights of travel span the range: 42 px up adds 0.4.
		assertEquals(List.of("begin", "0.70", "0.90", "commit"), drag(confidence, 0, -42));
		assertEquals(0.9, confidence.getValue(), 1e-9);
		assertEquals("90", confidence.text());
		Color c = ringPixel(confidence);
		assertEquals(true, c.getGreen() > 200 && c.getRed() < 100, "green wedge: " + c);

		Spinner completion = new CompletionSpinner();
		assertEquals(Color.WHITE, ringPixel(completion));
		// A rightward drag also raises the value: 10 px halfway is about 0.095 and is logged as
		// 0.10, and 21 px gives 0.20.
		assertEquals(List.of("begin", "0.10", "0.20", "commit"), drag(completion, 21, 0));
		assertEquals("20", completion.text());
		assertEquals(new Color(77, 191, 77), ringPixel(completion));
		// A drag with no movement rolls back instead of committing.
		assertEquals(List.of("begin", "rollback"), drag(completion, 0, 0));
	}

	@Test
	void displayTypeChoosesNumberSymbolOrNothing() {
		Spinner confidence = new FuzzyBooleanSpinner();
		confidence.setDisplayType(Spinner.DisplayType.SYMBOL);
		// In SYMBOL mode 0.5 shows "?", and 0.2 shows "F".
		assertEquals("?", confidence.text());
		confidence.setValue(0.2);
		assertEquals("F", confidence.text());
		// The copy's display type is independent of the original's.
		Spinner copy = confidence.duplicate();
		copy.setDisplayType(Spinner.DisplayType.NONE);
		assertEquals(null, copy.text());
		assertEquals("F", confidence.text());
		confidence.setValue(Double.NaN);
		assertEquals("?", confidence.text());
	}
}
