package com.lannetia.app.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for a printer: where the system has no print service, the pages a print job would send
 * are rendered at 72 dpi and written as PNG files (page-1.png, ...) into the folder named by the
 * system property "lannetia.print.dir", by default "lannetia-print" in the temporary folder.
 */
public class ImagePrintService {
	public static File outputFolder() {
		String dir = System.getProperty("lannetia.print.dir");
		return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "lannetia-print");
	}

	/** Renders every page of the printable and returns the files written. */
	public static List<File> print(Printable printable, PageFormat format) throws PrinterException {
		File folder = outputFolder();
		folder.mkdirs();
		List<File> files = new ArrayList<File>();
		for (int page = 0;; page++) {
			BufferedImage img = new BufferedImage((int) Math.ceil(format.getWidth()), (int) Math.ceil(format.getHeight()), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int result = printable.print(g, format, page);
			g.dispose();
			if (result != Printable.PAGE_EXISTS)
				return files;
			File f = new File(folder, "page-" + (page + 1) + ".png");
			try {
				ImageIO.write(img, "PNG", f);
			} catch (IOException e) {
				throw new PrinterException(e.toString());
			}
			files.add(f);
		}
	}
}
