/*
 * Runs DbConnection against an in-memory H2 database in MySQL mode. One test maps an SClipList to
 * a table row and back, covering updates guarded by sequence number and reading objects by column
 * offset from a joined result set. The other checks that a failing outer transaction also rolls
 * back a nested one that succeeded. TestConnection turns each failure into a RuntimeException
 * named after the operation.
 */
package telvabex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import telvabex.catdv.shared.SClipList;
import telvabex.util.ByRef;

public class DbConnectionTest {

	private static class TestConnection extends DbConnection {
		TestConnection() {
			// NON_KEYWORDS=VALUE lets H2 accept VALUE as a plain identifier.
			super("jdbc:h2:mem:dbconnectiontest;MODE=MySQL;NON_KEYWORDS=VALUE");
		}

		@Override
		protected RuntimeException reportError(Exception ex, String op) {
			return new RuntimeException(op + " failed", ex);
		}
	}

	private TestConnection db;

	@Before
	public void open() {
		db = new TestConnection();
	}

	@After
	public void close() throws Exception {
		db.close();
	}

	@Test
	public void mappedObjectIsWrittenAndReadBack() throws Exception {
		// The columns are the ones DbConnection reads and writes for an SClipList.
		db.execUpdate("CREATE TABLE clipList (id INT, seq INT, name VARCHAR(50), catalogID INT, groupID INT, userID INT)");
		SClipList clipList = new SClipList();
		clipList.ID = 5;
		clipList.name = "Picks";
		clipList.userID = 3;
		// insertObject returns the number of rows written.
		assertEquals(1, db.insertObject(clipList));
		clipList.name = "Selects";
		// Succeeds because the stored sequence number still equals the one on the object.
		assertEquals(1, db.updateObjectWithMatchingSeqNum(clipList));
		// the stored sequence number has moved on, so the same copy no longer matches
		assertEquals(0, db.updateObjectWithMatchingSeqNum(clipList));

		SClipList read = db.loadObject(new SClipList(), 5);
		assertEquals("Selects", read.name);
		assertEquals(1, read.seqNo);
		// catalogID was never set and reads back as null, while userID keeps 3.
		assertNull(read.catalogID);
		assertEquals(3, read.userID);
		// A missing ID gives null instead of an exception.
		assertNull(db.loadObject(new SClipList(), 6));

		// the missing side of an outer join reads as null and its columns are still skipped
		ResultSet rs = db.getConnection().createStatement()
				.executeQuery("SELECT L.*, C.* FROM clipList L LEFT JOIN clipList C ON C.id = L.catalogID");
		rs.next();
		// The offset starts at column 0; each read moves it past one object's columns.
		ByRef<Integer> offset = new ByRef<Integer>(0);
		// The first object comes from the L columns.
		assertEquals(5, db.readFromResultSet(rs, new SClipList(), offset).ID);
		// catalogID is null, so the join finds no C row and that object reads as null.
		assertNull(db.readFromResultSetOrNull(rs, new SClipList(), offset));
		// Both reads advanced the offset: 2 objects × 6 columns = 12.
		assertEquals(12, offset.value.intValue());
	}

	@Test
	public void failedTransactionLeavesNothingBehind() throws Exception {
		db.execUpdate("CREATE TABLE item (id INT)");
		try {
			// The outer transaction inserts a row, runs an inner update transaction and then
			// throws.
			db.new Transaction<Void>("outer") {
				@Override
				protected Void transaction() throws Exception {
					db.execUpdate("INSERT INTO item VALUES (1)");
					// a nested transaction that succeeds must not commit on its own
					db.new UpdateTransaction("inner") {
						@Override
						protected int updateTransaction() throws Exception {
							return db.execUpdate("INSERT INTO item VALUES (2)");
						}
					}.execute();
					// Throwing after the inner transaction finishes is what tests that its insert
					// is rolled back as well.
					throw new Exception("boom");
				}
			}.execute();
			fail("the transaction should fail");
		} catch (RuntimeException e) {
			// The exception carries the outer transaction's operation name.
			assertEquals("outer failed", e.getMessage());
		}
		// Neither insert survives, not even the inner one.
		assertEquals(0, db.execCountQuery("SELECT COUNT(*) FROM item"));
		// The failure is also recorded as the connection's last error.
		assertNotNull(db.getLastError());
	}
}
