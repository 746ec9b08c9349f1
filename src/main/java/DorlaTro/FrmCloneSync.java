/*
 * Builds an SWT window for browsing clone pairs by revision and showing how a change to one clone
 * maps onto its partner. Opening a directory fills the revision tree from its inconsistencies
 * subfolder, keeping only revisions also in a fix-revision list when that list can be read; later
 * refreshes also filter pairs by the View menu check items, matched against each pair's info.txt.
 * Selecting a pair calls setSource, which parses four sources (each clone's old and new file),
 * runs CloneMapper to map names and synchronize, writes the result beside the inputs, and stores
 * the ASTs and child maps in fields. The Clone, Diff and Sync buttons read those fields to color
 * the four panes or to open separate FrmDiff windows built with LineDiff and TreeMapper.
 */
package DorlaTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import norneFen.LineDiff;
import norneFen.MapSourceFile;
import norneFen.TreeMapper;

public class FrmCloneSync extends Composite {
	private Menu                    menuBar, menuFile, menuView, menuHelp, menuInconsistencies;

	private MenuItem                menuFileHeader, menuViewHeader, menuWrapText, menuShowInfo, menuSumarry, menuHelpHeader;

	/**
	 * Check items of the View menu. open() reads every one of them as a filter, and each item's
	 * listener calls open() again, so changing any check rebuilds the revision tree at once.
	 */
	private MenuItem                menuExitItem, menuReloadItem, menuOpenItem, menuGetHelpItem, miView1, miViewLate, miView2, miViewT, miViewF,
	miViewInteresting, miInconsistencies, miSI, miNI, miLI;

	private Tree                    treeRevisions, treeChanges;

	/**
	 * The four source panes. 1 and 2 are the two clones of a pair; M holds the file ending
	 * _old.java and N the file ending _new.java, as setSource loads them.
	 */
	private StyledText              txtSrc1M, txtSrc2M, txtSrc1N, txtSrc2N;

	/**
	 * Each label shows element 0 of what CloneSync.getFileContent returned for its file, above the
	 * matching pane. Element 1 is the code that gets parsed.
	 */
	private Label					label1M, label2M, label1N, label2N;

	/**
	 * System colors owned by the display; SWT says such colors must not be disposed by the widget
	 * that uses them.
	 */
	private Color                   COLOR_ADD, COLOR_TXTHI, COLOR_DEL, COLOR_MOD_IN, COLOR_MOD_EX, COLOR_SELECT, COLOR_BLACK;

	/**
	 * Directory chosen through Open. It stays the empty literal until then, and the open methods,
	 * the tree listeners and the Show Info and Summary handlers all build their paths from it.
	 */
	private String                  cloneDataPath = "";

	/**
	 * systemName is set by both open methods from the text before the first underscore of the
	 * directory's last path segment, and names the fix-revision file in the parent directory.
	 */
	private String                  systemName, fixRevisionFile;

	/**
	 * ASTs of the pair selected last. They are nulled at the start of setSource and copied from
	 * CloneMapper only after a successful synchronize, so a null here makes the button handlers
	 * return early.
	 */
	private ASTNode                 ast1M, ast2M, ast1N, ast2N, astSync12;

	/**
	 * Parent-to-children maps for the ASTs above; setClonedText and setDiffedText walk them
	 * downward from a root node.
	 */
	private HashMap<ASTNode, ArrayList<ASTNode>> tree1M, tree2M, tree1N, tree2N, treeSync12;

