/*
 * Writes the diagram canvas as an SVG document through Batik's SVGGraphics2D. The output size is
 * the print frame plus a 36-unit margin, plus a 16-unit band for each non-empty header or footer.
 * It is shrunk so neither side exceeds 14000 units. Header and footer strings are drawn in left,
 * centre and right slots, then the canvas draws itself, and the result is streamed as UTF-8. An
 * I/O error shows a dialog, other exceptions are rethrown wrapped, and print options are reset on
 * every path.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.RRuntimeException;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLRes;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.GraphTextViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JOptionPane;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class DiagramSVGExporter implements Exporter
{
	private CanvasComponent component;
	private String editionName;
	private Document document;
	private String [] header;
	private String [] footer;
	private ImageExportAttributes exportAttrs;

	/**
	 * The viewer colour is lightened by its transparent fraction; an alpha of 64 gives 1 - 64/255
	 * ≈ 0.75.
	 */
	public static final Color UNREGISTERED_WATERMARK_COLOR =
			(Color) new ColorRGB(GraphTextViewer.UNREGISTERED_WATERMARK_COLOR).lighten(
					1.0 - (GraphTextViewer.UNREGISTERED_WATERMARK_COLOR.getAlpha() / 255.0)).asColor();

	public static final Color REGISTERED_WATERMARK_COLOR =
			(Color) new ColorRGB(GraphTextViewer.REGISTERED_WATERMARK_COLOR).lighten(
					1.0 - (GraphTextViewer.REGISTERED_WATERMARK_COLOR.getAlpha() / 255.0)).asColor();

	/**
	 * The header and footer use an 8-point font, and each non-empty band adds 16 drawing units of
	 * height.
	 */
	private static final int sHeaderFooterPointSize = 8;
	private static final int sHeaderFooterSpace = 16;

	public DiagramSVGExporter(CanvasComponent component, ImageExportAttributes exportAttrs,
			String [] header,
			String [] footer) {
		this.component = component;
		this.exportAttrs = exportAttrs;
		this.header = header;
		this.footer = footer;
		editionName = FLEditionManager.getInstance().getLongEditionName().trim().toUpperCase();
	}

	public void export(LazyOpenOutputStream out) {
		try {
			boolean exportDrawSelection = (Boolean) exportAttrs.get("ExportDrawSelection");

			Rect2i bounds;
			component.setPrintOptions(CanvasComponent.PRINT_EXPORT);
			bounds = component.getPrintFrame();

			Delta2 size = bounds.size.asDelta2().add(36, 36);

			int headerHeight = 0;
			int footerHeight = 0;

			boolean exportIncludeHeaderFooter = (Boolean) exportAttrs.get("ExportIncludeHeaderFooter");
			if (exportIncludeHeaderFooter) {
				// When this option is on, header and footer must each have at least three non-null
				// strings; a band counts only if one of its three slots is non-empty.
				if (header[0].length() > 0 || header[1].length() > 0 || header[2].length() > 0) {
					headerHeight = sHeaderFooterSpace;
				}
				if (footer[0].length() > 0 || footer[1].length() > 0 || footer[2].length() > 0) {
					footerHeight = sHeaderFooterSpace;
				}
			}

			if (headerHeight + footerHeight > 0) {
				size = size.add(0, headerHeight + footerHeight);
			}

			// Scale the drawing down so that neither dimension exceeds this size
			float factor = 1.0f;
			double gigantic = 14000.0;
			// The larger ratio wins: a 28000 x 7000 size gives factor 2.0 (y's 0.5 is smaller), so
			// the canvas becomes 14000 x 3500.
			if (size.dx > gigantic) {
				factor = (float) (size.dx / gigantic);
			}
			if (size.dy > gigantic) {
				float yFactor = (float) (size.dy / gigantic);
				if (yFactor > factor) {
					factor = yFactor;
				}
			}

			// The translate runs before the scale, so a drawing point p lands at (p + 18 - origin)
			// / factor; the header band is added on the y axis only.
			Delta2 originDeltaHeader =
					new Delta2((18 - bounds.origin.x) / factor,
							(18 + headerHeight - bounds.origin.y) / factor);

			float canvasWidth = (float) size.dx / factor;
			float canvasHeight = (float) size.dy / factor;

			DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
			document =
					domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);
			document.getDocumentElement();
			SVGGraphics2D svgGC = new SVGGraphics2D(document);
			// The canvas size is rounded up so fractional sizes are not clipped.
			svgGC.setSVGCanvasSize(new java.awt.Dimension((int) Math.ceil(canvasWidth), (int) Math.ceil(canvasHeight)));

			Boolean embedFonts = (Boolean) exportAttrs.get("EmbedFonts");
			// This attribute may be absent; a null value leaves font embedding off.
			if (embedFonts != null && embedFonts.booleanValue()) {
				svgGC.getGeneratorContext().setEmbeddedFontsOn(true);
			}

			svgGC.translate(originDeltaHeader.dx, originDeltaHeader.dy);
			svgGC.scale(1.0f / factor, 1.0f / factor);

			if (headerHeight != 0) {
				Font theFont = new Font("SansSerif", Font.BOLD, sHeaderFooterPointSize);
				svgGC.setColor(Color.BLACK);
				svgGC.setFont(theFont);

				FontMetrics fm = svgGC.getFontMetrics();
				// Relative to the frame top, the baseline is one band height up plus the ascent;
				// with factor 1 the header text sits from 18 to 34 and the diagram starts at 34.
				float y = -headerHeight + fm.getAscent() + bounds.origin.y;

				if (header[0].length() > 0) {
					svgGC.drawString(header[0], bounds.origin.x, y);
				}

				if (header[1].length() > 0) {
					String text = header[1];
					Rectangle2D rect2D = fm.getStringBounds(text, svgGC);
					// The text is centred over the frame width; the right slot below ends at the
					// frame's right edge.
					svgGC.drawString(text, (float) ((bounds.size.dx - rect2D.getWidth()) / 2.0 + bounds.origin.x),
							y);
				}

				if (header[2].length() > 0) {
					String text = header[2];
					Rectangle2D rect2D = fm.getStringBounds(text, svgGC);
					svgGC.drawString(text, (float) (bounds.size.dx - rect2D.getWidth() + bounds.origin.x), y);
				}
			}

			if (footerHeight != 0) {
				Font theFont = new Font("SansSerif", Font.BOLD, sHeaderFooterPointSize);
				svgGC.setColor(Color.BLACK);
				svgGC.setFont(theFont);

				FontMetrics fm = svgGC.getFontMetrics();
				// The baseline is one band below the frame's bottom, minus the descent, so
				// descenders end at the footer band's lower edge.
				float y = bounds.origin.y + bounds.size.dy + footerHeight - fm.getDescent();

				if (footer[0].length() > 0) {
					svgGC.drawString(footer[0], bounds.origin.x, y);
				}

				if (footer[1].length() > 0) {
					String text = footer[1];
					Rectangle2D rect2D = fm.getStringBounds(text, svgGC);
					svgGC.drawString(text, (float) ((bounds.size.dx - rect2D.getWidth()) / 2.0 + bounds.origin.x),
							y);
				}

				if (footer[2].length() > 0) {
					String text = footer[2];
					Rectangle2D rect2D = fm.getStringBounds(text, svgGC);
					svgGC.drawString(text, (float) (bounds.size.dx - rect2D.getWidth() + bounds.origin.x), y);
				}
			}

			AbstractShape.setHalosVisible(exportDrawSelection);
			CanvasComponent.setSaveInk((Boolean) exportAttrs.get("ExportSaveInk"));
			// Wrapped-text-as-chars mode is switched on only for this SVG drawing and off right
			// after.
			component.setShouldDrawWrappedTextAsChars(true);
			component.drawComponentForPrinting(svgGC);
			component.setShouldDrawWrappedTextAsChars(false);
			CanvasComponent.setSaveInk(false);
			AbstractShape.setHalosVisible(true);

			// The true argument makes Batik write styles as CSS style attributes.
			svgGC.stream(new OutputStreamWriter(out.getOutputStream(), "UTF-8"), true);

			svgGC.dispose();

		} catch (IOException e) {
			// A file error reports a dialog and returns normally.
			JOptionPane.showMessageDialog(
					component.getRootPane(),
					FLRes.r
							.getString("fl.file.error.export.svg",
									"There was a file-related error while exporting to SVG."));

		} catch (Exception e) {
			throw new RRuntimeException(e);
		} finally {
			// This resets print mode on success and on both error paths.
			component.resetPrintOptions();
		}
	}
}
