/*
 * Checks the server's data layer against a new database for each test, once per name that
 * databases() returns. Before each test, openDatabase makes the database in a fresh temporary
 * folder, drops the JVM-wide ID allocator and logs on a context as user 0. The helpers save a
 * catalog, publish media, thumbnails and clips into it as one change set, then read them back
 * through the same data classes the server uses. Tests that swap the context put one back that
 * closeDatabase can dispose. Dropping the allocator both before and after each test keeps one
 * test's connection from reaching the next test's database.
 */
package telvabex.catdv.server.data;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import telvabex.catdv.controlpanel.data.TestDatabase;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.shared.AttributeID;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;

/**
 * The server's data layer on a database made from create_catdv.sql: H2, and MariaDB when
 * CATDV_TEST_MYSQL is set (see TestDatabase.createMySql).
 */
@RunWith(Parameterized.class)
public class DataLayerTest
{
	/**
	 * The name pattern labels each run with the database string, so a failure shows which database
	 * it came from.
	 */
	@Parameters(name = "{0}")
	public static Object[] databases()
	{
		// Every test runs twice; openDatabase picks H2 only for the exact string "H2", and any
		// other value goes to createMySql.
		return new Object[] { "H2", "MariaDB" };
	}

	/**
	 * JUnit fills this from databases() before openDatabase runs.
	 */
	@Parameter
	public String database;

	/**
	 * A new folder is made before each test and removed after it, so no test sees another's
	 * database files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String url;
	/**
	 * Starts as the user-0 context; tests may replace it, and closeDatabase disposes whatever it
	 * holds at the end.
	 */
	private ServerDataContext context;

	@Before
	public void openDatabase() throws Exception
	{
		url = database.equals("H2") ? TestDatabase.create(folder.getRoot()) : TestDatabase.createMySql(folder.getRoot());
		// This must happen before logOn, because the allocator is made on first use for whatever
		// database is open then; a leftover one would hand out IDs from the previous test's
		// database.
		resetIdAllocator();
		context = logOn(0);
	}

	@After
	public void closeDatabase() throws Exception
	{
		// Null when openDatabase failed before logging on.
		if (context != null) context.dispose();
		resetIdAllocator();
	}

	/** A context of its own, logged on as the given user the way RmiService.logon does. */
	private ServerDataContext logOn(int userID)
	{
		ServerDataContext userContext = new ServerDataContext(url, "test", "localhost", true, 2);
		userContext.getRepository().setCurrentUser(userID, true);
		return userContext;
	}

	/** The JVM has one ID allocator, made on first use for the database then open: start each test without one. */
	private static void resetIdAllocator() throws Exception
	{
		// Reflection on a private static field: renaming it in SQLRepository makes every test fail
		// here with NoSuchFieldException.
		Field field = SQLRepository.class.getDeclaredField("_theIdAllocator");
		field.setAccessible(true);
		// The old connection is closed before the field is cleared, so it is not left open.
		if (field.get(null) != null) ((DbConnection) field.get(null)).close();
		field.set(null, null);
	}

	/** Saves a catalog, then publishes new source media, thumbnails and clips into it. */
	private SCatalog publishCatalog(String... clipNames)
	{
		// Group 0 is the default; userSeesAndEditsOnlyWhatTheirGroupAllows passes a real group.
		return publishCatalog(0, clipNames);
	}

	private SCatalog publishCatalog(int groupID, String... clipNames)
	{
		SCatalog catalog = new SCatalog(-1);
		catalog.name = "Holiday";
		catalog.groupID = groupID;
		// saveCatalog gives the catalog its ID, which the clips and every later read use.
		CatalogData.saveCatalog(context, catalog);

		SChangeSet changes = new SChangeSet();
		// The change set carries the catalog as stored, not the local object.
		changes.catalog = CatalogData.getCatalog(context, catalog.ID, false);
		changes.changedMedias = new SSourceMedia[clipNames.length];
		changes.newThumbnails = new SThumbnail[clipNames.length];
		changes.changedClips = new SClip[clipNames.length];
		for (int i = 0; i < clipNames.length; i++)
		{
			// Each clip takes three distinct negative IDs, linked through them: for i = 1 the
			// media is -103, the thumbnail -104 and the clip -105.
			SSourceMedia media = changes.changedMedias[i] = new SSourceMedia(-100 - 3 * i);
			media.file = "/media/" + clipNames[i] + ".mov";
			SThumbnail thumbnail = changes.newThumbnails[i] = new SThumbnail(-101 - 3 * i);
			thumbnail.mediaID = media.ID;
			thumbnail.jpegData = clipNames[i].getBytes();
			SClip clip = changes.changedClips[i] = new SClip(-102 - 3 * i);
			clip.catalogID = catalog.ID;
			clip.name = clipNames[i];
			clip.type = "Movie";
			clip.sourceMediaID = media.ID;
			clip.posterID = thumbnail.ID;
			// The marker refers to its clip by the clip's temporary ID.
			clip.markers = new SMarker[] { new SMarker(clip.ID, "Start", null, 0, null, null) };
		}
		SFailedChanges failed = CatalogData.publishChanges(context, changes, 0);
		// A null updatedClips means no clip was handed back; failed.message becomes the assertion
		// text.
		assertNull(failed.message, failed.updatedClips);
		return catalog;
	}