	/**
	 * Creates the menus and their listeners, attaches the bar to the parent's shell, then lays out
	 * a horizontal sash with the tree tabs on the left and three rows of panes and buttons on the
	 * right, and finally wires the buttons. The menu listeners refer to treeRevisions and the
	 * panes, which are created further down; this works because those listeners only run on user
	 * events after construction ends.
	 */
	public FrmCloneSync(Composite parent, int style) {
		super(parent, style);

		COLOR_ADD = getDisplay().getSystemColor(SWT.COLOR_BLUE);
		COLOR_TXTHI = getDisplay().getSystemColor(SWT.COLOR_BLUE);
		COLOR_DEL = getDisplay().getSystemColor(SWT.COLOR_DARK_RED);
		COLOR_MOD_IN = getDisplay().getSystemColor(SWT.COLOR_MAGENTA);
		COLOR_MOD_EX = getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
		COLOR_SELECT = getDisplay().getSystemColor(SWT.COLOR_GRAY);
		COLOR_BLACK = getDisplay().getSystemColor(SWT.COLOR_BLACK);

		// The bar is built on this composite's shell and attached to the parent's shell once all
		// menu listeners exist.
		menuBar = new Menu(getShell(), SWT.BAR);

		menuFileHeader = new MenuItem(menuBar, SWT.CASCADE);
		menuFileHeader.setText("&File");
		menuFile = new Menu(getShell(), SWT.DROP_DOWN);
		menuFileHeader.setMenu(menuFile);

		menuOpenItem = new MenuItem(menuFile, SWT.PUSH);
		menuOpenItem.setText("&Open");

		menuReloadItem = new MenuItem(menuFile, SWT.PUSH);
		menuReloadItem.setText("&Reload");

		menuExitItem = new MenuItem(menuFile, SWT.PUSH);
		menuExitItem.setText("E&xit");

		menuViewHeader = new MenuItem(menuBar, SWT.CASCADE);
		menuViewHeader.setText("&View");
		menuView = new Menu(getShell(), SWT.DROP_DOWN);
		menuViewHeader.setMenu(menuView);

		// Side filters: 1 keeps pairs whose info has change 1 and no late sync, Late-sync keeps
		// pairs with lateSync set, 2 keeps pairs with change 2. True and False below filter on the
		// info's jSync flag.
		miView1 = new MenuItem(menuView, SWT.CHECK);
		miView1.setText("1");

		miViewLate = new MenuItem(menuView, SWT.CHECK);
		miViewLate.setText("Late-sync");

		miView2 = new MenuItem(menuView, SWT.CHECK);
		miView2.setText("2");

		miViewT = new MenuItem(menuView, SWT.CHECK);
		miViewT.setText("True");

		miViewF = new MenuItem(menuView, SWT.CHECK);
		miViewF.setText("False");

		// Structure, Name and Literal are compared with the letters S, N and L in the pair's
		// inconsistent field; see the exact-match rule in open().
		miInconsistencies = new MenuItem(menuView, SWT.CASCADE);
		miInconsistencies.setText("Inconsistencies");
		menuInconsistencies = new Menu(getShell(), SWT.DROP_DOWN);
		miInconsistencies.setMenu(menuInconsistencies);

		miSI = new MenuItem(menuInconsistencies, SWT.CHECK);
		miSI.setText("Structure");

		miNI = new MenuItem(menuInconsistencies, SWT.CHECK);
		miNI.setText("Name");

		miLI = new MenuItem(menuInconsistencies, SWT.CHECK);
		miLI.setText("Literal");

		// When checked, open() lists only pairs whose info comment is non-empty.
		miViewInteresting = new MenuItem(menuView, SWT.CHECK);
		miViewInteresting.setText("Interesting");

		// Show Info and Summary are check items placed straight on the bar, so their checked state
		// flips on each click; their listeners ignore that state.
		menuShowInfo = new MenuItem(menuBar, SWT.CHECK);
		menuShowInfo.setText("Show &Info");

		menuSumarry = new MenuItem(menuBar, SWT.CHECK);
		menuSumarry.setText("Summary");

		menuWrapText = new MenuItem(menuBar, SWT.CHECK);
		menuWrapText.setText("&Wrap Text");

		menuHelpHeader = new MenuItem(menuBar, SWT.CASCADE);
		menuHelpHeader.setText("&Help");
		menuHelp = new Menu(getShell(), SWT.DROP_DOWN);
		menuHelpHeader.setMenu(menuHelp);

		menuGetHelpItem = new MenuItem(menuHelp, SWT.PUSH);
		menuGetHelpItem.setText("Help &Contents");

		// Starts with the widest filter in each group: all side and result items on, the
		// inconsistency items and Interesting off.
		resetMenus();

		menuOpenItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Starts the dialog in the last opened directory, or in the working directory
				// before the first open, since new File("") resolves there through
				// getAbsolutePath.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.PRIMARY_MODAL | SWT.OPEN);
				dialog.setText("Clone Data Path");
				if (cloneDataPath.isEmpty()) {
					File tmpFile = new File("");
					dialog.setFilterPath(tmpFile.getAbsolutePath());
				} else {
					dialog.setFilterPath(cloneDataPath);
				}

				String file = dialog.open();
				// Cancel returns null and leaves the loaded data and tree as they are.
				if (file == null) {
					return;
				}
				getShell().setText("JSync: " + file);
				// The path is stored before open(file) because the tree listeners and every later
				// refresh rebuild their paths from cloneDataPath.
				cloneDataPath = file;
				open(file);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// The default-selection path only retitles the shell; it neither stores the chosen
				// path nor reloads the tree.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.PRIMARY_MODAL | SWT.OPEN);
				dialog.setText("Clone Data Path");

				String file = dialog.open();
				if (file == null) {
					return;
				}
				getShell().setText("JSync: " + file);
			}
		});

		menuReloadItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reloads through open(String), which also resets the View filters and repaints
				// the panes black.
				open(cloneDataPath);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		menuExitItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				getShell().close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				getShell().close();
			}
		});

		menuWrapText.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleTextWrap();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				toggleTextWrap();
			}
		});

		menuShowInfo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelection returns an empty array when nothing is selected, so the length test
				// is what stops the handler in that case.
				if (treeRevisions.getSelection() == null || treeRevisions.getSelection().length <= 0)
					return;
				TreeItem item = treeRevisions.getSelection()[0];
				// Only pair items (with a parent revision) have an info.txt to open.
				String path = cloneDataPath + File.separator + "inconsistencies" + File.separator;
				if (item.getParentItem() != null) {
					path += item.getParentItem().getText() + File.separator;
					path += item.getText();
					try {
						// Starts the notepad command on
						// <data>/inconsistencies/<revision>/<pair>/info.txt and does not wait for
						// it; an IOException from starting the process is only printed.
						Runtime.getRuntime().exec("notepad \"" + path + File.separator + "info.txt\"");
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		menuSumarry.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Before any Open the path still holds the empty literal set in its declaration,
				// and a message box asks the user to open a system instead of reading a summary.
				if (cloneDataPath == "") {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
					mb.setText("JSync - Summary");
					mb.setMessage("Please open a system!");
					mb.open();
				} else {
					// Reads the summary for the whole opened directory with CloneSystemSyncInfo
					// and shows its print() text in a new top-level shell sized to fit.
					CloneSystemSyncInfo info = new CloneSystemSyncInfo();
					info.readSyncInfo(cloneDataPath);
					Shell shell = new Shell(getDisplay());
					shell.setText("JSync - Summary");
					shell.setLayout(new FillLayout());
					FrmSummary frmSum = new FrmSummary(shell, SWT.NONE);
					frmSum.text.setText(info.print());
					frmSum.pack();
					shell.pack();
					shell.open();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		});

		// Each filter item reruns open(), which rebuilds the tree from the current check states;
		// the View listeners that follow do the same.
		miView1.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miViewLate.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miView2.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miViewT.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miViewF.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miSI.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miNI.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miLI.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		miViewInteresting.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		parent.getShell().setMenuBar(menuBar);

		GridLayout gridLayout = new GridLayout();
		super.setLayout(gridLayout);

		// The trees get 10 of 100 parts of the width and the panes 90; the weights are applied at
		// the end of the constructor.
		SashForm frmPrimary = new SashForm(this, SWT.HORIZONTAL);
		frmPrimary.setLayoutData(new GridData(GridData.FILL_BOTH));

		SashForm frmPrimLeft = new SashForm(frmPrimary, SWT.NONE);
		frmPrimLeft.setLayoutData(new GridData(GridData.FILL_BOTH));

		TabFolder tabFolder = new TabFolder(frmPrimLeft, SWT.BORDER);

		TabItem tabRevisions = new TabItem(tabFolder, SWT.NONE);
		tabRevisions.setText("Revisions");
		// SINGLE selection means the selection listener and the double-click handler each see at
		// most one item.
		treeRevisions = new Tree(tabFolder, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		treeRevisions.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		tabRevisions.setControl(treeRevisions);

		TabItem tabChanges = new TabItem(tabFolder, SWT.NONE);
		tabChanges.setText("Changes");
		treeChanges = new Tree(tabFolder, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		treeChanges.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		tabChanges.setControl(treeChanges);

		treeRevisions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Revision items have no parent, so only a pair item loads sources; its folder is
				// <data>/inconsistencies/<revision>/<pair>.
				for (TreeItem item : treeRevisions.getSelection()) {
					if (item.getParentItem() != null) {
						String path = cloneDataPath + File.separator + "inconsistencies" + File.separator;
						path += item.getParentItem().getText() + File.separator + item.getText();
						// setSource parses, maps and writes on the UI thread, so the window does
						// not respond until it returns.
						setSource(path);
					}
				}
			}
		});

		treeRevisions.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {}

			@Override
			public void mouseDown(MouseEvent e) {}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double click on a revision opens its folder. On a pair, it opens the pair
				// folder. With nothing selected it does nothing.
				if (treeRevisions.getSelection().length == 0)
					return;
				// A revision item yields <data>/inconsistencies/<revision>, a pair item
				// <data>/inconsistencies/<revision>/<pair>.
				TreeItem item = treeRevisions.getSelection()[0];
				String path = cloneDataPath + File.separator + "inconsistencies" + File.separator;
				if (item.getParentItem() != null) {
					path += item.getParentItem().getText() + File.separator;
				}
				path += item.getText();
				try {
					// Starts the explorer command on that folder without waiting; a failure to
					// start it is only printed.
					Runtime.getRuntime().exec("explorer \"" + path + "\"");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		});

		// Three rows stacked vertically: old sources with the Clone buttons, the Diff buttons,
		// then new sources with Sync.
		SashForm frmPrimRight = new SashForm(frmPrimary, SWT.VERTICAL);
		frmPrimRight.setLayoutData(new GridData(GridData.FILL_BOTH));

		SashForm frmSubHorizontal1 = new SashForm(frmPrimRight, SWT.HORIZONTAL);
		frmSubHorizontal1.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Row one: first clone's old source, the Clone, Show and Clear buttons, second clone's old
		// source.
		Composite composite = new Composite(frmSubHorizontal1, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		label1M = new Label(composite, SWT.NONE);
		label1M.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		// Three newlines give the label four lines of height when the layout is first computed,
		// before setSource sets the real header text.
		label1M.setText("\n\n\n");
		
		txtSrc1M = new StyledText(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		txtSrc1M.setLayoutData(new GridData(GridData.FILL_BOTH));

		composite = new Composite(frmSubHorizontal1, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		Button btnClone = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnClone.setText("Clone");
		
		Button btnShowClone = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnShowClone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnShowClone.setText("Show");
		
		Button btnClearClone = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClearClone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnClearClone.setText("Clear");

		composite = new Composite(frmSubHorizontal1, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		label2M = new Label(composite, SWT.NONE);
		label2M.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		label2M.setText("\n\n\n");
		
		txtSrc2M = new StyledText(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		txtSrc2M.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 48, 4, 48 keeps a narrow middle column for the buttons between two equal panes; the
		// other rows use the same split so the columns line up.
		frmSubHorizontal1.setWeights(new int[] { 48, 4, 48 });

		// Row two holds only buttons: Diff, Show and Clear for clone 1 on the left and for clone 2
		// on the right.
		SashForm frmSubHorizontal2 = new SashForm(frmPrimRight, SWT.HORIZONTAL);
		frmSubHorizontal2.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite = new Composite(frmSubHorizontal2, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));

		Button btnDiff1 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnDiff1.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnDiff1.setText("Diff");
		
		Button btnShowDiff1 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnShowDiff1.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnShowDiff1.setText("Show");
		
		Button btnClearDiff1 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClearDiff1.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnClearDiff1.setText("Clear");

		// This empty composite fills the narrow middle column so the button groups sit under the
		// panes they act on.
		composite = new Composite(frmSubHorizontal2, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));

		composite = new Composite(frmSubHorizontal2, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));

		Button btnDiff2 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnDiff2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnDiff2.setText("Diff");
		
		Button btnShowDiff2 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnShowDiff2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnShowDiff2.setText("Show");
		
		Button btnClearDiff2 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClearDiff2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnClearDiff2.setText("Clear");

		frmSubHorizontal2.setWeights(new int[] { 48, 4, 48 });

		SashForm frmSubHorizontal3 = new SashForm(frmPrimRight, SWT.HORIZONTAL);
		frmSubHorizontal3.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Row three: first clone's new source, the Sync button, second clone's new source.
		composite = new Composite(frmSubHorizontal3, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		label1N = new Label(composite, SWT.NONE);
		label1N.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		label1N.setText("\n\n\n");
		
		txtSrc1N = new StyledText(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		txtSrc1N.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite = new Composite(frmSubHorizontal3, SWT.NONE);
		gridLayout = new GridLayout();
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		Button btnSync = new Button(composite, SWT.PUSH);
		btnSync.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnSync.setText("Sync");

		composite = new Composite(frmSubHorizontal3, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		label2N = new Label(composite, SWT.NONE);
		label2N.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		label2N.setText("\n\n\n");
		
		txtSrc2N = new StyledText(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		txtSrc2N.setLayoutData(new GridData(GridData.FILL_BOTH));

		frmSubHorizontal3.setWeights(new int[] { 48, 4, 48 });
		// The button row gets 4 parts of the height and each source row 48.
		frmPrimRight.setWeights(new int[] { 48, 4, 48 });
		frmPrimary.setWeights(new int[] { 10, 90 });

		btnClone.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// The listener already runs on the UI thread, and syncExec runs its runnable at
				// once when called from that thread.
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
					{
							// Both old ASTs are assigned together in setSource, so either being
							// null means no pair loaded successfully.
							if(ast1M == null || ast2M == null)
							{
								return;
							}
							
							// Colors each old pane from its own AST and child map using the
							// CloneMapper status on the nodes.
							setClonedText(txtSrc1M, tree1M, ast1M);
							setClonedText(txtSrc2M, tree2M, ast2M);
						}
					}
				);
			}
		});

		btnShowClone.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
					{
							if(ast1M == null || ast2M == null)
							{
								return;
							}
							
							// Each side is rebuilt as a MapSourceFile from its AST's toString()
							// text. The steps run in one order: block-comment lines, line diff,
							// unchanged lines per side (index 0 for the first source, 1 for the
							// second), then tree mapping; setDiffedText then reads
							// TreeMapper.propertyStatus from the nodes of getTree() and getAst().
							MapSourceFile source1M = new MapSourceFile(ast1M.toString());
							MapSourceFile source2M = new MapSourceFile(ast2M.toString());
							source1M.buildBlockCommentLines();
							source2M.buildBlockCommentLines();
							LineDiff lineDiff = new LineDiff(source1M, source2M);
							ArrayList<ArrayList<Integer>> diff = lineDiff.doDiffO();
							source1M.setUnchangedLines(diff.get(0));
							source2M.setUnchangedLines(diff.get(1));
							TreeMapper treeMapper = new TreeMapper(source1M, source2M);
							treeMapper.map();
							
							Shell shell = new Shell(getDisplay());
							shell.setText("Clone Mapping");
							shell.setLayout(new FillLayout());
							FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
							// The texts go in before styling because StyledText rejects a style
							// range that lies outside its current text.
							frmDiff.txtSrc1.setText(source1M.getFileContent());
							frmDiff.txtSrc2.setText(source2M.getFileContent());
							
							setDiffedText(frmDiff.txtSrc1, source1M.getTree(), source1M.getAst());
							setDiffedText(frmDiff.txtSrc2, source2M.getTree(), source2M.getAst());

							// The minimum is the packed size measured now; resizing below it in
							// either direction snaps that direction back. The anonymous listener
							// can read minimum because the local is effectively final.
							Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							shell.addControlListener(new ControlAdapter() {
								public void controlResized(ControlEvent e) {
									Shell shell = (Shell) e.widget;
									Point size = shell.getSize();
									boolean change = false;
									if (size.x < minimum.x) {
										size.x = minimum.x;
										change = true;
									}
									if (size.y < minimum.y) {
										size.y = minimum.y;
										change = true;
									}
									if (change) {
										shell.setSize(size);
									}
								}
							});
							
							shell.pack();
							shell.open();
						}
					}
				);
			}
		});

		btnClearClone.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
						{
							// Reset paints each pane's whole text black and bold; it does not
							// remove styling, so one range spans the text afterwards.
							resetText(txtSrc1M);
							resetText(txtSrc2M);
						}
					}
				);						
			}
		});

		btnDiff1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
					{
							// Needs both of the first clone's ASTs; they are null together until a
							// pair loads.
							if(ast1M == null || ast1N == null)
							{
								return;
							}
							
							// Colors the first clone's old and new panes in place from
							// TreeMapper.propertyStatus on the stored nodes; a node without that
							// property keeps its current style.
							setDiffedText(txtSrc1M, tree1M, ast1M);
							setDiffedText(txtSrc1N, tree1N, ast1N);
						}
					}
				);
			}
		});

		btnShowDiff1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
					{
							if(ast1M == null || ast1N == null)
							{
								return;
							}

							// Same pipeline as the Clone Show handler, but comparing the first
							// clone's old source with its new one; the locals keep the names
							// source1M and source2M although the second one holds 1N.
							MapSourceFile source1M = new MapSourceFile(ast1M.toString());
							MapSourceFile source2M = new MapSourceFile(ast1N.toString());
							source1M.buildBlockCommentLines();
							source2M.buildBlockCommentLines();
							LineDiff lineDiff = new LineDiff(source1M, source2M);
							ArrayList<ArrayList<Integer>> diff = lineDiff.doDiffO();
							source1M.setUnchangedLines(diff.get(0));
							source2M.setUnchangedLines(diff.get(1));
							TreeMapper treeMapper = new TreeMapper(source1M, source2M);
							treeMapper.map();
							
							Shell shell = new Shell(getDisplay());
							shell.setText("Change Diff");
							shell.setLayout(new FillLayout());
							FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
							frmDiff.txtSrc1.setText(source1M.getFileContent());
							frmDiff.txtSrc2.setText(source2M.getFileContent());
							
							setDiffedText(frmDiff.txtSrc1, source1M.getTree(), source1M.getAst());
							setDiffedText(frmDiff.txtSrc2, source2M.getTree(), source2M.getAst());

							Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							shell.addControlListener(new ControlAdapter() {
								public void controlResized(ControlEvent e) {
									Shell shell = (Shell) e.widget;
									Point size = shell.getSize();
									boolean change = false;
									if (size.x < minimum.x) {
										size.x = minimum.x;
										change = true;
									}
									if (size.y < minimum.y) {
										size.y = minimum.y;
										change = true;
									}
									if (change) {
										shell.setSize(size);
									}
								}
							});
							
							shell.pack();
							shell.open();
						}
					}
				);
			}
		});

		btnClearDiff1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
						{
							// Repaints only the two panes of clone 1 black.
							resetText(txtSrc1M);
							resetText(txtSrc1N);
						}
					}
				);						
			}
		});

		btnDiff2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
					{
							// Same check for the second clone's old and new ASTs.
							if(ast2M == null || ast2N == null)
							{
								return;
							}

							// Colors the second clone's old and new panes in place from
							// TreeMapper.propertyStatus.
							setDiffedText(txtSrc2M, tree2M, ast2M);
							setDiffedText(txtSrc2N, tree2N, ast2N);
						}
					}
				);
			}
		});

		btnShowDiff2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
					{
							if(ast2M == null || ast2N == null)
							{
								return;
							}

							// Same pipeline, comparing the second clone's old source (left) with
							// its new one (right).
							MapSourceFile source1M = new MapSourceFile(ast2M.toString());
							MapSourceFile source2M = new MapSourceFile(ast2N.toString());
							source1M.buildBlockCommentLines();
							source2M.buildBlockCommentLines();
							LineDiff lineDiff = new LineDiff(source1M, source2M);
							ArrayList<ArrayList<Integer>> diff = lineDiff.doDiffO();
							source1M.setUnchangedLines(diff.get(0));
							source2M.setUnchangedLines(diff.get(1));
							TreeMapper treeMapper = new TreeMapper(source1M, source2M);
							treeMapper.map();
							
							Shell shell = new Shell(getDisplay());
							shell.setText("Change Diff");
							shell.setLayout(new FillLayout());
							FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
							frmDiff.txtSrc1.setText(source1M.getFileContent());
							frmDiff.txtSrc2.setText(source2M.getFileContent());
							
							setDiffedText(frmDiff.txtSrc1, source1M.getTree(), source1M.getAst());
							setDiffedText(frmDiff.txtSrc2, source2M.getTree(), source2M.getAst());

							Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							shell.addControlListener(new ControlAdapter() {
								public void controlResized(ControlEvent e) {
									Shell shell = (Shell) e.widget;
									Point size = shell.getSize();
									boolean change = false;
									if (size.x < minimum.x) {
										size.x = minimum.x;
										change = true;
									}
									if (size.y < minimum.y) {
										size.y = minimum.y;
										change = true;
									}
									if (change) {
										shell.setSize(size);
									}
								}
							});
							
							shell.pack();
							shell.open();
						}
					}
				);
			}
		});

		btnClearDiff2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
						{
							// Repaints only the two panes of clone 2 black.
							resetText(txtSrc2M);
							resetText(txtSrc2N);
						}
					}
				);						
			}
		});

		btnSync.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				getDisplay().syncExec(new Runnable()
					{
						@Override
						public void run()
					{
							// Only ast2N is tested; astSync12 is nulled and assigned in the same
							// statements of setSource as the other ASTs.
							if(ast2N == null)
							{
								return;
							}
							
							// Compares the synchronized result (left) with the second clone's real
							// new source (right), so matching nodes show how close the
							// synchronization came.
							MapSourceFile source1M = new MapSourceFile(astSync12.toString());
							MapSourceFile source2M = new MapSourceFile(ast2N.toString());
							source1M.buildBlockCommentLines();
							source2M.buildBlockCommentLines();
							LineDiff lineDiff = new LineDiff(source1M, source2M);
							ArrayList<ArrayList<Integer>> diff = lineDiff.doDiffO();
							source1M.setUnchangedLines(diff.get(0));
							source2M.setUnchangedLines(diff.get(1));
							TreeMapper treeMapper = new TreeMapper(source1M, source2M);
							treeMapper.map();
							
							Shell shell = new Shell(getDisplay());
							shell.setText("Sync Diff");
							shell.setLayout(new FillLayout());
							FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
							frmDiff.txtSrc1.setText(source1M.getFileContent());
							frmDiff.txtSrc2.setText(source2M.getFileContent());
							
							setDiffedText(frmDiff.txtSrc1, source1M.getTree(), source1M.getAst());
							setDiffedText(frmDiff.txtSrc2, source2M.getTree(), source2M.getAst());

							Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							shell.addControlListener(new ControlAdapter() {
								public void controlResized(ControlEvent e) {
									Shell shell = (Shell) e.widget;
									Point size = shell.getSize();
									boolean change = false;
									if (size.x < minimum.x) {
										size.x = minimum.x;
										change = true;
									}
									if (size.y < minimum.y) {
										size.y = minimum.y;
										change = true;
									}
									if (change) {
										shell.setSize(size);
									}
								}
							});
							
							shell.pack();
							shell.open();
						}
					}
				);
			}
		});
	}

	/**
	 * Flips each pane on its own, so the four stay in step because they all start unwrapped and
	 * are always flipped together.
	 */
	private void toggleTextWrap() {
		toggleTextWrap(txtSrc1M);
		toggleTextWrap(txtSrc2M);
		toggleTextWrap(txtSrc1N);
		toggleTextWrap(txtSrc2N);
	}

	private void toggleTextWrap(StyledText text) {
		text.setWordWrap(!text.getWordWrap());
	}

	/**
	 * Expects a folder named <a>_<b> whose parts name the two clones. For a folder Foo_Bar it
	 * reads Foo_old.java, Foo_new.java, Bar_old.java and Bar_new.java, and writes Foo_Bar.java. A
	 * name without an underscore makes pair[1] throw ArrayIndexOutOfBoundsException.
	 */
	protected void setSource(String path) {
		MessageBox mb;
		File sub = new File(path);
		String[] pair = sub.getName().split("_");

		// getFileContent must return at least two strings: element 0 becomes the label text,
		// element 1 the code to parse.
		String[] contents1M = CloneSync.getFileContent(new File(sub.getAbsolutePath() + File.separator + pair[0] + "_old.java"));
		String[] contents1N = CloneSync.getFileContent(new File(sub.getAbsolutePath() + File.separator + pair[0] + "_new.java"));

		String[] contents2M = CloneSync.getFileContent(new File(sub.getAbsolutePath() + File.separator + pair[1] + "_old.java"));
		String[] contents2N = CloneSync.getFileContent(new File(sub.getAbsolutePath() + File.separator + pair[1] + "_new.java"));

		// A null from createAST counts as a parse failure in the check below.
		ASTNode asttmp1M = ASTNodeWrapper.createAST(contents1M[1]);
		label1M.setText(contents1M[0]);
		ASTNode asttmp1N = ASTNodeWrapper.createAST(contents1N[1]);
		label1N.setText(contents1N[0]);
		ASTNode asttmp2M = ASTNodeWrapper.createAST(contents2M[1]);
		label2M.setText(contents2M[0]);
		ASTNode asttmp2N = ASTNodeWrapper.createAST(contents2N[1]);
		label2N.setText(contents2N[0]);
		
		
		// If any of the four sources fails to parse, the raw text is shown and no mapping is
		// attempted. The previous pair's ASTs are dropped first, so the buttons then do nothing.
		ast1M = ast2M = ast1N = ast2N = astSync12 = null;
		if(asttmp1M == null || asttmp1N == null || asttmp2M == null || asttmp2N == null)
		{
			txtSrc1M.setText(contents1M[1]);
			txtSrc1N.setText(contents1N[1]);
			txtSrc2M.setText(contents2M[1]);
			txtSrc2N.setText(contents2N[1]);
			mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("JSync");
			mb.setMessage("Error while creating AST!");
			mb.open();
			return;
		}
		// The panes show each AST's toString() form rather than the file text as read.
		txtSrc1M.setText(asttmp1M.toString());
		txtSrc1N.setText(asttmp1N.toString());
		txtSrc2M.setText(asttmp2M.toString());
		txtSrc2N.setText(asttmp2N.toString());
		// Paints the new texts black so no highlight from the previous pair remains.
		resetTexts();
		
		// mapNaming runs before synchronize, and both work on the four trees passed here in the
		// order 1M, 2M, 1N, 2N.
		CloneMapper cloneMapper = new CloneMapper(asttmp1M, asttmp2M, asttmp1N, asttmp2N);
		cloneMapper.mapNaming();
		try {
			// A failure during synchronization is shown, and nothing is written.
			cloneMapper.synchronize();
		} catch (Exception e) {
			mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("JSync");
			mb.setMessage("Error while synchronizing!");
			mb.open();
			return;
		}

		// Serializes the synchronized tree with ASTNodeWrapper.getContent.
		String sync = ASTNodeWrapper.getContent(cloneMapper.astSync12);
		try {
			// Writes the second clone's new header line, then the synchronized code, replacing any
			// earlier file of that name. An I/O failure is only printed, and the fields below are
			// still assigned.
			PrintStream out = new PrintStream(new FileOutputStream(sub.getAbsolutePath() + File.separator + sub.getName() + ".java"));
			out.println(contents2N[0]);
			out.print(sync);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The fields are taken from the mapper, not from the local ASTs, and only after
		// synchronize succeeded, so the buttons see either a complete new set or nulls.
		ast1M = cloneMapper.ast1M;
		ast2M = cloneMapper.ast2M;
		ast1N = cloneMapper.ast1N;
		ast2N = cloneMapper.ast2N;
		tree1M = cloneMapper.tree1M;
		tree2M = cloneMapper.tree2M;
		tree1N = cloneMapper.tree1N;
		tree2N = cloneMapper.tree2N;
		astSync12 = cloneMapper.astSync12;
	}

	/**
	 * Walks the child map depth-first from root and gives each node that carries a CloneMapper
	 * status a bold range: 3 and 4 in COLOR_ADD, 5 and 6 in COLOR_MOD_IN, any other value in
	 * black. Children are styled after their parent and setStyleRange replaces the overlap, so the
	 * innermost status wins: a status-5 child inside a status-3 node shows magenta on the child
	 * and blue on the rest. Every node reached needs a list in tree, even an empty one, or the
	 * loop throws NullPointerException.
	 */
	public void setClonedText(StyledText txtSrc, HashMap<ASTNode, ArrayList<ASTNode>> tree, ASTNode root) {
		if (root.getProperty(CloneMapper.propertyCloneMapStatus) != null) {
			int status = (Integer) root.getProperty(CloneMapper.propertyCloneMapStatus);
			int start = root.getStartPosition();
			int length = root.getLength();

			switch (status) {
			case 3:
				StyleRange styleRange = createRange(start, length, COLOR_ADD);
				txtSrc.setStyleRange(styleRange);
				break;
			case 4:
				styleRange = createRange(start, length, COLOR_ADD);
				txtSrc.setStyleRange(styleRange);
				break;
			case 5:
				styleRange = createRange(start, length, COLOR_MOD_IN);
				txtSrc.setStyleRange(styleRange);
				break;
			case 6:
				styleRange = createRange(start, length, COLOR_MOD_IN);
				txtSrc.setStyleRange(styleRange);
				break;
			default:
				styleRange = createRange(start, length, COLOR_BLACK);
				txtSrc.setStyleRange(styleRange);
				break;
			}
		}

		ArrayList<ASTNode> children = tree.get(root);

		for (ASTNode child : children) {
			setClonedText(txtSrc, tree, child);
		}
	}

	/**
	 * Same walk and color scheme as setClonedText, keyed on TreeMapper.propertyStatus instead.
	 */
	public void setDiffedText(StyledText txtSrc, HashMap<ASTNode, ArrayList<ASTNode>> tree, ASTNode root) {
		if (root.getProperty(TreeMapper.propertyStatus) != null) {
			int status = (Integer) root.getProperty(TreeMapper.propertyStatus);
			int start = root.getStartPosition();
			int length = root.getLength();

			switch (status) {
			case 3:
				StyleRange styleRange = createRange(start, length, COLOR_ADD);
				txtSrc.setStyleRange(styleRange);
				break;
			case 4:
				styleRange = createRange(start, length, COLOR_ADD);
				txtSrc.setStyleRange(styleRange);
				break;
			case 5:
				styleRange = createRange(start, length, COLOR_MOD_IN);
				txtSrc.setStyleRange(styleRange);
				break;
			case 6:
				styleRange = createRange(start, length, COLOR_MOD_IN);
				txtSrc.setStyleRange(styleRange);
				break;
			default:
				styleRange = createRange(start, length, COLOR_BLACK);
				txtSrc.setStyleRange(styleRange);
				break;
			}
		}

		ArrayList<ASTNode> children = tree.get(root);

		for (ASTNode child : children) {
			setDiffedText(txtSrc, tree, child);
		}
	}

	/**
	 * Restores the default filter; open(String) calls it on every fresh load.
	 */
	private void resetMenus() {
		miView1.setSelection(true);
		miViewLate.setSelection(true);
		miView2.setSelection(true);
		miViewT.setSelection(true);
		miViewF.setSelection(true);
		miSI.setSelection(false);
		miNI.setSelection(false);
		miLI.setSelection(false);
		miViewInteresting.setSelection(false);
	}

	private void resetTexts() {
		resetText(txtSrc1M);
		resetText(txtSrc2M);
		resetText(txtSrc1N);
		resetText(txtSrc2N);
	}

	/**
	 * One range from 0 over the whole text replaces all earlier ranges; an empty pane gives a
	 * range of length 0.
	 */
	private void resetText(StyledText text) {
		text.setStyleRange(createRange(0, text.getText().length(), COLOR_BLACK));
	}

	/**
	 * Every range is bold, the black reset ranges included; only the foreground color differs.
	 */
	private StyleRange createRange(int start, int length, Color color) {
		StyleRange styleRange = new StyleRange();
		styleRange.start = start;
		styleRange.length = length;
		styleRange.fontStyle = SWT.BOLD;
		styleRange.foreground = color;
		return styleRange;
	}

	/**
	 * Rebuilds the revision tree for the current cloneDataPath using the View filters. Unlike
	 * open(String) it keeps the menu state and pane styles, and adds only the pairs that pass the
	 * filter, all in blue.
	 */
	private void open() {
		String path = cloneDataPath;
		boolean side1 = miView1.getSelection();
		boolean sideLate = miViewLate.getSelection();
		boolean side2 = miView2.getSelection();
		boolean syncT = miViewT.getSelection();
		boolean syncF = miViewF.getSelection();
		boolean interesting = miViewInteresting.getSelection();
		boolean si = miSI.getSelection();
		boolean ni = miNI.getSelection();
		boolean li = miLI.getSelection();

		treeRevisions.removeAll();
		// The system name is the part of the last path segment before its first underscore: a
		// folder named foo_clones gives foo.
		int index = path.lastIndexOf(File.separator);
		String name = path.substring(index + 1);
		String[] parts = name.split("_");
		systemName = parts[0];

		// The fix list sits beside the data folder as ../<system>_fix_bug_revisions.txt. When
		// getFixRevisions returns null no revision is dropped; otherwise only revisions in both
		// lists remain.
		ArrayList<Integer> fixRevs = CloneSync.getFixRevisions(path + File.separator + ".." + File.separator + systemName + "_fix_bug_revisions.txt");
		ArrayList<Integer> cloneRevs = CloneSync.getCloneRevisions(path + File.separator + "inconsistencies");

		if (fixRevs != null) {
			cloneRevs.retainAll(fixRevs);
		}

		// Numeric ascending order, so revision 9 comes before revision 10.
		Collections.sort(cloneRevs);

		System.out.println(systemName);
		for (int rev : cloneRevs) {
			TreeItem itemRev = new TreeItem(treeRevisions, SWT.NONE);
			itemRev.setText(rev + "");

			File dir = new File(path + File.separator + "inconsistencies" + File.separator + rev);
			File[] files = dir.listFiles();
			// listFiles gives no fixed order, so the names are sorted, and the duplicate check
			// then keeps the alphabetically first form: with a_b and b_a, a_b is shown and adds
			// b_a to the set.
			Arrays.sort(files);
			// the reversed name of each listed pair, so "b_a" is skipped once "a_b" was shown
			HashSet<String> dupPairs = new HashSet<String>();
			for (File sub : files) {
				if (!dupPairs.contains(sub.getName())) {
					String[] pairs = sub.getName().split("_");
					dupPairs.add(pairs[1] + "_" + pairs[0]);
					ClonePairSyncInfo info = new ClonePairSyncInfo();
					// A pair whose info.txt cannot be read leaves done false and is not listed
					// here, while open(String) still lists it, only not in blue.
					boolean done = info.readSyncInfoFile(sub.getAbsolutePath() + File.separator + "info.txt");
					if(done) {
						// A pair passes when one checked side item matches, one checked result
						// item matches, and Interesting is off or the comment is non-empty. For
						// example change 2, jSync false and an empty comment pass with 2 and False
						// checked and Interesting off.
						done = (side1 && info.change == 1 && !info.lateSync 
								|| sideLate && info.lateSync 
								|| side2 && info.change == 2)
								&&
								(syncT && info.jSync || syncF && !info.jSync)
								&&
								(!interesting || !info.comment.isEmpty());
						if(done) {
							// With no inconsistency item checked this test passes. Otherwise the
							// checked items must equal the letters present exactly: with only
							// Structure checked, a pair marked SN fails because N is present but
							// unchecked.
							done = !si && !ni && !li 
									|| si == (info.inconsistent.contains("S"))
									&& ni == (info.inconsistent.contains("N"))
									&& li == (info.inconsistent.contains("L"));
						}
					}

					if(done) {
						TreeItem itemPair = new TreeItem(itemRev, SWT.NONE);
						itemPair.setText(sub.getName());
						itemPair.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
					}
				}
			}
		}
	}

	/**
	 * Full reload for a newly chosen directory: resets the filters and pane styles, then lists
	 * every non-duplicate pair of each revision, in blue when its info.txt reads successfully. The
	 * console echoes the system name, each revision and each pair.
	 */
	private void open(String path) {
		resetMenus();
		resetTexts();

		treeRevisions.removeAll();
		int index = path.lastIndexOf(File.separator);
		String name = path.substring(index + 1);
		String[] parts = name.split("_");
		systemName = parts[0];

		ArrayList<Integer> fixRevs = CloneSync.getFixRevisions(path + File.separator + ".." + File.separator + systemName + "_fix_bug_revisions.txt");
		ArrayList<Integer> cloneRevs = CloneSync.getCloneRevisions(path + File.separator + "inconsistencies");

		if (fixRevs != null) {
			cloneRevs.retainAll(fixRevs);
		}

		Collections.sort(cloneRevs);

		System.out.println(systemName);
		for (int rev : cloneRevs) {
			System.out.println("\t" + rev);
			TreeItem itemRev = new TreeItem(treeRevisions, SWT.NONE);
			itemRev.setText(rev + "");

			File dir = new File(path + File.separator + "inconsistencies" + File.separator + rev);
			File[] files = dir.listFiles();
			Arrays.sort(files);
			HashSet<String> dupPairs = new HashSet<String>();
			for (File sub : files) {
				if (!dupPairs.contains(sub.getName())) {
					String[] pairs = sub.getName().split("_");
					dupPairs.add(pairs[1] + "_" + pairs[0]);
					System.out.println("\t\t" + sub.getName());
					TreeItem itemPair = new TreeItem(itemRev, SWT.NONE);
					itemPair.setText(sub.getName());

					ClonePairSyncInfo info = new ClonePairSyncInfo();
					boolean done = info.readSyncInfoFile(sub.getAbsolutePath() + File.separator + "info.txt");
					if(done) {
						itemPair.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
					}
				}
			}
		}
	}

	/**
	 * Standalone entry point: creates the display and a maximized shell holding the form, keeps
	 * the shell at least its computed size, and runs the event loop until the shell is disposed,
	 * then releases the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("JSync");
		shell.setLayout(new FillLayout());
		new FrmCloneSync(shell, SWT.NONE);
		// Measured after the form is built, so the minimum covers all of its panes and buttons.
		Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		shell.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Shell shell = (Shell) e.widget;
				Point size = shell.getSize();
				boolean change = false;
				if (size.x < minimum.x) {
					size.x = minimum.x;
					change = true;
				}
				if (size.y < minimum.y) {
					size.y = minimum.y;
					change = true;
				}
				if (change) {
					shell.setSize(size);
				}
			}
		});
		shell.setMaximized(true);
		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
