/*
 * Turns an SVG resource into a Swing icon backed by two bitmaps. The constructor uses both
 * requested sizes, or fills in the missing one from the document's viewBox or width and height
 * attributes. generateBufferedImage renders the SVG at eight times the target size through a
 * transcoder that keeps the result in memory, then halves it three times. The 1x and 2x bitmaps,
 * optionally faded, become a multi-resolution image whose 1x size is the icon size that paintIcon
 * draws.
 */
package com.lorrerel.ui;

import com.lorrerel.geom.Delta2;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Dimension2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Icon;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGIcon extends UserAgentAdapter implements Icon {
    /**
     * Set only by generateBufferedImage, which the constructor always calls once.
     */
    protected Image image;
    protected int width, height;

    /**
     * At least one of the two sizes must be non-null; a missing one is derived from the SVG's
     * aspect ratio.
     */
    public SVGIcon(@NotNull String uri, @Nullable Float requestedWidth, @Nullable Float requestedHeight, boolean disabled) throws TranscoderException, IOException {
        TranscoderInput input = new TranscoderInput(uri);

        if (requestedWidth != null && requestedHeight != null) {
            generateBufferedImage(input, requestedWidth, requestedHeight, disabled);
        } else {
            final Delta2 size = getSize(uri);
            // Example: a viewBox of "0 0 24 16" gives 1.5, so a requested width of 48 yields a
            // height of 32.
            float aspectRatio = (float) (size.width() / size.height());

            if (requestedHeight == null) {
                float computedHeight = requestedWidth / aspectRatio;
                generateBufferedImage(input, requestedWidth, computedHeight, disabled);
            } else {
                float computedWidth = requestedHeight * aspectRatio;
                generateBufferedImage(input, computedWidth, requestedHeight, disabled);
            }
        }
    }

    /**
     * Parses the whole document only to read its size, taken from the third and fourth viewBox
     * numbers.
     */
    private Delta2 getSize(@NotNull String uri) throws IOException {
        String xmlParserClassName = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory documentFactory = new SAXSVGDocumentFactory(xmlParserClassName);
        Document document = documentFactory.createDocument(uri);
        Element root = document.getDocumentElement();
        String attribute = root.getAttribute("viewBox");
        if (attribute.isEmpty()) {
            // Without a viewBox the leading numbers of width and height give the intrinsic size.
            attribute = "0 0 " + root.getAttribute("width").replaceAll("[^\\d.].*", "") + " "
                    + root.getAttribute("height").replaceAll("[^\\d.].*", "");
        }
        // Example: width "24px" and height "16px" become "0 0 24 16", since the regex drops
        // everything from the first character that is neither digit nor dot.
        double[] viewBoxValues = splitViewbox(attribute);
        return new Delta2(viewBoxValues[2], viewBoxValues[3]);
    }

    private double[] splitViewbox(@NotNull String viewBox) {
        // Runs of whitespace or commas separate values, so "0,0, 24 16" gives four numbers; a
        // non-numeric token throws NumberFormatException.
        return Arrays.stream(viewBox.trim().split("[\\s,]+")).mapToDouble(Double::parseDouble).toArray();
    }

    protected void generateBufferedImage(TranscoderInput input, float targetWidth, float targetHeight, boolean disabled) throws TranscoderException {
        // Render at 8x, then halve step by step for smoother downscaling; the 1x and 2x results are kept.
        BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
        // Eight times the target means three halvings land exactly on 1x; the hints are read by
        // ImageTranscoder during transcode.
        transcoder.setWidth(targetWidth * 8);
        transcoder.setHeight(targetHeight * 8);

        // No output is needed because writeImage only stores the rendered image in the transcoder.
        transcoder.transcode(input, null);
        BufferedImage bufferedImage = transcoder.getBufferedImage();

        Image scaledQuarter = bufferedImage.getScaledInstance((int) (targetWidth * 4), (int) (targetHeight * 4), Image.SCALE_SMOOTH);
        // Casts truncate each size separately: a target width of 15.5 gives 62, then 31, then 15
        // pixels.
        BufferedImage quarter = new BufferedImage((int) (targetWidth * 4), (int) (targetHeight * 4), bufferedImage.getType());
        quarter.createGraphics().drawImage(scaledQuarter, 0, 0, null);

        Image scaledHalf = quarter.getScaledInstance((int) (targetWidth * 2), (int) (targetHeight * 2), Image.SCALE_SMOOTH);
        BufferedImage half = new BufferedImage((int) (targetWidth * 2), (int) (targetHeight * 2), bufferedImage.getType());
        half.createGraphics().drawImage(scaledHalf, 0, 0, null);
        BufferedImage halfVariant = half;

        Image scaledFull = half.getScaledInstance((int) targetWidth, (int) targetHeight, Image.SCALE_SMOOTH);
        BufferedImage full = new BufferedImage((int) targetWidth, (int) targetHeight, bufferedImage.getType());
        full.createGraphics().drawImage(scaledFull, 0, 0, null);
        BufferedImage fullVariant = full;

        // Both variants are faded so the disabled look matches whichever resolution gets painted.
        if (disabled) {
            fullVariant = makeDisabled(fullVariant);
            halfVariant = makeDisabled(halfVariant);
        }

        // The 1x bitmap comes first, so it is the base image, and its size becomes the reported
        // icon size.
        image = new BaseMultiResolutionImage(fullVariant, halfVariant);
        width = fullVariant.getWidth(null);
        height = fullVariant.getHeight(null);
    }

    private BufferedImage makeDisabled(BufferedImage source) {
        int imageWidth = source.getWidth();
        int imageHeight = source.getHeight();
        BufferedImage result = new BufferedImage(imageWidth, imageHeight, source.getType());
        Graphics2D g = result.createGraphics();
        // Drawing with SRC_OVER at 0.5 onto a fully transparent image halves every pixel's alpha.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        g.drawImage(source, 0, 0, imageWidth, imageHeight, null);
        g.dispose();
        return result;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        graphics.drawImage(image, x, y, null);
    }

    /**
     * Reports the 1x pixel size as an integer Dimension.
     */
    public Dimension2D getViewportSize() {
        return new Dimension(width, height);
    }

    /**
     * ImageTranscoder subclass that keeps the rendered image in a field instead of encoding it to
     * an output stream.
     */
    protected static class BufferedImageTranscoder extends ImageTranscoder {

        protected BufferedImage bufferedImage;

        public BufferedImageTranscoder() {
        }

        public BufferedImage createImage(int imageWidth, int imageHeight) {
            // ARGB keeps the SVG's transparent areas transparent.
            return new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        }

        public void writeImage(BufferedImage image, TranscoderOutput output) throws TranscoderException {
            // The output argument is ignored; a later transcode replaces the stored image.
            bufferedImage = image;
        }

        public BufferedImage getBufferedImage() {
            return bufferedImage;
        }

        public void setDimensions(float widthValue, float heightValue) {
            hints.put(KEY_WIDTH, widthValue);
            hints.put(KEY_HEIGHT, heightValue);
        }

        public void setWidth(float widthValue) {
            hints.put(KEY_WIDTH, widthValue);
        }

        public void setHeight(float heightValue) {
            hints.put(KEY_HEIGHT, heightValue);
        }
    }
}