	private SFailedChanges publish(SCatalog catalog, SClip[] changedClips, int[] deletedClips)
	{
		SChangeSet changes = new SChangeSet();
		// A null catalog leaves the catalog out of the change set, for publishes that only edit or
		// delete clips.
		changes.catalog = catalog == null ? null : CatalogData.getCatalog(context, catalog.ID, false);
		changes.changedClips = changedClips;
		changes.deletedClips = deletedClips;
		return CatalogData.publishChanges(context, changes, 0);
	}

	private SResultSet catalogClips(int catalogID)
	{
		// Catalog 0 lists the recycle bin's clips in
		// deletedClipsGoToRecycleBinAndLeaveItOnlyWhenAllowed.
		return ClipData.performQuery(context, new QueryDefinition(catalogID, null, 0), false, true, -1L);
	}

	private static Set<String> names(SResultSet results)
	{
		Set<String> names = new HashSet<String>();
		// A set ignores result order, which the tests don't rely on.
		for (SClip clip : results.clips) names.add(clip.name);
		return names;
	}

	/** A clip (2) or media (4) field definition in a test field group: FieldData keeps its misc groups' IDs from the first database the JVM used. */
	private int fieldDefinition(int classID, String identifier)
	{
		SFieldDefinition definition = new SFieldDefinition(-1);
		// Saving returns the new definition's ID, which SField.fieldDefID and query terms then
		// use.
		definition.fieldGroupID = FieldData.getOrCreateFieldGroup(context, "Test", "", classID, 1, "Test").ID;
		definition.memberOfClassID = classID;
		definition.identifier = definition.name = identifier;
		return FieldData.saveFieldDefinition(context, definition);
	}

	private static SField field(int fieldDefID, String value)
	{
		SField field = new SField();
		field.fieldDefID = fieldDefID;
		field.value = value;
		return field;
	}

	private static Set<String> set(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}

	@Test
	public void publishedCatalogReadsBackWithMediaAndThumbnails()
	{
		SCatalog catalog = publishCatalog("Beach", "Harbour");

		SResultSet results = ClipData.performQuery(context, new QueryDefinition(catalog.ID, catalog.name, 0), true, true, -1L);
		assertEquals(2, results.clips.length);
		// numClips is read back from the database, so it counts both published clips.
		assertEquals(2, CatalogData.getCatalog(context, catalog.ID, true).numClips);
		for (SClip clip : results.clips)
		{
			SSourceMedia media = MediaData.getSourceMedia(context, clip.sourceMediaID, false);
			assertEquals("/media/" + clip.name + ".mov", media.file);
			SThumbnail[] thumbnails = ClipData.getThumbnails(context, new int[] { clip.posterID });
			// Each thumbnail's bytes were its clip's name, so they read back as that name.
			assertEquals(clip.name, new String(thumbnails[0].jpegData));
			assertEquals("Start", clip.markers[0].name);
		}
	}

	@Test
	public void smartFolderFindsClipsByWholeWord()
	{
		// "Beaches" holds "Beach" only inside a longer word, so a whole-word match skips it while
		// "Beach hut" matches.
		publishCatalog("Beach", "Beach hut", "Beaches", "Harbour");
		QueryDefinition query = new QueryDefinition(true);
		query.terms = new QueryTerm[] { new QueryTerm(AttributeID.NAME, QueryTerm.OP_TEXT_WORD, "Beach", false, false, false) };
		SSmartFolder smartFolder = new SSmartFolder(-1);
		smartFolder.name = "Beach";
		// The query goes through XML and back, as a stored smart folder does.
		smartFolder.query = QueryManager.toXML(query);
		int folderID = QueryData.saveSmartFolder(context, smartFolder);

		// as the REST API's clip listing runs a smart folder
		query = QueryManager.parse(QueryData.getSmartFolder(context, folderID, false).query);
		assertEquals(set("Beach", "Beach hut"), names(ClipData.performQuery(context, query, false, true, -1L)));
	}

