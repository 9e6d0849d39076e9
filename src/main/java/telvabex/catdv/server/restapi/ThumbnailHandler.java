/*
 * Returns a clip thumbnail as JPEG, optionally scaled into a box of a requested size and
 * re-encoded as PNG. The selector is either a shared-link UID, resolved to the poster thumbnail of
 * the link's clip and allowed without an identity, or a numeric thumbnail id. Unparsable ids,
 * unknown thumbnails and thumbnails without data get a grey placeholder that is built once and
 * kept in a static field. When width and height are both given, the image is decoded, scaled to
 * fit with its aspect ratio kept, centred on the canvas and encoded again before the bytes are
 * written with their content type and length.
 */
package telvabex.catdv.server.restapi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.RequestHandler;

public class ThumbnailHandler extends RequestHandler<CatDVRestRequestContext>
{
	//
	// Constants
	//

	private static final String JPEG_MIMETYPE = "image/jpeg";
	private static final String PNG_MIMETYPE = "image/png";
	// The largest width or height a scaled thumbnail may be asked for; each pixel takes four bytes
	private static final int MAX_IMAGE_SIZE = 4096;

	//
	// Variables
	//

	private static byte[] missingThumbnailImage = null;

	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		// Shared-link requests need no identity; processRequest sets one through
		// setSharedLinkRequestIdentity once the link is found valid.
		return !SharedLinkData.isSharedLinkUID(context.getFirstSelector());
	}	
	
	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception
	{
		boolean fmtPNG = false;
		
		SQLRepository repository = context.getRepository();

		int thumbnailId;

		String firstSelector = context.getFirstSelector();
		
		// Without a selector there is nothing to look up, so the reply is 400.
		if(firstSelector == null)
		{
			context.getResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		if(SharedLinkData.isSharedLinkUID(firstSelector))
		{
			SSharedLink sharedLink = SharedLinkData.getSharedLink(context, firstSelector);

			if(sharedLink == null)
			{
				context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// An expired link gets 410, while an unknown link or clip gets 404.
			if(SharedLinkData.hasExpired(sharedLink))
			{
				context.getResponse().setStatus(HttpServletResponse.SC_GONE);
				return;
			}

			// The identity is set before the repository is asked for the clip.
			SharedLinkData.setSharedLinkRequestIdentity(context);

			SClip sClip = repository.getClipNoMetadata(sharedLink.clipID.intValue());
			
			if(sClip == null)
			{
				context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			thumbnailId = sClip.posterID;
		}
		else
		{
			try
			{
				thumbnailId = Integer.parseInt(firstSelector);
			}
			catch(NumberFormatException ex)
			{
				// A non-numeric id becomes -1, which skips the lookup and yields the placeholder
				// rather than an error.
				thumbnailId = -1;
			}
		}
		
		byte[] jpegData = null;
		
		SThumbnail thumbnail = (thumbnailId != -1) ? repository.getThumbnail(thumbnailId) : null;
		
		if(thumbnail != null)
		{
			jpegData = thumbnail.jpegData;
			
			if(jpegData == null)
			{
				System.out.println("WARNING: Thumbnail id " + thumbnailId + " is corrupt!");
			}
		}

		if(jpegData == null)
		{
			jpegData = getMissingThumbailImage();
		}
		
		String widthParam = context.getParameter("width");
		String heightParam = context.getParameter("height");
		String fmtParam = context.getParameter("fmt");
		String backgroundColour = context.getParameter("bgcolor");

		// Scaling needs both sizes; with either missing the stored JPEG is returned as is, and
		// fmt=png is ignored because fmtPNG stays false.
		if(widthParam != null && heightParam != null)
		{
			// A non-numeric size throws NumberFormatException out of the method.
			int width = Integer.parseInt(widthParam);
			int height = Integer.parseInt(heightParam);
			
			if(width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE)
			{
				context.getResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			fmtPNG = (fmtParam != null && fmtParam.equals("png"));

			// Resize the image
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(jpegData);
			ImageInputStream imageInputStream = ImageIO.createImageInputStream(byteArrayInputStream);
			
			Iterator<ImageReader> imageReaders = ImageIO.getImageReadersByFormatName("jpeg");

			//get the first reader
			ImageReader jpegReader = imageReaders.next();
			jpegReader.setInput(imageInputStream);
			
			BufferedImage originalImage = jpegReader.read(0);
			jpegReader.dispose();
			imageInputStream.close();
			
			int originalWidth = originalImage.getWidth();
			int originalHeight = originalImage.getHeight();
			
			// For a 320x240 original (ratio 1.333) in a 200x200 box, height = 200/1.333+0.5 = 150,
			// which fits, so offsetY = 25; in a 100x50 box, 75 exceeds 50, so width = 50*1.333+0.5
			// = 67 and offsetX = (100-67)/2 = 16.
			double aspectRatio = (double)originalWidth / (double)originalHeight;
			
			int offsetX = 0;
			int offsetY = 0;
			
			int thumbnailWidth = width;
			int thumbnailHeight = (int)(width / aspectRatio + 0.5);
			
			if(thumbnailHeight > height)
			{
				thumbnailHeight = height;
				thumbnailWidth = (int)(height * aspectRatio + 0.5);
				
				offsetX = (width - thumbnailWidth) / 2;
			}
			else
			{
				offsetY = (height - thumbnailHeight) / 2;
			}
			
			// The canvas is always the full requested size; unfilled margins stay transparent in
			// ARGB for PNG and black in RGB for JPEG.
			BufferedImage scaledImage = new BufferedImage(width, height, fmtPNG ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaledImage.createGraphics();

			if(backgroundColour != null)
			{
				g.setColor(parseColour(backgroundColour));
				g.fillRect(0, 0, width, height);
			}
			
			// The image is drawn scaled into the computed rectangle, on top of any background
			// fill.
			g.drawImage(originalImage, offsetX, offsetY, thumbnailWidth, thumbnailHeight, null);
			g.dispose();
			
			// Code for saving resized image...
			
			Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName(fmtPNG ? "png" : "jpeg");

			//get the first writer
			ImageWriter jpegWriter = imageWriters.next();
			
			// The writer encodes into memory, and despite its name it is the PNG writer when
			// fmtPNG is set.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(byteArrayOutputStream);
			jpegWriter.setOutput(imageOutputStream);
		
			jpegWriter.write(scaledImage);
			jpegWriter.dispose();
			imageOutputStream.close();
			
			// From here jpegData holds the re-encoded bytes in whichever format was chosen.
			jpegData = byteArrayOutputStream.toByteArray();
		}

		HttpServletResponse resp = context.getResponse();
		resp.setContentType(fmtPNG ? PNG_MIMETYPE : JPEG_MIMETYPE);
		resp.setContentLength(jpegData.length);
		resp.getOutputStream().write(jpegData);
		resp.getOutputStream().close();
	}
	
	private Color parseColour(String backgroundColour) 
	{
		// Exactly six hex digits with no leading '#' are accepted: "ff8000" gives (255,128,0), and
		// anything else gives black.
		if(backgroundColour != null && backgroundColour.matches("[0-9a-fA-F]{6}"))
		{
			int r = Integer.parseInt(backgroundColour.substring(0, 2), 16);
			int g = Integer.parseInt(backgroundColour.substring(2, 4), 16);
			int b = Integer.parseInt(backgroundColour.substring(4, 6), 16);
			
			return new Color(r, g, b);
		}
		else
		{
			return Color.black;
		}
	}
	
	/**
	 * Return a byte array of a generic image to be used in the case that a real image cannot be found
	 */
	private byte[] getMissingThumbailImage() throws Exception
	{
		// The 240x180 grey JPEG is built on first use and stored in the static field, so later
		// requests reuse the same bytes.
		if(missingThumbnailImage == null)
		{
			int width = 240;
			int height = 180;
			
			BufferedImage thumbnailImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumbnailImage.createGraphics();

			g.setColor(Color.gray);
			g.fillRect(0, 0, width, height);
			
			Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName("jpeg");

			//get the first writer
			ImageWriter jpegWriter = imageWriters.next();
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(byteArrayOutputStream);
			jpegWriter.setOutput(imageOutputStream);
		
			jpegWriter.write(thumbnailImage);
			jpegWriter.dispose();
			imageOutputStream.close();
			
			missingThumbnailImage = byteArrayOutputStream.toByteArray();
		}
		
		return missingThumbnailImage;
	}
}
