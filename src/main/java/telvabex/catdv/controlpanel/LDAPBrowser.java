/*
 * A non-modal dialog that browses an LDAP directory through a DirContext supplied by the caller.
 * The left tree loads its entries lazily: each branch is filled by a background InlineWorker the
 * first time it expands. The right table shows the attributes of the selected node. Each rebuild
 * replaces treeModel. It gets either a root named after the LDAP URL whose children come from
 * LDAPManager.listRoot, or, after a query, a root named after the query whose children are flat
 * leaf results. Workers add their results in taskComplete, which fires insert events to the JTree.
 * On failure they write the exception message into the parent node's label.
 */
package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.logic.LDAPManager.LDAPNode;
import telvabex.util.InlineWorker;

public class LDAPBrowser extends JDialog {

	private JPanel contentPane;
	private JSplitPane viewPanels;
	private JPanel addressBarPanel;
	private JTree treeDirectories;
	private JScrollPane tableScrollPane;
	private JTable tableAttributes;
	private JScrollPane treeScrollPane;
	private JLabel lblAddress;
	private JTextField txtAddress;
	private String ldapUrl;
	private DirContext ldapContext;
	/**
	 * Replaced on every rebuild by loadDirectoryTree or btnQuery_onClick, and read by worker
	 * callbacks when they finish.
	 */
	private LDAPTreeModel treeModel;
	private LDAPAttributesTableModel attributeTableModel;
	private JLabel lblQuery;
	private JTextField txtQuery;
	private JButton btnQuery;
	private JButton btnClear;

	public LDAPBrowser(JDialog parent, String ldapUrl, DirContext ldapContext) {
		// The false argument makes the browser non-modal, so the parent dialog stays usable while
		// it is open.
		super(parent, "LDAP Browser", false);
		setLocationByPlatform(true);
		
		this.ldapUrl = ldapUrl;
		this.ldapContext = ldapContext;

		setMinimumSize(new Dimension(512, 480));
		
		// Components must exist before loadDirectoryTree runs, because it uses both
		// treeDirectories and attributeTableModel.
		initComponents();
		pack();
		
		loadDirectoryTree();

	}