	@Test
	public void fuzzySearchOfAUserFieldSeeksEveryWordInThatField()
	{
		SCatalog catalog = publishCatalog("Beach", "Harbour");
		SClip[] clips = catalogClips(catalog.ID).clips;
		int colour = fieldDefinition(2, "colour"), vehicle = fieldDefinition(2, "vehicle");
		// Clip 0 has both words in the colour field, while clip 1 splits them over colour and
		// vehicle, so only clip 0 matches a fuzzy search of colour alone.
		clips[0].fields = new SField[] { field(colour, "red car") };
		clips[1].fields = new SField[] { field(colour, "red"), field(vehicle, "car") };
		assertNull(publish(null, clips, null).updatedClips);

		QueryDefinition query = new QueryDefinition(true);
		query.terms = new QueryTerm[] { new QueryTerm(AttributeID.CLIP_FIELD, colour, QueryTerm.OP_TEXT_FUZZY, "red car", false, false, false) };
		assertEquals(set(clips[0].name), names(ClipData.performQuery(context, query, false, true, -1L)));
	}

	@Test
	public void staleOrVanishedClipEditsAreHandedBack()
	{
		SCatalog catalog = publishCatalog("Beach", "Harbour");
		SClip[] clips = catalogClips(catalog.ID).clips;
		clips[0].notes = "first edit";
		// The first edit is based on the stored version, so nothing is handed back.
		assertNull(publish(null, new SClip[] { clips[0] }, null).updatedClips);

		// the same clip again, edited from the version read before the first edit
		clips[0].notes = "second edit";
		// clips[0] still holds the version read before the first edit, so this publish is refused
		// and the stored clip comes back in updatedClips.
		SFailedChanges failed = publish(null, new SClip[] { clips[0] }, null);
		assertEquals("first edit", failed.updatedClips[0].notes);
		assertEquals("first edit", ClipData.getClip(context, clips[0].ID, false).notes);

		// Clip 1 is deleted through deletedClips while clips[1] keeps its old contents.
		publish(catalog, null, new int[] { clips[1].ID });
		// An edit to a deleted clip comes back as its ID in deletedClips instead of an updated
		// clip.
		failed = publish(null, new SClip[] { clips[1] }, null);
		assertArrayEquals(new int[] { clips[1].ID }, failed.deletedClips);
	}

	@Test
	public void staleMediaEditLeavesTheStoredFields()
	{
		// A media field (class 4) named camera, which the "camera = ..." user data is expected to
		// fill.
		int camera = fieldDefinition(4, "camera");
		SCatalog catalog = publishCatalog("Beach");
		SChangeSet changes = new SChangeSet();
		SSourceMedia media = MediaData.getSourceMedia(context, catalogClips(catalog.ID).clips[0].sourceMediaID, false);
		changes.changedMedias = new SSourceMedia[] { media };
		media.userData = "camera = first";
		CatalogData.publishChanges(context, changes, 0);

		// the same media again, edited from the version read before the first edit
		media.userData = "camera = second";
		// The stale second edit is handed back in updatedMedias, and the asserts below show the
		// stored field still holds "first".
		assertEquals(1, CatalogData.publishChanges(context, changes, 0).updatedMedias.length);
		SField[] fields = MediaData.getSourceMediaWithMetadata(context, media.ID, false).fields;
		assertEquals(camera, fields[0].fieldDefID);
		assertEquals("first", fields[0].value);
	}

