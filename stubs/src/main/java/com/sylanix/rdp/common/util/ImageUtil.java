// Stand-in for the maker's platform class com.sylanix.rdp.common.util.ImageUtil, written from its callers in this tree:
// rotating and cutting uploaded pictures, and the scaled / cut / watermarked variants that file links point to.
package com.sylanix.rdp.common.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtil {

	/** src turned clockwise by the given degrees on a white background (any angle; the canvas grows to fit). */
	public static BufferedImage Rotate(BufferedImage src, int degrees) {
		degrees = ((degrees % 360) + 360) % 360;
		if (src == null || degrees == 0) return src;
		double rad = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(rad)), cos = Math.abs(Math.cos(rad));
		int w = src.getWidth(), h = src.getHeight();
		int nw = (int) Math.round(w * cos + h * sin), nh = (int) Math.round(h * cos + w * sin);
		BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(out);
		AffineTransform at = new AffineTransform();
		at.translate(nw / 2.0, nh / 2.0);
		at.rotate(rad);
		at.translate(-w / 2.0, -h / 2.0);
		g.drawImage(src, at, null);
		g.dispose();
		return out;
	}

	/** The part of src from (x, y) of the given size, kept inside the picture; a size of 0 or less runs to the edge. */
	public static BufferedImage cut(BufferedImage src, int x, int y, int width, int height) {
		if (src == null) return null;
		x = Math.max(0, Math.min(x, src.getWidth() - 1));
		y = Math.max(0, Math.min(y, src.getHeight() - 1));
		int w = width > 0 ? Math.min(width, src.getWidth() - x) : src.getWidth() - x;
		int h = height > 0 ? Math.min(height, src.getHeight() - y) : src.getHeight() - y;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(out);
		g.drawImage(src, -x, -y, null);
		g.dispose();
		return out;
	}

	/**
	 * The name of the variant of filePath/fileName for these settings, made in the same folder when it is
	 * missing or older than the original: w/h the largest width/height (either may be empty; pictures are
	 * never enlarged), c "1" to cut to exactly w x h from the centre instead of fitting, nw "1" for no
	 * watermark, waterConfig the watermark picture (a file path or class-path resource, drawn at the
	 * bottom right; empty for none), quality "H" for high-quality scaling and JPEG output. The variant
	 * is named &lt;name&gt;_&lt;w&gt;x&lt;h&gt;[_c][_w][_h].&lt;ext&gt;, e.g. a_200x.jpg or a_200x100_c_w.jpg.
	 * The original name is returned when nothing applies or the file is not a readable picture.
	 */
	public static String getFileName(String filePath, String fileName, String w, String h, String c, String nw,
			String waterConfig, String quality, String reserved1, String reserved2) {
		if (fileName == null) return null;
		int width = StringUtil.toInt(w, 0), height = StringUtil.toInt(h, 0);
		boolean sized = width > 0 || height > 0;
		boolean cut = isOn(c) && width > 0 && height > 0;
		boolean high = "H".equalsIgnoreCase(StringUtil.safeTrim(quality));
		BufferedImage mark = isOn(nw) ? null : readWatermark(waterConfig);
		if (!sized && mark == null) return fileName;
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : ".jpg";
		String name = base + (sized ? "_" + (width > 0 ? width : "") + "x" + (height > 0 ? height : "") : "")
				+ (cut ? "_c" : "") + (mark != null ? "_w" : "") + (high ? "_h" : "") + ext;
		try {
			File src = new File(filePath, fileName), dest = new File(filePath, name);
			if (!src.isFile()) return fileName;
			if (dest.isFile() && dest.lastModified() >= src.lastModified()) return name;
			BufferedImage img = ImageIO.read(src);
			if (img == null) return fileName;
			img = cut ? cover(img, width, height, high) : fit(img, width, height, high);
			if (mark != null) img = watermark(img, mark);
			write(img, ext.substring(1).toLowerCase(), dest, high ? 0.95f : 0.85f);
			return name;
		} catch (Exception e) {
			return fileName;
		}
	}

	private static boolean isOn(String flag) {
		return "1".equals(StringUtil.safeTrim(flag)) || "true".equalsIgnoreCase(StringUtil.safeTrim(flag));
	}

	private static Graphics2D canvas(BufferedImage out) {
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, out.getWidth(), out.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		return g;
	}

	private static BufferedImage draw(BufferedImage src, int outW, int outH, int x, int y, int w, int h, boolean high) {
		boolean alpha = src.getColorModel().hasAlpha();
		BufferedImage out = new BufferedImage(outW, outH, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				high ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				high ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_DEFAULT);
		g.drawImage(src, x, y, w, h, null);
		g.dispose();
		return out;
	}

	/** Scaled to fit inside width x height (0 = free), keeping the proportions. */
	private static BufferedImage fit(BufferedImage src, int width, int height, boolean high) {
		double scale = 1;
		if (width > 0) scale = Math.min(scale, (double) width / src.getWidth());
		if (height > 0) scale = Math.min(scale, (double) height / src.getHeight());
		if (scale >= 1) return src;
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		return draw(src, w, h, 0, 0, w, h, high);
	}

	/** Scaled to cover width x height and cut to it from the centre (smaller pictures are cut, not enlarged). */
	private static BufferedImage cover(BufferedImage src, int width, int height, boolean high) {
		double scale = Math.min(1, Math.max((double) width / src.getWidth(), (double) height / src.getHeight()));
		int w = (int) Math.round(src.getWidth() * scale), h = (int) Math.round(src.getHeight() * scale);
		int outW = Math.min(width, w), outH = Math.min(height, h);
		return draw(src, outW, outH, (outW - w) / 2, (outH - h) / 2, w, h, high);
	}

	private static BufferedImage readWatermark(String config) {
		String path = StringUtil.safeTrim(config);
		if (path.length() == 0) return null;
		try {
			File file = new File(path);
			if (file.isFile()) return ImageIO.read(file);
			try (InputStream in = ImageUtil.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
				return in == null ? null : ImageIO.read(in);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The watermark drawn at the bottom right, 10 pixels in; left off when the picture is not larger than it. */
	private static BufferedImage watermark(BufferedImage img, BufferedImage mark) {
		if (img.getWidth() <= mark.getWidth() + 20 || img.getHeight() <= mark.getHeight() + 20) return img;
		BufferedImage out = draw(img, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight(), false);
		Graphics2D g = out.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
		g.drawImage(mark, img.getWidth() - mark.getWidth() - 10, img.getHeight() - mark.getHeight() - 10, null);
		g.dispose();
		return out;
	}

	private static void write(BufferedImage img, String format, File dest, float quality) throws Exception {
		if (format.equals("jpg") || format.equals("jpeg")) {
			if (img.getColorModel().hasAlpha()) {
				BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = canvas(rgb);
				g.drawImage(img, 0, 0, null);
				g.dispose();
				img = rgb;
			}
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
			ImageWriter writer = writers.next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			dest.delete();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(dest)) {
				writer.setOutput(out);
				writer.write(null, new IIOImage(img, null, null), param);
			} finally {
				writer.dispose();
			}
		} else if (!ImageIO.write(img, format, dest)) {
			ImageIO.write(img, "png", dest);
		}
	}
}