	private void initComponents() {
					
		viewPanels = new JSplitPane();
		getContentPane().add(viewPanels, BorderLayout.CENTER);

		treeDirectories = new JTree();
		treeDirectories.setBorder(new EmptyBorder(4, 4, 4, 4));
		treeDirectories.setMinimumSize(new Dimension(200, 200));
		// This listener makes loading lazy. A node starts with isLeaf false, so it shows as
		// expandable, and its children are only fetched when the user first opens it.
		treeDirectories.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
				TreePath treePath = e.getPath();
				LDAPTreeModel.LDAPTreeNode treeNode = (LDAPTreeModel.LDAPTreeNode)treePath.getLastPathComponent();
				// loadTreeBranch sets isLoaded before its worker starts, so expanding the node
				// again while the fetch is running does not start a second fetch.
				if ( !treeNode.isLoaded ) {
					loadTreeBranch(treeNode);
				}
			}
			@Override
			public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
			}
		});
		treeDirectories.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				TreePath treePath = e.getPath();
				LDAPTreeModel.LDAPTreeNode treeNode = (LDAPTreeModel.LDAPTreeNode)treePath.getLastPathComponent();
				// The table model also sets the address field to this node's DN.
				attributeTableModel.update(treeNode);
			}
		});
		
		treeScrollPane = new JScrollPane(treeDirectories);
		treeScrollPane.setMinimumSize(new Dimension(170, 200));
		
		viewPanels.setLeftComponent(treeScrollPane);
		
		attributeTableModel = new LDAPAttributesTableModel();
		tableAttributes = new JTable(attributeTableModel);
		
		tableScrollPane = new JScrollPane(tableAttributes);
		
		viewPanels.setRightComponent(tableScrollPane);
		
		addressBarPanel = new JPanel();
		getContentPane().add(addressBarPanel, BorderLayout.NORTH);
		
		// The fixed preferred height of 66 fits the two rows: the address and the query.
		addressBarPanel.setPreferredSize(new Dimension(100, 66));
		addressBarPanel.setMinimumSize(new Dimension(0, 0));
		GridBagLayout gbl_addressBarPanel = new GridBagLayout();
		gbl_addressBarPanel.columnWidths = new int[]{43, 0, 0, 0, 0};
		gbl_addressBarPanel.rowHeights = new int[]{10, 0, 0};
		gbl_addressBarPanel.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_addressBarPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		addressBarPanel.setLayout(gbl_addressBarPanel);
		
		lblAddress = new JLabel("Address:");
		GridBagConstraints gbc_lblAddress = new GridBagConstraints();
		gbc_lblAddress.insets = new Insets(8, 8, 8, 8);
		gbc_lblAddress.anchor = GridBagConstraints.EAST;
		gbc_lblAddress.gridx = 0;
		gbc_lblAddress.gridy = 0;
		addressBarPanel.add(lblAddress, gbc_lblAddress);
		
		txtAddress = new JTextField();
		// The address field is read-only. It shows the DN of the selected node, set by
		// LDAPAttributesTableModel.update.
		txtAddress.setEditable(false);
		GridBagConstraints gbc_txtAddress = new GridBagConstraints();
		gbc_txtAddress.gridwidth = 3;
		gbc_txtAddress.insets = new Insets(8, 0, 8, 0);
		gbc_txtAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtAddress.gridx = 1;
		gbc_txtAddress.gridy = 0;
		addressBarPanel.add(txtAddress, gbc_txtAddress);
		txtAddress.setColumns(10);
		
		lblQuery = new JLabel("Query:");
		GridBagConstraints gbc_lblQuery = new GridBagConstraints();
		gbc_lblQuery.anchor = GridBagConstraints.EAST;
		gbc_lblQuery.insets = new Insets(0, 0, 0, 8);
		gbc_lblQuery.gridx = 0;
		gbc_lblQuery.gridy = 1;
		addressBarPanel.add(lblQuery, gbc_lblQuery);
		
		txtQuery = new JTextField();
		GridBagConstraints gbc_txtQuery = new GridBagConstraints();
		gbc_txtQuery.insets = new Insets(0, 0, 0, 8);
		gbc_txtQuery.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtQuery.gridx = 1;
		gbc_txtQuery.gridy = 1;
		addressBarPanel.add(txtQuery, gbc_txtQuery);
		txtQuery.setColumns(10);
		
		btnQuery = new JButton("Query");
		btnQuery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnQuery_onClick(e);
			}
		});
		GridBagConstraints gbc_btnQuery = new GridBagConstraints();
		gbc_btnQuery.insets = new Insets(0, 0, 0, 8);
		gbc_btnQuery.gridx = 2;
		gbc_btnQuery.gridy = 1;
		addressBarPanel.add(btnQuery, gbc_btnQuery);
		
		btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtQuery.setText("");
				// Clearing the query rebuilds the full directory tree from scratch, so any
				// expanded branches are discarded.
				loadDirectoryTree();
			}
		});
		GridBagConstraints gbc_btnClear = new GridBagConstraints();
		gbc_btnClear.insets = new Insets(0, 0, 0, 8);
		gbc_btnClear.gridx = 3;
		gbc_btnClear.gridy = 1;
		addressBarPanel.add(btnClear, gbc_btnClear);
	}

	private void loadDirectoryTree() {
		// The root node has a null DN and null attributes, and its label is the URL. The null DN
		// is what makes loadTreeBranch call listRoot instead of listDirectory.
		treeModel = new LDAPTreeModel(ldapUrl);

		treeDirectories.setModel(treeModel);
		// The root's children are fetched right away rather than on expansion.
		loadTreeBranch(treeModel.rootNode);
		
		// The root has no attributes, so this empties the table and sets the address to the root's
		// null DN.
		attributeTableModel.update((LDAPTreeModel.LDAPTreeNode)treeModel.getRoot());
	}

	private void loadTreeBranch(final LDAPTreeModel.LDAPTreeNode parentTreeNode) {
		InlineWorker<List<LDAPNode>> populateBranchWorker = new InlineWorker<List<LDAPNode>>() {
			@Override
			protected List<LDAPNode> doInBackground() throws Exception {
				if ( parentTreeNode.DN == null ) {
					return LDAPManager.listRoot(ldapContext);
				} else {
					return LDAPManager.listDirectory(ldapContext, parentTreeNode.DN);
				}
			}
			@Override
			protected void taskComplete(boolean success, List<LDAPNode> nodes, Exception error) {
				setCursor(Cursor.getDefaultCursor());
				if ( success ) {
					for ( LDAPNode node : nodes ) {
						LDAPTreeModel.LDAPTreeNode dirEntryTreeNode = treeModel.createTreeNode(node);
						parentTreeNode.addChild(dirEntryTreeNode);
					}
				} else {
					error.printStackTrace();
					// On failure the node's label is replaced by the error text, and onNameChanged
					// makes the tree repaint it. isLoaded stays true, so expanding it again does
					// not retry.
					parentTreeNode.name = error.getMessage();
					parentTreeNode.onNameChanged();
				}
			}
		};
		
		parentTreeNode.isLoaded = true;
		populateBranchWorker.execute();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	private void btnQuery_onClick(ActionEvent e) {
		final String query = txtQuery.getText();
		
		// A blank or whitespace-only query falls back to the normal directory view.
		if ( query.trim().length() == 0 ) {
			loadDirectoryTree();
			return;
		}
		
		treeModel = new LDAPTreeModel(query);
		treeDirectories.setModel(treeModel);
		
		final LDAPTreeModel.LDAPTreeNode parentTreeNode = (LDAPTreeModel.LDAPTreeNode)treeModel.getRoot();
		// Marking the root as loaded stops an expansion from calling loadTreeBranch. That call
		// would see the null DN and list the directory roots under the query's results.
		parentTreeNode.isLoaded = true;
		
		attributeTableModel.update(parentTreeNode);
		
		InlineWorker<List<LDAPNode>> runQueryWorker = new InlineWorker<List<LDAPNode>>() {
			@Override
			protected List<LDAPNode> doInBackground() throws Exception {
				// The query runs under the first root DN only. If the directory has no roots, the
				// result is empty.
				List<LDAPNode> roots = LDAPManager.listRoot(ldapContext);
				if ( roots.size() > 0 ) {
					String rootDN = roots.get(0).DN;
					return LDAPManager.performQuery(ldapContext, query, rootDN);
				} else {
					return new ArrayList<LDAPNode>();
				}
			}
			@Override
			protected void taskComplete(boolean success, List<LDAPNode> nodes, Exception error) {
				setCursor(Cursor.getDefaultCursor());
				if ( success ) {
					for ( LDAPNode node : nodes ) {
						LDAPTreeModel.LDAPTreeNode dirEntryTreeNode = treeModel.createTreeNode(node);
						// Query results are shown as a flat list: each is marked a leaf and
						// already loaded, so it can never be expanded.
						dirEntryTreeNode.isLeaf = true;
						dirEntryTreeNode.isLoaded = true;
						parentTreeNode.addChild(dirEntryTreeNode);
					}
				} else {
					error.printStackTrace();
					parentTreeNode.name = error.getMessage();
					parentTreeNode.onNameChanged();
				}
			}
		};
		
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		runQueryWorker.execute();

	}
	
	private class LDAPTreeModel implements TreeModel {
		
		/**
		 * A non-static inner class, so each node fires its change events through the LDAPTreeModel
		 * that created it.
		 */
		public class LDAPTreeNode {
			
			public String name;
			public boolean isLeaf;
			public boolean isLoaded;
			public Attributes attributes;
			public String DN;
			public LDAPTreeNode parent;
			
			private List<LDAPTreeNode> children = new ArrayList<LDAPTreeNode>();

			private LDAPTreeNode(String name, String DN, Attributes attributes) {
				this.name = name;
				this.attributes = attributes;
				this.DN = DN;
				isLeaf = false;
				isLoaded = false;
			}
			
			public void addChild(LDAPTreeNode child) {	
				children.add(child);
				child.parent = this;
				// The child was appended, so its index is the last position in the list.
				onChildAdded(child, children.size()-1);
			}

			/**
			 * The index is looked up in the parent's child list, so this applies only to nodes
			 * that have a parent.
			 */
			public void setIsLeaf() {
				isLeaf = true;
				onChildUpdated(this, parent.children.indexOf(this));
			}

			private void onNameChanged() {
				if ( parent != null ) {
					onChildUpdated(this, parent.children.indexOf(this));
				} else {
					// The root has no parent to report through. Per the TreeModelListener
					// contract, an event whose path is just the root and that carries no child
					// indices means the root itself changed.
					TreeModelEvent e = new TreeModelEvent(LDAPTreeModel.this, new Object[] { this });
					for ( TreeModelListener tml : treeModelListeners ) {
						tml.treeNodesChanged(e);
					}
				}
			}

			/**
			 * Returns the node's ancestors ordered from the root down, excluding the node itself.
			 * This is the parent path a TreeModelEvent expects. For node C under B under root A,
			 * the result is [A, B].
			 */
			public LDAPTreeNode[] getPath() {
				List<LDAPTreeNode> path = new ArrayList<LDAPTreeNode>();
				LDAPTreeNode parent = this.parent;
				while ( parent != null ) {
					path.add(0, parent);
					parent = parent.parent;
				}
				return path.toArray(new LDAPTreeNode[path.size()]);
			}

			public String toString() {
				return name;
			}
			
		}
		
		private List<TreeModelListener> treeModelListeners = new ArrayList<TreeModelListener>();

		private LDAPTreeNode rootNode;

		public LDAPTreeModel(String name) {
			super();
			
			this.rootNode = new LDAPTreeNode(name, null, null);
		}

		public LDAPTreeNode createTreeNode(LDAPNode node) {
			return new LDAPTreeNode(node.name, node.DN, node.attributes);
		}

		@Override
		public Object getRoot() {
			return rootNode;
		}

		@Override
		public Object getChild(Object parent, int index) {
			return ((LDAPTreeNode)parent).children.get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((LDAPTreeNode)parent).children != null ? ((LDAPTreeNode)parent).children.size() : 0;
		}

		@Override
		public boolean isLeaf(Object node) {
			return ((LDAPTreeNode)node).isLeaf;
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			// The tree is not editable, so changed values are only logged and never applied.
			System.out.println("*** valueForPathChanged : " + path + " --> " + newValue);
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((LDAPTreeNode)parent).children.indexOf(child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			treeModelListeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			treeModelListeners.remove(l);
		}
		
		public void onChildAdded(LDAPTreeNode child, int childIndex) {
			// child.getPath() is the path to the parent, which is where JTree inserts the child at
			// childIndex.
			TreeModelEvent e = new TreeModelEvent(this, child.getPath(), new int[]{childIndex}, new LDAPTreeNode[] {child});
			for ( TreeModelListener tml : treeModelListeners ) {
				tml.treeNodesInserted(e);
			}			
		}
		
		private void onChildUpdated(LDAPTreeNode child, int childIndex) {
			TreeModelEvent e = new TreeModelEvent(this, child.getPath(), new int[]{childIndex}, new LDAPTreeNode[] {child});
			for ( TreeModelListener tml : treeModelListeners ) {
				tml.treeNodesChanged(e);
			}			
		}
		
	}

	private class LDAPAttributesTableModel  extends AbstractTableModel {

		private class TableRow {
			public String name;
			public String value;
			
			public TableRow(String name, String value) {
				this.name = name;
				this.value = value;
			}
		}
		
		private List<TableRow> rows = new ArrayList<TableRow>();
		
		public LDAPAttributesTableModel() {
		}

		/**
		 * Produces one row per attribute value, so a multi-valued attribute gives several rows
		 * with the same name. For example, an objectClass attribute with 3 values yields 3
		 * "objectClass" rows.
		 */
		public void update(LDAPTreeModel.LDAPTreeNode treeNode) {
			txtAddress.setText(treeNode.DN);
			
			// A fresh list is built each time. If a NamingException stops the enumeration partway,
			// the rows read so far are kept and still shown.
			rows = new ArrayList<TableRow>();
			if ( treeNode.attributes != null ) {
				NamingEnumeration<? extends Attribute> allAttributes = treeNode.attributes.getAll();
				try {
					while ( allAttributes.hasMore() ) {
						Attribute attribute = allAttributes.next();
						for ( int i = 0; i < attribute.size(); i++ ) {
							Object value = attribute.get(i);
							rows.add(new TableRow(attribute.getID(), value.toString()));
						}
					}
				} catch (NamingException e) {
					e.printStackTrace();
				}
			} 			
			
			// A single data-changed event makes the JTable re-read the row count and every cell.
			fireTableDataChanged();
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			switch ( column ) {
			case 0: return "Name";
			case 1: return "Value";
			default: return "Error";
			}
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			TableRow tableRow = rows.get(row);
			switch ( column ) {
			case 0: return tableRow.name;
			case 1: return tableRow.value;
			default: return "Error";
			}
		}

	}
	
}
