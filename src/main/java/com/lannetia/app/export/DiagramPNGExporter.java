/*
 * Renders the diagram canvas into a PNG with an alpha channel at the requested pixel size. The
 * print frame plus an 18-unit margin per side is scaled to fill the image. A watermark is drawn if
 * required, then the translated canvas draws itself. Static drawing flags are restored in an inner
 * finally, and print options are reset in the outer one. Memory and file errors show a dialog, and
 * other failures are rethrown wrapped.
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

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class DiagramPNGExporter implements Exporter
{
	private CanvasComponent component;
	private String editionName;
	private ImageExportAttributes exportAttrs;

	public DiagramPNGExporter(CanvasComponent component, ImageExportAttributes exportAttrs) {
		this.component = component;
		this.exportAttrs = exportAttrs;
		editionName = FLEditionManager.getInstance().getLongEditionName().trim().toUpperCase();
	}

	public void export(LazyOpenOutputStream out) throws Exception {
		try {
			// A missing attribute fails unboxing here and is rethrown as RRuntimeException.
			int width = (Integer) exportAttrs.get("Width");
			int height = (Integer) exportAttrs.get("Height");
			boolean exportDrawSelection = (Boolean) exportAttrs.get("ExportDrawSelection");

			component.setPrintOptions(CanvasComponent.PRINT_EXPORT);
			Rect2i bounds = component.getPrintFrame();
			Delta2i size = bounds.size.add(36, 36);
			// A frame at origin (-40, 10) with size 200 x 100 gives size 236 x 136 and offset (58,
			// 8), putting the frame's corner 18 units in from each edge.
			Delta2i offset = new Delta2i(18 - bounds.origin.x, 18 - bounds.origin.y);

			BufferedImage canvasImage =
					new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D canvasGC = (Graphics2D) canvasImage.getGraphics();

			// Each axis gets its own factor, so 472 x 136 pixels for a 236 x 136 size scales x by
			// 2.0 and y by 1.0, stretching the drawing.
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
				// The point size is in drawing units: with size 236 x 136 the diagonal mark is
				// (int)(64 * 136 / 612) = 14.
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
					// The baseline sits 5% of the width above the bottom, or the text height if
					// that is larger.
					double dx = Math.max(magicOffsetFactor * size.dx, watermarkBounds.getHeight());
					canvasGC.drawString(watermarkText, (int) (magicOffsetFactor * size.dx),
							(int) (size.dy - dx));
				} else {
					AffineTransform transformSave = canvasGC.getTransform();
					// The saved transform is restored after the rotated draw, so the translate
					// below applies to the scale alone.
					canvasGC.rotate((-Math.PI / 4.0), size.dx / 2, size.dy / 2);
					canvasGC.drawString(watermarkText,
							(size.dx - (int) watermarkBounds.getWidth()) / 2, size.dy / 2);
					canvasGC.setTransform(transformSave);
				}
			}

			// The offset is in drawing units, so it follows the scale and the watermark.
			canvasGC.translate(offset.dx, offset.dy);

			// Both flags are static and affect every canvas, so the finally restores them even if
			// drawing throws.
			AbstractShape.setHalosVisible(exportDrawSelection);
			CanvasComponent.setSaveInk((Boolean) exportAttrs.get("ExportSaveInk"));
			try {
				component.drawComponentForPrinting(canvasGC);
			} finally {
				CanvasComponent.setSaveInk(false);
				AbstractShape.setHalosVisible(true);
			}

			canvasGC.dispose();

			ImageIO.write(canvasImage, "PNG", out.getOutputStream());
		} catch (OutOfMemoryError e) {
			// Too large an image shows a dialog and the method returns normally.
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
			// Any other failure is printed and rethrown wrapped.
			throw new RRuntimeException(e);
		} finally {
			// This runs on every path so the canvas leaves export print mode.
			component.resetPrintOptions();

		}
	}
}
