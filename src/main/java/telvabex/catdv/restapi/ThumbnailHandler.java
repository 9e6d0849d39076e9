/*
 * Sends a stored JPEG thumbnail in the HTTP response, found either by numeric id or by a long
 * lowercase token that is decrypted with the server key pair to name a clip, whose poster
 * thumbnail is then used. requiresIdentity and processRequest test the selector against the same
 * pattern, so a token request can be served without a logged-in user. When both width and height
 * are given, the image is decoded, fitted inside that box with its aspect ratio kept, centred, and
 * re-encoded as JPEG or PNG; otherwise the stored bytes are sent unchanged. Most failures are
 * answered with a bare status code instead of an exception.
 */
package telvabex.catdv.restapi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.RequestHandler;
import telvabex.util.Encryption;

/**
 * REST handler for the "thumbnails" service. The selector is either a thumbnail id or a signed token for a clip's poster thumbnail.
 */
public class ThumbnailHandler extends RequestHandler<CatDVRequestContext> {

	private static final String JPEG_MIMETYPE = "image/jpeg";
	private static final String PNG_MIMETYPE = "image/png";
	// The largest width or height a scaled thumbnail may be asked for; each pixel takes four bytes
	private static final int MAX_IMAGE_SIZE = 4096;
	
	/**
	 * Always require a user identity unless the selector is a signed token.
	 * @param context CatDVRequestContext
	 * @return boolean value
	 */
	@Override
	public boolean requiresIdentity(CatDVRequestContext context) {
		// A token is at least 96 lowercase letters or digits, so a short numeric id such as "123"
		// does not match and still needs an identity; a missing selector also needs one.
		return context.getFirstSelector() == null || !context.getFirstSelector().matches("[0-9a-z]{96}[0-9a-z]*");
	}

	/**
	 * Process HTTP request and write the thumbnail image, optionally scaled to the "width" and "height" parameters, to the response.
	 * @param context CatDVRequestContext
	 * @throws Exception in case of errors
	 */
	public void processRequest(CatDVRequestContext context) throws Exception {
		SQLRepository rep = context.getRepository();

		int thumbnailID;
		String selector = context.getFirstSelector();
		if (selector == null) {
			context.getResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
			// This pattern must stay the same as in requiresIdentity, because only selectors
			// matching it there are let through without a login.
			if (selector.matches("[0-9a-z]{96}[0-9a-z]*")) { // signed token
				String pair = System.getProperty("server.keypair");
				if (pair == null) { // sanity check
					context.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;				
				}
				Encryption.RSAKeyPair serverKeypair = new Encryption.RSAKeyPair(pair);
				String token = Encryption.decrypt(selector, serverKeypair.publicKey);
				// Token fields are separated by ':'; field 0 is the clip id and field 2 an expiry
				// time in milliseconds, while field 1 is not read here.
				String args[] = token.split(":");
				int clipID = Integer.parseInt(args[0]);
				long expiryDate = Long.parseLong(args[2]);
				if (new Date().getTime() > expiryDate) {
					context.getResponse().setStatus(HttpServletResponse.SC_GONE);
					return;
				}
				
				SClip clip = rep.getClip(clipID);
				if (clip == null) {
					context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// From here the token path and the numeric-id path share the same thumbnail
				// lookup.
				thumbnailID = clip.posterID;			
			
			} else {
				thumbnailID = Integer.parseInt(selector);
			}
		
			SThumbnail thumbnail = rep.getThumbnail(thumbnailID);
			if (thumbnail == null)
				throw new NotFoundException("Thumbnail id: "+thumbnailID);
			
			byte[] data = thumbnail.jpegData;
			if (data == null) {
				System.out.println("Thumbnail id "+thumbnailID+" is corrupt!");
				context.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
				

			String widthParam = context.getParameter("width");
			String heightParam = context.getParameter("height");
			String fmtParam = context.getParameter("fmt"); // "png" for PNG output, otherwise JPEG
			String bgColor = context.getParameter("bgcolor");// "666666"
			
			boolean pngOutput = false;
			if (widthParam != null && heightParam != null) {
				int targetWidth = Integer.parseInt(widthParam);
				int targetHeight = Integer.parseInt(heightParam);
				// Caps the buffer allocated below: at 4096 by 4096 with four bytes per pixel the
				// destination image takes 64 MiB.
				if (targetWidth > MAX_IMAGE_SIZE || targetHeight > MAX_IMAGE_SIZE) {
					context.getResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				// pngOutput can only become true inside this branch, so "fmt" is ignored for
				// unscaled requests and they always get JPEG.
				pngOutput = fmtParam != null && fmtParam.equals("png");
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				ImageInputStream iis = ImageIO.createImageInputStream(in);
				ImageReader ir = ImageIO.getImageReadersByFormatName("jpeg").next();
				BufferedImage srcImage;
				try {
					ir.setInput(iis);
					srcImage = ir.read(0);
				} finally {
					ir.dispose();
					iis.close();
				}
				int width = srcImage.getWidth();
				int height = srcImage.getHeight();
				double srcPixelRatio = (double)width/height;
				int dstX = 0;
				int dstY = 0;
				int dstWidth = targetWidth;
				// Fits by width first; e.g. a 640x360 source into 200x200 gives height
				// 200/1.778+0.5 = 113, so it is centred with dstY = 43; a 360x640 source gives 356
				// > 200, so it falls back to height 200, width 113, dstX = 43.
				int dstHeight = (int)(targetWidth / srcPixelRatio + 0.5);
				if (dstHeight > targetHeight) {
					dstHeight = targetHeight;
					dstWidth = (int)(targetHeight * srcPixelRatio + 0.5);
					dstX = (targetWidth - dstWidth) / 2;
				} else {
					dstY = (targetHeight - dstHeight) / 2;
				}
				// With PNG the ARGB image leaves the unpainted border transparent when no bgcolor
				// is given; with JPEG the RGB image starts as zero pixels, so the border is black.
				BufferedImage dstImage = new BufferedImage(targetWidth, targetHeight, pngOutput ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
				Graphics2D g = dstImage.createGraphics();
				if (bgColor != null) {
					g.setColor(parseColour(bgColor));
					g.fillRect(0, 0, targetWidth, targetHeight);
				}
				g.drawImage(srcImage, dstX, dstY, dstWidth, dstHeight, null);
				g.dispose();
				ImageWriter iw = ImageIO.getImageWritersByFormatName(pngOutput ? "png" : "jpeg").next();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				try {
					iw.setOutput(ios);
					iw.write(dstImage);
				} finally {
					iw.dispose();
					ios.close();
				}
				data = out.toByteArray();
			}
			HttpServletResponse resp = context.getResponse();
			resp.setContentType(pngOutput ? PNG_MIMETYPE : JPEG_MIMETYPE);
			resp.setContentLength(data.length);
			resp.getOutputStream().write(data);
			resp.getOutputStream().close();		
	}
	
	private Color parseColour(String bgColor) {
		// Only exactly six hex digits in RRGGBB order are accepted, e.g. "666666" gives 102 for
		// each channel; any other value falls back to black.
		if (bgColor == null || !bgColor.matches("[0-9a-fA-F]{6}"))
			return Color.black;
		int red = Integer.parseInt(bgColor.substring(0, 2), 16);
		int green = Integer.parseInt(bgColor.substring(2, 4), 16);
		int blue = Integer.parseInt(bgColor.substring(4, 6), 16);
		return new Color(red, green, blue);
	}
}