	@Test
	public void deletingCatalogRemovesItsClipsAndMediaNotUsedElsewhere()
	{
		SCatalog holiday = publishCatalog("Beach", "Harbour");
		SClip[] clips = catalogClips(holiday.ID).clips;
		SCatalog other = publishCatalog("Other");
		SClip copy = new SClip(-1);
		copy.catalogID = other.ID;
		copy.name = "Beach copy";
		copy.type = "Movie";
		copy.sourceMediaID = clips[0].sourceMediaID;
		copy.posterID = clips[0].posterID;
		// The copy in another catalog shares the Beach clip's media and poster, so those are still
		// in use when holiday goes.
		publish(other, new SClip[] { copy }, null);

		CatalogData.deleteCatalog(context, holiday.ID);
		assertNull(CatalogData.getCatalog(context, holiday.ID, false));
		assertNull(ClipData.getClip(context, clips[0].ID, false));
		assertNotNull(MediaData.getSourceMedia(context, clips[0].sourceMediaID, false));
		assertEquals(1, ClipData.getThumbnails(context, new int[] { clips[0].posterID }).length);
		// Harbour's media and thumbnail were used only by the deleted catalog, so both are gone.
		assertNull(MediaData.getSourceMedia(context, clips[1].sourceMediaID, false));
		assertEquals(0, ClipData.getThumbnails(context, new int[] { clips[1].posterID }).length);
	}

	@Test
	public void deletedClipsGoToRecycleBinAndLeaveItOnlyWhenAllowed()
	{
		context.dispose();
		// The property is set only while the new context is built and cleared in finally, so no
		// other test's context sees it.
		System.setProperty("catdv.useRecycleBin", "true");
		try
		{
			context = logOn(0);
		}
		finally
		{
			System.clearProperty("catdv.useRecycleBin");
		}
		SCatalog catalog = publishCatalog("Beach", "Harbour");
		SClip[] clips = catalogClips(catalog.ID).clips;
		// With the recycle bin, a deleted clip leaves its catalog and shows up in the listing of
		// catalog 0.
		publish(catalog, null, new int[] { clips[0].ID });
		assertEquals(set(clips[1].name), names(catalogClips(catalog.ID)));
		assertEquals(set(clips[0].name), names(catalogClips(0)));

		// The first call removes the clip from the recycle bin and counts 1; the second finds
		// nothing and counts 0, and the bin is then empty.
		assertEquals(1, ClipData.deleteClips(context, 0, new int[] { clips[0].ID }, false));
		assertEquals(0, ClipData.deleteClips(context, 0, new int[] { clips[0].ID }, true));
		assertEquals(0, catalogClips(0).clips.length);
	}

	@Test
	public void userSeesAndEditsOnlyWhatTheirGroupAllows() throws Exception
	{
		SGroup news = new SGroup(-1);
		news.name = "News";
		PermissionsData.saveGroup(context, news);
		SUser ed = new SUser(-1);
		ed.name = "ed";
		PermissionsData.saveUser(context, ed);
		// view (1), edit own catalogs (4) and add clips (64) in News only
		PermissionsData.setPermission(context, ed.ID, news.ID, 1 | 4 | 64);
		// The admin (user 0) creates this News catalog, so to ed it is someone else's catalog even
		// with edit-own rights.
		SCatalog inNews = publishCatalog(news.ID, "Anchor");
		// Group 0, for which ed has no permission, so ed sees neither this catalog nor its clip.
		publishCatalog("Beach");

		// Kept so the finally block can put the admin context back for closeDatabase.
		DataContext admin = context;
		context = logOn(ed.ID);
		try
		{
			assertEquals(1, CatalogData.getCatalogs(context, true, false, false).size());
			assertEquals(set("Anchor"), names(ClipData.performQuery(context, new QueryDefinition(true), false, true, -1L)));
			try
			{
				// Publishing a change set that carries the catalog counts as editing that catalog.
				publish(inNews, null, null);
				fail("edited a catalog of someone else's");
			}
			catch (RuntimeException e)
			{
				assertEquals("You don't have permission to edit that catalog", e.getMessage());
			}
		}
		finally
		{
			context.dispose();
			context = (ServerDataContext) admin;
		}
	}

	@Test
	public void idsComeInBlocksOf25FromMaxId() throws Exception
	{
		SQLRepository repository = context.getRepository();
		// One getNextID reserves a block of 25: it returns first and moves the stored maximum to
		// first + 24.
		int first = repository.getNextID();
		assertEquals(first + 24, (int) repository.getCurrentMaxID());
		// A separate connection to the same URL changes the table behind the repository's back.
		try (Connection conn = DriverManager.getConnection(url))
		{
			// another server reserves IDs up to 100
			conn.createStatement().executeUpdate("UPDATE maxId SET maxId=100");
		}
		// The 24 IDs left in the block are still handed out despite the new maximum.
		for (int i = 1; i < 25; i++) assertEquals(first + i, repository.getNextID());
		// The next block starts after the stored maximum: 101 through 125, again 25 IDs.
		assertEquals(101, repository.getNextID());
		assertEquals(125, (int) repository.getCurrentMaxID());
	}
}
