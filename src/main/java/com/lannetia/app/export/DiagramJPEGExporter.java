/*
 * Renders the diagram canvas into a JPEG of the requested pixel size. The print frame plus an
 * 18-unit margin on each side is scaled onto the image. An optional watermark comes next, then a
 * translate puts the frame inside the margin, and the canvas draws itself. Static halo and
 * save-ink flags are restored in an inner finally, and print options are reset in the outer one.
 * Memory and I/O failures show a dialog and return normally, while other exceptions are rethrown
 * wrapped in RRuntimeException.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.RRuntimeException;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.shape.AbstractShape;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLRes;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.GraphTextViewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class DiagramJPEGExporter implements Exporter
{
	private CanvasComponent component;
	private String editionName;
	private ImageExportAttributes exportAttrs;

	public DiagramJPEGExporter(CanvasComponent component, ImageExportAttributes exportAttrs) {
		this.component = component;
		this.exportAttrs = exportAttrs;
		editionName = FLEditionManager.getInstance().getLongEditionName().trim().toUpperCase();
	}

	public void export(LazyOpenOutputStream out) throws Exception {
		try {
			// These attributes must be present; a missing one fails unboxing and is rethrown
			// wrapped.
			int width = (Integer) exportAttrs.get("Width");
			int height = (Integer) exportAttrs.get("Height");
			boolean exportDrawSelection = (Boolean) exportAttrs.get("ExportDrawSelection");

			component.setPrintOptions(CanvasComponent.PRINT_EXPORT);
			Rect2i bounds = component.getPrintFrame();
			// A frame at origin (100, 50) with size 564 x 756 gives size 600 x 792 and offset
			// (-82, -32), which moves the frame's corner to (18, 18).
			Delta2i size = bounds.size.add(36, 36);
			Delta2i offset = new Delta2i(18 - bounds.origin.x, 18 - bounds.origin.y);

			BufferedImage canvasImage =
					new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D canvasGC = (Graphics2D) canvasImage.getGraphics();

			canvasGC.setBackground(Color.WHITE);
			// The fill runs in pixel coordinates before the scale below, so it covers the whole
			// image.
			canvasGC.fill(new java.awt.Rectangle(0, 0, width, height));

			// Each axis is scaled separately, so the image stretches if Width/Height differs from
			// the framed ratio; 1200 x 1584 gives 2.0 on both axes.
			canvasGC.scale(((float) width) / size.dx, ((float) height) / size.dy);
			FLEditionManager fem = FLEditionManager.getInstance();
			boolean registered =
					(1 != AbstractApplication.app().registrationStatus());
			boolean showWatermark = (!registered || fem.addWatermark());
			if (showWatermark) {
				boolean subtleWatermark = (fem.isSubtleWatermark() && registered);
				float dim =
						(subtleWatermark) ? ((float) size.dx) : Math.min(size.dx,
								size.dy);
				float magicNumber = (subtleWatermark) ? 32.0f : 64.0f;
				// The size is in drawing units: for 600 x 792 the diagonal mark is (int)(64 * 600
				// / 612) = 62 and the subtle one (int)(32 * 600 / 612) = 31.
				Font watermarkFont = new Font("SansSerif", Font.BOLD, (int) (magicNumber * dim / 612.0f));
				String watermarkText =
						(registered) ? editionName : FLRes.r.get("fl.flying.logic");
				canvasGC.setColor((registered) ? GraphTextViewer.REGISTERED_WATERMARK_COLOR
						: GraphTextViewer.UNREGISTERED_WATERMARK_COLOR);
				canvasGC.setFont(watermarkFont);
				FontMetrics fm = canvasGC.getFontMetrics();
				Rectangle2D watermarkBounds = fm.getStringBounds(watermarkText, canvasGC);
				if (subtleWatermark) {
					float magicOffsetFactor = 0.05f;
					// The subtle mark starts 5% of the width from the left, with its baseline at
					// least its own height above the bottom.
					double dx = Math.max(magicOffsetFactor * size.dx, watermarkBounds.getHeight());
					canvasGC.drawString(watermarkText, (int) (magicOffsetFactor * size.dx),
							(int) (size.dy - dx));
				} else {
					AffineTransform transformSave = canvasGC.getTransform();
					// The text is rotated 45 degrees counter-clockwise about the centre and
					// centred on the middle line; restoring the transform keeps the rotation out
					// of the diagram.
					canvasGC.rotate((-Math.PI / 4.0), size.dx / 2, size.dy / 2);
					canvasGC.drawString(watermarkText,
							(size.dx - (int) watermarkBounds.getWidth()) / 2, size.dy / 2);
					canvasGC.setTransform(transformSave);
				}
			}

			// The offset is in drawing units, so it follows the scale and the watermark.
			canvasGC.translate(offset.dx, offset.dy);

			// These flags are static and shared by all canvases, hence the finally.
			AbstractShape.setHalosVisible(exportDrawSelection);
			System.out.println(exportAttrs.get("ExportSaveInk"));
			CanvasComponent.setSaveInk((Boolean) exportAttrs.get("ExportSaveInk"));
			try {
				component.drawComponentForPrinting(canvasGC);
			} finally {
				CanvasComponent.setSaveInk(false);
				AbstractShape.setHalosVisible(true);
			}

			canvasGC.dispose();

			ImageIO.write(canvasImage, "JPEG", out.getOutputStream());
		} catch (OutOfMemoryError e) {
			// An out-of-memory error from a large Width and Height is reported here, not rethrown.
			JOptionPane.showMessageDialog(
					component.getRootPane(),
					FLRes.r
							.getString("fl.insufficient.memory.to.export.image",
									"There is insufficient memory to export an image of the selected size."));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(
					component.getRootPane(),
					FLRes.r
							.getString("fl.file.error.export.image",
									"There was a file-related error while exporting image."));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RRuntimeException(e);
		} finally {
			component.resetPrintOptions();

		}
	}
}
