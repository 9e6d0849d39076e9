/*
 * Opens a JDBC connection and builds a window with an SQL text area above a result table. Each
 * Execute click runs one statement through execute, which replaces the table model and the status
 * text. The Execute listener passes the selected text, or the whole text when nothing is selected.
 * The connection is made once in open, shared by every run, and closed when the base frame reports
 * the window closed.
 */
package telvabex.jbrowse;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import telvabex.jbrowse.generic.ApplicationFrame;

/**
 * SQL window on one JDBC database: runs the statement typed in the upper pane and shows the rows
 * it returns, or the number of rows it changed.
 */
public class DatabaseFrame extends ApplicationFrame
{
	/**
	 * Passed to setMaxRows, so a query returning more rows shows only the first 10000, and the
	 * status then reads "10000 row(s)".
	 */
	private static final int MAX_ROWS = 10000;

	/**
	 * Opened by open and owned by this frame; each Execute creates its own Statement on it, and
	 * frameClosed closes it.
	 */
	private Connection conn;
	private JTextArea txtSql;
	private JTable tblResults;
	private JLabel lblStatus;

	/**
	 * Connects and shows the window. user and password may be null when the URL holds them.
	 */
	public static DatabaseFrame open(String url, String user, String password) throws SQLException
	{
		// A null user selects the one-argument overload, so the password is then not passed at
		// all, even if it is non-null.
		Connection conn = (user == null) ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
		DatabaseFrame frame = new DatabaseFrame(url, conn);
		frame.setVisible(true);
		return frame;
	}

	private DatabaseFrame(String url, Connection conn)
	{
		super("SQL: " + url);
		this.conn = conn;

		txtSql = new JTextArea(6, 60);
		txtSql.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		tblResults = new JTable();
		// AUTO_RESIZE_OFF keeps each column at its own width, so a wide result scrolls sideways in
		// the scroll pane instead of being squeezed to fit.
		tblResults.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(txtSql), new JScrollPane(tblResults));
		getContentPane().add(splitPane, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		lblStatus = new JLabel(" ");
		bottomPanel.add(lblStatus, BorderLayout.CENTER);
		JButton btnExecute = new JButton("Execute");
		btnExecute.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Running only the selection lets several statements sit in the pane while one of
				// them is executed; getSelectedText returns null when nothing is selected.
				execute(txtSql.getSelectedText() != null ? txtSql.getSelectedText() : txtSql.getText());
			}
		});
		bottomPanel.add(btnExecute, BorderLayout.EAST);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		setSize(800, 600);
		setLocationByPlatform(true);
	}

	/**
	 * Runs one statement. A query fills the table (at most MAX_ROWS rows); any other statement
	 * reports its update count. Errors are shown in the status line.
	 */
	private void execute(String sql)
	{
		// Only one trailing semicolon is removed, after trimming, so "select 1 ;" is sent as
		// "select 1 " with its space; a text of just ";" becomes empty and returns without
		// touching the table or status.
		sql = sql.trim();
		if (sql.endsWith(";"))
			sql = sql.substring(0, sql.length() - 1);
		if (sql.length() == 0)
			return;

		try
		{
			Statement stmt = conn.createStatement();
			try
			{
				stmt.setMaxRows(MAX_ROWS);
				// execute returns true when the first result is a ResultSet and false for an
				// update count, so this one branch covers both kinds of statement.
				if (stmt.execute(sql))
				{
					ResultSet rs = stmt.getResultSet();
					ResultSetMetaData meta = rs.getMetaData();
					Vector<String> columns = new Vector<String>();
					// JDBC columns are numbered from 1; labels are used so that aliases written in
					// the query head the table columns.
					for (int i = 1; i <= meta.getColumnCount(); i++)
						columns.add(meta.getColumnLabel(i));
					Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
					while (rs.next())
					{
						Vector<Object> row = new Vector<Object>();
						// columns.size() equals the metadata column count, so each row Vector has
						// exactly one entry per header.
						for (int i = 1; i <= columns.size(); i++)
							row.add(rs.getObject(i));
						rows.add(row);
					}
					rs.close();
					// A fresh model on each run discards the previous result; the anonymous
					// subclass makes every cell read-only.
					tblResults.setModel(new DefaultTableModel(rows, columns)
					{
						public boolean isCellEditable(int row, int column)
						{
							return false;
						}
					});
					lblStatus.setText(rows.size() + " row(s)");
				}
				else
				{
					// An empty model clears the table, so rows from an earlier query are not shown
					// beside an update count.
					tblResults.setModel(new DefaultTableModel());
					lblStatus.setText(stmt.getUpdateCount() + " row(s) affected");
				}
			}
			finally
			{
				// Closing in finally releases the statement even when execute or reading the rows
				// throws.
				stmt.close();
			}
		}
		catch (SQLException ex)
		{
			// On error the previous table stays in place; only the status line changes.
			lblStatus.setText("Error: " + ex.getMessage());
		}
	}

	/**
	 * Runs once the window has closed, through the base frame's listener; a failure to close is
	 * only printed, since the window is already gone.
	 */
	protected void frameClosed()
	{
		try
		{
			conn.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}
}
