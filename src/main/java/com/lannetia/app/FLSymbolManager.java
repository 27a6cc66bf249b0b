package com.lannetia.app;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.symbol.SymbolGenerator;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The symbols of one document: custom symbols imported from images (kept in the document and saved
 * with it) and the conversion between symbols and the keys stored on elements.
 */
public class FLSymbolManager
{
	static final String TAG = "symbols";
	private static final String PREFIX = "custom";

	/** Draws the document's imported images; the ID is "custom" and a number. */
	public static class CustomSymbolGenerator extends SymbolGenerator {
		/**
		 * Insertion order keeps symbols in import order, both when listing them and when saving.
		 */
		final Map<String, BufferedImage> mImages = new LinkedHashMap<String, BufferedImage>();

		@Override
		public Delta2 getSize(String id) {
			BufferedImage image = mImages.get(id);
			// Height is 1 and width is the aspect ratio, so a 200×100 image gives (2, 1). Other
			// IDs are sized by the superclass.
			return image == null ? super.getSize(id) : new Delta2((double) image.getWidth() / image.getHeight(), 1);
		}

		@Override
		public void draw(Graphics2D g, String id, Rect2 frame) {
			BufferedImage image = mImages.get(id);
			// An ID with no image draws nothing.
			if (image != null) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, (int) Math.round(frame.xMin()), (int) Math.round(frame.yMin()), (int) Math.round(frame.width()),
						(int) Math.round(frame.height()), null);
			}
		}
	}

	private final CustomSymbolGenerator mGenerator = new CustomSymbolGenerator();
	private int mNext = 1;

	/** The symbol of that generator and ID; for a custom ID (any generator) null when this document lacks it. */
	public Symbol createSymbol(SymbolGenerator generator, String id) {
		// A stored custom key has no generator, so its "custom" prefix routes it here. A missing
		// image gives null, not a symbol that would draw nothing.
		if (generator == mGenerator || (generator == null && id != null && id.startsWith(PREFIX)))
			return isCustomID(id) ? new Symbol(mGenerator, id) : null;
		return new Symbol(generator, id);
	}

	public boolean isCustomID(String id) {
		return mGenerator.mImages.containsKey(id);
	}

	public Iterable<Symbol> getCustomSymbolsSet() {
		List<Symbol> result = new ArrayList<Symbol>();
		for (String id : mGenerator.mImages.keySet())
			result.add(new Symbol(mGenerator, id));
		return result;
	}

	/** Reads an image file (cropped to bounds when given) as a new custom symbol; null when it is not a readable image. */
	public Symbol importSymbol(File file, Rectangle bounds) {
		try {
			BufferedImage image = ImageIO.read(file);
			return image == null ? null : importImage(image, bounds);
		} catch (IOException e) {
			return null;
		}
	}

	public Symbol importImage(BufferedImage image, Rectangle bounds) {
		if (bounds != null) {
			// Bounds are clipped to the image, and no overlap gives null. getSubimage shares its
			// pixel data with the source image.
			Rectangle r = bounds.intersection(new Rectangle(image.getWidth(), image.getHeight()));
			if (r.isEmpty())
				return null;
			image = image.getSubimage(r.x, r.y, r.width, r.height);
		}
		// mNext only grows, including on read, so an ID such as custom3 is never given out twice
		// in one document.
		String id = PREFIX + mNext++;
		mGenerator.mImages.put(id, image);
		return new Symbol(mGenerator, id);
	}

	void remove(Symbol symbol) {
		if (symbol.getGenerator() == mGenerator)
			mGenerator.mImages.remove(symbol.getID());
	}

	/** The key an element stores for the symbol: a custom ID, or the generator class name, a colon and the ID. */
	String keyFor(Symbol symbol) {
		// Custom IDs contain no colon, and that is how symbolFor tells the two forms apart.
		return symbol.getGenerator() == mGenerator ? symbol.getID() : symbol.toString();
	}

	/** The symbol for a stored key; null when its generator cannot be loaded or a custom symbol is gone. */
	Symbol symbolFor(String key) {
		// Split at the first colon, so the ID part may itself contain colons.
		int colon = key.indexOf(':');
		if (colon < 0)
			return createSymbol(null, key);
		try {
			// The generator class needs a public static no-argument getInstance method.
			Object generator = Class.forName(key.substring(0, colon)).getMethod("getInstance").invoke(null);
			return new Symbol((SymbolGenerator) generator, key.substring(colon + 1));
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/** The custom symbols as PNG images in Base64. */
	Element toElement(Document doc) {
		Element e = doc.createElement(TAG);
		// Saved so that IDs given out after reloading do not repeat earlier ones.
		e.setAttribute("next", Integer.toString(mNext));
		for (Map.Entry<String, BufferedImage> s : mGenerator.mImages.entrySet()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(s.getValue(), "png", out);
			} catch (IOException ex) {
				// An image that cannot be encoded is left out of the saved element.
				continue;
			}
			Element c = doc.createElement("symbol");
			c.setAttribute("id", s.getKey());
			c.setTextContent(Base64.getEncoder().encodeToString(out.toByteArray()));
			e.appendChild(c);
		}
		return e;
	}

	void read(Element e) throws IOException {
		NodeList l = e.getElementsByTagName("symbol");
		for (int i = 0; i < l.getLength(); i++) {
			Element c = (Element) l.item(i);
			// Trimmed because the basic Base64 decoder rejects surrounding whitespace, such as
			// that added by formatting.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(c.getTextContent().trim())));
			if (image != null)
				mGenerator.mImages.put(c.getAttribute("id"), image);
		}
		// max keeps reading from lowering the counter.
		mNext = Math.max(mNext, Integer.parseInt(e.getAttribute("next")));
	}
}
