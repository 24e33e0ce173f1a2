/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): a PDF document, opened,
 * measured and drawn with PDFBox. Pages are rendered by PDFBox's PDFRenderer into a
 * java.awt BufferedImage (headless) and copied into the Android Bitmap with setPixels.
 */
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PDFDocument {

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private PDDocument document;
    private PDFRenderer renderer;
    private boolean released = false;

    /**
     * Opens the file at path; pwd may be null or "" for a document without a password.
     */
    public PDFDocument(String path, String pwd) {
        try {
            open(PDDocument.load(new File(path), pwd == null ? "" : pwd));
        } catch (IOException e) {
            throw new PlugPDFException("Cannot open PDF " + path, e);
        }
    }

    /**
     * Opens a document held in memory: the first length bytes of data.
     */
    public PDFDocument(byte[] data, int length, String pwd) {
        byte[] bytes = length == data.length ? data : Arrays.copyOf(data, length);
        try {
            open(PDDocument.load(bytes, pwd == null ? "" : pwd));
        } catch (IOException e) {
            throw new PlugPDFException("Cannot open PDF from memory", e);
        }
    }

    private void open(PDDocument doc) {
        document = doc;
        renderer = new PDFRenderer(doc);
    }

    public int getPageCount() {
        return checkOpen().getNumberOfPages();
    }

    /**
     * Size of the page as it is shown (the crop box, turned by the page's rotation), in points.
     */
    public PointF getPageSize(int page) {
        PDPage p = checkOpen().getPage(page);
        PDRectangle box = p.getCropBox();
        if (p.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Draws part of a page into bmp: the page is scaled to pageW x pageH pixels and the patch
     * (patchX, patchY, patchW, patchH) of that is drawn at the bitmap's top left corner.
     * opacity (0-255) is the alpha of the white paper under the page: 255 gives an opaque page,
     * 0 leaves only the page's content on a transparent background.
     */
    public void drawPage(int page, Bitmap bmp, int pageW, int pageH, int patchX, int patchY,
            int patchW, int patchH, double opacity) {
        int w = Math.min(patchW, bmp.getWidth());
        int h = Math.min(patchH, bmp.getHeight());
        if (w <= 0 || h <= 0) {
            return;
        }
        int alpha = (int) Math.max(0, Math.min(255, Math.round(opacity)));

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page area with the background colour before drawing.
            Color paper = new Color(255, 255, 255, alpha);
            g.setBackground(paper);
            g.setColor(paper);
            g.fillRect(0, 0, w, h);
            g.translate(-patchX, -patchY);
            synchronized (this) {
                PointF size = getPageSize(page);
                renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
            }
        } catch (IOException e) {
            throw new PlugPDFException("Cannot draw page " + page, e);
        } finally {
            g.dispose();
        }

        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * The document's outline, depth first, each entry with its depth; null when the document
     * has no outline.
     */
    public List<OutlineItem> getOutline() {
        PDDocumentOutline outline = checkOpen().getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            return null;
        }
        List<OutlineItem> items = new ArrayList<>();
        addOutlineItems(outline, 0, items, new IdentityHashMap<COSBase, Boolean>());
        return items;
    }

    private void addOutlineItems(PDOutlineNode node, int depth, List<OutlineItem> items,
            Map<COSBase, Boolean> seen) {
        for (PDOutlineItem item : node.children()) {
            // A broken outline may loop back on itself.
            if (seen.put(item.getCOSObject(), Boolean.TRUE) != null) {
                return;
            }
            String title = item.getTitle() == null ? "" : item.getTitle();
            items.add(new OutlineItem(title, findPageIdx(item), depth));
            addOutlineItems(item, depth + 1, items, seen);
        }
    }

    private int findPageIdx(PDOutlineItem item) {
        try {
            PDPage page = item.findDestinationPage(document);
            if (page != null) {
                return document.getPages().indexOf(page);
            }
        } catch (IOException e) {
            // an unreadable destination points nowhere
        }
        return -1;
    }

    /**
     * The page's links that go to a web address (a URI action), each with the destination
     * "URI:" + address and its rectangle in points from the top left corner of the page's crop
     * box (the page's rotation is not applied).
     */
    public List<AnnotLink> getLinks(int page) {
        List<AnnotLink> links = new ArrayList<>();
        PDPage p = checkOpen().getPage(page);
        PDRectangle box = p.getCropBox();
        try {
            for (PDAnnotation annot : p.getAnnotations()) {
                if (!(annot instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAction action = ((PDAnnotationLink) annot).getAction();
                PDRectangle r = annot.getRectangle();
                if (action instanceof PDActionURI && r != null) {
                    RectF rect = new RectF(r.getLowerLeftX() - box.getLowerLeftX(), box.getUpperRightY() - r.getUpperRightY(),
                            r.getUpperRightX() - box.getLowerLeftX(), box.getUpperRightY() - r.getLowerLeftY());
                    links.add(new AnnotLink("URI:" + ((PDActionURI) action).getURI(), rect));
                }
            }
        } catch (IOException e) {
            // unreadable annotations give no links
        }
        return links;
    }

    public boolean wasReleased() {
        return released;
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        try {
            document.close();
        } catch (IOException e) {
            // nothing more to free
        }
        document = null;
        renderer = null;
    }

    private PDDocument checkOpen() {
        if (released) {
            throw new PlugPDFException("PDF document was released");
        }
        return document;
    }
}
