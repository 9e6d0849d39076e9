package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;

public class MediaData {

	/**
	 * Returns whatever the repository finds for this ID. When checkAccess is set, the repository
	 * is also told to apply access checks.
	 */
	public static SSourceMedia getSourceMedia(DataContext context, int mediaID, boolean checkAccess) {
		// Get media definition from database.
		SQLRepository repo = context.getRepository();
		return repo.getSourceMedia(mediaID, checkAccess);
	}

	public static SSourceMedia getSourceMediaWithMetadata(DataContext context, int mediaID, boolean checkAccess) {
		// Get media definition from database.
		SQLRepository repo = context.getRepository();

		// Get media.
		SSourceMedia media = repo.getSourceMedia(mediaID, checkAccess);
		// A missing media record comes back as null without a field query, so callers must handle
		// null.
		if (media != null) {
			// Add all media fields.
			List<SField> fields = repo.getSourceMediaFields(mediaID);
			// The fields are stored as an array on the media object and replace any array it
			// already held.
			media.fields = fields.toArray(new SField[fields.size()]);
		}

		return media;
	}

	public static List<SSourceMedia> getSourceMediaByPath(CatDVRestRequestContext context, String filePath, boolean withFields,
			boolean checkAccess) {
		// Get all catalogued versions of media in the specified path.
		SQLRepository repo = context.getRepository();
		List<SSourceMedia> allMedia = repo.getSourceMediaByPath(filePath, checkAccess);

		// Get all media fields if requested.
		if (withFields) {
			// Each media item costs one extra field query, so a path with many catalogued versions
			// makes many round trips.
			for (SSourceMedia media : allMedia) {
				List<SField> fields = repo.getSourceMediaFields(media.ID);
				media.fields = fields.toArray(new SField[fields.size()]);
			}
		}

		return allMedia;
	}

	public static void insertSourceMedia(DataContext context, SSourceMedia media) {
		// Update table.
		SQLRepository repo = context.getRepository();
		// Only the exact value -1 asks for a new ID. Other negative IDs are passed through
		// unchanged.
		if (media.ID == -1) {
			// Caller does not know the new ID yet.
			media.ID = repo.getNextID();
			// The modification time is stamped only along with a new ID. A caller that supplies an
			// ID keeps its own mtime.
			media.mtime = System.currentTimeMillis();
		}
		repo.insertSourceMedia(media);

		// Update all field definitions.
		if (media.fields != null) {
			// false here and true in replaceSourceMedia tells the repository whether these fields
			// are being written for the first time or over existing ones.
			repo.replaceSourceMediaFields(media.ID, media.fields, false);
		}
	}

	public static void replaceSourceMedia(CatDVRestRequestContext context, SSourceMedia media) {
		// Update table.
		SQLRepository repo = context.getRepository();
		repo.replaceSourceMedia(media);

		// Update all field definitions.
		if (media.fields != null) {
			repo.replaceSourceMediaFields(media.ID, media.fields, true);
		}
	}

	public static void replaceSourceMediaFields(DataContext context, int mediaID, SField fields[], boolean update) {
		SQLRepository repo = context.getRepository();
		if (fields != null) {
			repo.replaceSourceMediaFields(mediaID, fields, update);
		}
	}

	public static int bulkUpdateMediaLocation(CatDVRestRequestContext context, String oldFolder, String newFolder) {
		SQLRepository repo = context.getRepository();

		// Refuse very short folder paths.
		if (oldFolder.length() >= 3 && newFolder.length() >= 3) {
			return repo.bulkUpdateMediaLocation(oldFolder, newFolder);
		}
		throw new RuntimeException("Unsafe update");
	}

	/**
	 * Gets the path to the specified media file.
	 * @param mediaID Media to find.
	 * @return Path of the media file, or null if the media was not found.
	 */
	public static String getMediaPath(DataContext context, int mediaID, boolean checkAccess) {
		// Get media definition from database.
		SQLRepository mediaRepo = context.getRepository();
		SSourceMedia media = mediaRepo.getSourceMedia(mediaID, checkAccess);
		return (media != null ? media.file : null);
	}

	public static List<SThumbnail> getClipThumbnails(CatDVRestRequestContext context, SClip clip, SSourceMedia media) {
		SQLRepository mediaRepo = context.getRepository();
		// Clip frames are made relative to the media start. With media.start 1000, inFrame 1250
		// and outFrame 1500, thumbnails are requested for frames 250 to 500.
		return mediaRepo.getAllThumbnails(null, clip.sourceMediaID, clip.inFrame - media.start, clip.outFrame - media.start, clip.posterID);
	}

	public static void insertThumbnail(DataContext context, SThumbnail thumb) {
		SQLRepository mediaRepo = context.getRepository();
		mediaRepo.insertThumbnail(thumb);
	}
}
