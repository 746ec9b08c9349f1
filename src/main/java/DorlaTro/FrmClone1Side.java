/*
 * Builds the JSync main window as an SWT composite: a menu bar, a revision tree in a tab on the
 * left, and on the right four read-only source panes with labels and action buttons. Opening a
 * clone data directory fills the tree with the revision numbers found under its inconsistencies
 * folder and the clone pair folders beneath them, either the one-sided pairs or the pairs that
 * pass the View filters. Selecting a pair runs setSource, which parses four Java files, runs
 * CloneMapper's naming map and synchronize, and writes the synced source back. Only after that
 * does it store the ASTs, child maps and synced AST in fields. The buttons read those fields to
 * color panes from node status properties, or to open FrmDiff windows built with LineDiff and
 * TreeMapper, so a directory must be opened and a pair loaded before they show anything.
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
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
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

/**
 * The constructor builds the widgets and also installs the menu bar on the parent's shell,
 * replacing any bar that shell had; main creates one instance inside a FillLayout shell.
 */
public class FrmClone1Side extends Composite {
	
	private Menu menuBar;
	private Menu menuFile;
	private Menu menuView;
	private Menu menuHelp;
	
	private MenuItem menuFileHeader;
	private MenuItem menuViewHeader;
	private MenuItem menuWrapText;
	private MenuItem menuShowInfo;
	private MenuItem menuSumarry;
	private MenuItem menuHelpHeader;
	
	private MenuItem menuExitItem;
	private MenuItem menuReloadItem;
	private MenuItem menuOpenItem;
	private MenuItem menuGetHelpItem;

	/**
	 * View filter checks. Every toggle reads all six together and passes them as flags to the
	 * filtered open; resetMenus turns the first five on and Interesting off.
	 */
	private MenuItem miView1;
	private MenuItem miViewLate;
	private MenuItem miView2;
	private MenuItem miViewT;
	private MenuItem miViewF;
	private MenuItem miViewInteresting;

	/**
	 * Root items carry revision numbers and child items carry pair folder names. Handlers rebuild
	 * a folder path from these two texts, so item text must stay equal to the folder name on disk.
	 */
	private Tree treeRevisions;
	private Tree treeChanges;
	
	/**
	 * Panes in a two-by-two grid, with 1M and 2M in the top row and 1N and 2N in the bottom row.
	 * setSource fills them with the printed ASTs of first_old, second_old, first_new and
	 * second_new, taken from the two halves of the pair folder name.
	 */
	private StyledText txtSrc1M;
	private StyledText txtSrc2M;
	private StyledText txtSrc1N;
	private StyledText txtSrc2N;
	
	/**
	 * Each label shows element 0 of what CloneSync.getFileContent returned for its pane's file;
	 * double-clicking copies part of that text's first line.
	 */
	private Label label1M;
	private Label label2M;
	private Label label1N;
	private Label label2N;
	
	/**
	 * System colors belong to the Display, so they are looked up once at construction and never
	 * disposed here; every style made from them is also bold.
	 */
	private Color COLOR_ADD = getDisplay().getSystemColor(SWT.COLOR_BLUE);
	private Color COLOR_TXTHI = getDisplay().getSystemColor(SWT.COLOR_BLUE);
	private Color COLOR_DEL = getDisplay().getSystemColor(SWT.COLOR_DARK_RED);
	private Color COLOR_MOD_IN = getDisplay().getSystemColor(SWT.COLOR_MAGENTA);
	private Color COLOR_MOD_EX = getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
	private Color COLOR_SELECT = getDisplay().getSystemColor(SWT.COLOR_GRAY);
	private Color COLOR_BLACK = getDisplay().getSystemColor(SWT.COLOR_BLACK);
	
	/**
	 * Empty until the first Open. Reload, the filters and the tree handlers all build paths from
	 * it, and Summary refuses to run while it still holds the initial empty string.
	 */
	private String cloneDataPath = "";
	/**
	 * Set by both open variants to the part of the directory name before its first underscore; the
	 * filtered open uses it to find the fix revision list.
	 */
	private String systemName;
	private String fixRevisionFile;	
	
	/**
	 * ASTs of the loaded pair as returned by CloneMapper. setSource sets all four to null before
	 * parsing and assigns them again only after synchronize succeeds, and the buttons' null checks
	 * rely on this.
	 */
	private ASTNode ast1M, ast2M;
	private ASTNode ast1N, ast2N;
	
	/**
	 * Synchronized AST produced by CloneMapper; the Sync button diffs it against ast2N.
	 */
	private ASTNode astSync12;
	
	/**
	 * Parent-to-children lists taken from CloneMapper. The coloring walks start at an AST root and
	 * descend only through these lists, so every node they reach needs an entry here.
	 */
	private HashMap<ASTNode, ArrayList<ASTNode>> tree1M;
	private HashMap<ASTNode, ArrayList<ASTNode>> tree2M;
	private HashMap<ASTNode, ArrayList<ASTNode>> tree1N;
	private HashMap<ASTNode, ArrayList<ASTNode>> tree2N;
	
	private HashMap<ASTNode, ArrayList<ASTNode>> treeSync12;
		
	/**
	 * Order matters: the menu items exist before resetMenus sets their checks. The listeners refer
	 * to widgets assigned later in this constructor, which works because they only run on events
	 * that arrive after construction.
	 */
	public FrmClone1Side(Composite parent, int style) {
		super(parent, style);

		// Created on the shell of this composite's parent and made that shell's menu bar near the
		// end of the constructor.
		this.menuBar = new Menu(this.getShell(), SWT.BAR);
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
		// CHECK items flip their own state when clicked, so each listener below reads the state
		// after the flip.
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
		miViewInteresting = new MenuItem(menuView, SWT.CHECK);
		miViewInteresting.setText("Interesting");
		
		// These three are CHECK items placed directly on the bar, so a click also toggles a
		// checkmark; Show Info and Summary ignore that state.
		menuShowInfo = new MenuItem(menuBar, SWT.CHECK);
		menuShowInfo.setText("Show &Info");
		
		menuSumarry = new MenuItem(menuBar, SWT.CHECK);
		menuSumarry.setText("Summary");
		
		// Wrap Text flips each pane's wrap instead of reading the checkmark. Both start off, so
		// they stay in step as long as nothing else changes wrapping.
		menuWrapText = new MenuItem(menuBar, SWT.CHECK);
		menuWrapText.setText("&Wrap Text");
		
		menuHelpHeader = new MenuItem(menuBar, SWT.CASCADE);
		menuHelpHeader.setText("&Help");
		menuHelp = new Menu(getShell(), SWT.DROP_DOWN);
		menuHelpHeader.setMenu(menuHelp);
		menuGetHelpItem = new MenuItem(menuHelp, SWT.PUSH);
		menuGetHelpItem.setText("Help &Contents");
		
		// Sets the default filter state, Interesting off and the other five on, which is the same
		// state the plain open restores.
		resetMenus();
		
		menuOpenItem.addSelectionListener(
				new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						// The dialog is modal to this shell, so the main window takes no input
						// until it closes.
						DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.PRIMARY_MODAL | SWT.OPEN);
						dialog.setText("Clone Data Path");		
						
						if(cloneDataPath.isEmpty()) // первый раз выбираем путь
						{
							File tmpFile = new File("");
							// new File("").getAbsolutePath() yields the current working directory,
							// which is where the dialog starts on the first Open; later opens
							// start at the last chosen directory.
							dialog.setFilterPath(tmpFile.getAbsolutePath());
						}
						else // пути уже выбраны
							dialog.setFilterPath(cloneDataPath);
						
						// A null result means the dialog was cancelled, and the previous directory
						// and listing stay as they were.
						String file = dialog.open();
						if (file == null) {
							return;
						}				
						
						getShell().setText("JSync: " + file);
						
						// Stored before loading so that Reload and the filters reuse it; the
						// unfiltered open also resets the View checks to their defaults.
						cloneDataPath = file;
						open(file);						
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {
						// Unlike widgetSelected, this path only retitles the shell; it neither
						// stores the chosen directory nor loads it.
						DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.PRIMARY_MODAL | SWT.OPEN);
						dialog.setText("Clone Data Path");
						String file = dialog.open();
						if (file == null) {
							return;
						}

						getShell().setText("JSync: " + file);
					}
				}
		);
		
		menuReloadItem.addSelectionListener(
				new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						// Rebuilds the unfiltered listing from the stored path, which also resets
						// the View checks and the pane styles.
						open(cloneDataPath);	
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}
				}
		);
		
		menuExitItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Closing the shell disposes it, which ends the event loop in main.
				getShell().close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				getShell().close();
			}
		});

		menuWrapText.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				toggleTextWrap();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				toggleTextWrap();
			}
		});
					
		menuShowInfo.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Uses the first selected item; the tree allows a single selection, so it is the
				// only one.
				if(treeRevisions.getSelection() != null 
						&& treeRevisions.getSelection().length > 0)
				{
					TreeItem item = treeRevisions.getSelection()[0];
					// The notepad command ties this to Windows. Only pair items are opened, since
					// revision items have no parent item.
					String path = cloneDataPath + File.separator + "inconsistencies" + File.separator;
					
					if(item.getParentItem() != null) // not root
					{															
						// Gives data/inconsistencies/revision/pair, the same folder that setSource
						// reads.
						path += item.getParentItem().getText() + File.separator; 
						path += item.getText();						
						
						try {
							Runtime.getRuntime().exec("notepad \"" + path + File.separator + "info.txt" + "\"");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});

		menuSumarry.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				
				// Summary needs an opened directory; before the first Open the path is still the
				// initial empty string.
				if(cloneDataPath == "")
				{
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
					mb.setText("JSync - Summary");
					mb.setMessage("Please open a system!");
					mb.open();					
				}
				else
				{
					// Reads the sync data for the whole opened directory and shows its printed
					// form in a separate top-level window with its own shell.
					CloneSystemSyncInfo info = new CloneSystemSyncInfo();
					info.readSyncInfo(cloneDataPath);
					
					Shell shell = new Shell(getDisplay());
					shell.setText("JSync - Summary");
					shell.setLayout(new FillLayout());
					
					FrmSummary frmSum = new FrmSummary(shell, SWT.NONE);
					frmSum.text.setText(info.print());
					
					// Packing the form and then the shell sizes the window to fit the printed
					// text.
					frmSum.pack();
											
					shell.pack();
					shell.open();				
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
		
		miView1.addSelectionListener(
			new SelectionListener()
			{
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// All six filter listeners make this same call with the current states of
					// every item, so the listing always reflects the full combination after any
					// toggle.
					open(cloneDataPath, miView1.getSelection(), miViewLate.getSelection(), miView2.getSelection(), 
							miViewT.getSelection(), miViewF.getSelection(), miViewInteresting.getSelection());
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {}		
			}
		);
		
		miViewLate.addSelectionListener(
				new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						open(cloneDataPath, miView1.getSelection(), miViewLate.getSelection(), miView2.getSelection(), 
								miViewT.getSelection(), miViewF.getSelection(), miViewInteresting.getSelection());		
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}	
				}
		);
		
		miView2.addSelectionListener(
				new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						// Echoes the new checkmark state to standard output before relisting.
						System.out.println(miView2.getSelection());
						open(cloneDataPath, miView1.getSelection(), miViewLate.getSelection(), miView2.getSelection(), 
								miViewT.getSelection(), miViewF.getSelection(), miViewInteresting.getSelection());							
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}	
				}
		);
		
		miViewT.addSelectionListener(
				new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						open(cloneDataPath, miView1.getSelection(), miViewLate.getSelection(), miView2.getSelection(), 
								miViewT.getSelection(), miViewF.getSelection(), miViewInteresting.getSelection());
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}	
				}
		);
		
		miViewF.addSelectionListener(
				new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						open(cloneDataPath, miView1.getSelection(), miViewLate.getSelection(), miView2.getSelection(), 
								miViewT.getSelection(), miViewF.getSelection(), miViewInteresting.getSelection());						
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}	
				}
		);
		
		miViewInteresting.addSelectionListener(
				new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						open(cloneDataPath, miView1.getSelection(), miViewLate.getSelection(), miView2.getSelection(), 
								miViewT.getSelection(), miViewF.getSelection(), miViewInteresting.getSelection());
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}	
				}
		);
		
		// Installs the bar built above on the shell that hosts this composite.
		parent.getShell().setMenuBar(menuBar);
		
		// A one-column grid whose single child, the main sash, takes all the space through
		// FILL_BOTH.
		GridLayout gridLayout = new GridLayout();
		super.setLayout(gridLayout);
		
		// Left pane holds the tabs and the right pane the source grid. Their 10:90 split is set
		// only after both children exist, because SashForm weights need exactly one entry per
		// child.
		SashForm frmPrimary = new SashForm(this,  SWT.HORIZONTAL);
        frmPrimary.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        SashForm frmPrimLeft = new SashForm(frmPrimary,  SWT.NONE);
        frmPrimLeft.setLayoutData(new GridData(GridData.FILL_BOTH));
        
		TabFolder tabFolder = new TabFolder(frmPrimLeft, SWT.BORDER);
		
		TabItem tabRevisions = new TabItem(tabFolder, SWT.NONE);
		tabRevisions.setText("Revisions");
		// SWT.SINGLE limits selection to one item, which the handlers rely on when they read
		// getSelection()[0].
		treeRevisions = new Tree(tabFolder, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		treeRevisions.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		tabRevisions.setControl(treeRevisions);
		
		TabItem tabChanges = new TabItem(tabFolder, SWT.NONE);
		tabChanges.setText("Changes");
		treeChanges = new Tree(tabFolder, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		treeChanges.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		tabChanges.setControl(treeChanges);
				
		// Selecting a pair item loads it into the panes, while revision items, which have no
		// parent, are skipped. Example: data path /d/sys_x, revision 120 and pair A_B give
		// /d/sys_x/inconsistencies/120/A_B.
		treeRevisions.addSelectionListener(new SelectionAdapter() {
			@Override
		      public void widgetSelected(SelectionEvent e) {
		        for (TreeItem item : treeRevisions.getSelection()) {
		        	if(item.getParentItem() != null) // not root
					{
						String path = cloneDataPath + File.separator + "inconsistencies" + File.separator;
						
						path += item.getParentItem().getText() + File.separator;
						path += item.getText();						
			        	
						setSource(path);
					}
		        }
		      }
		});
		
		// show directory
		treeRevisions.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// With nothing selected it does nothing.
				if (treeRevisions.getSelection().length == 0)
					return;
				// A revision item opens inconsistencies/revision and a pair item its own pair
				// folder, in explorer.
				TreeItem item = treeRevisions.getSelection()[0];
				String path = cloneDataPath + File.separator + "inconsistencies" + File.separator;
				
				if(item.getParentItem() != null) // not root 
					
					path += item.getParentItem().getText() + File.separator;
				
				path += item.getText();
				
				try {
					Runtime.getRuntime().exec("explorer \"" + path + "\"");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		});
		
		// Right side of three rows weighted 48:4:48: the top row holds 1M, the clone buttons and
		// 2M; the middle row holds the two diff button groups; the bottom row holds 1N, Sync and
		// 2N.
		SashForm frmPrimRight = new SashForm(frmPrimary, SWT.VERTICAL);
		frmPrimRight.setLayoutData(new GridData(GridData.FILL_BOTH));

		SashForm frmSubHorizontal1 = new SashForm(frmPrimRight, SWT.HORIZONTAL);
		frmSubHorizontal1.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite composite = new Composite (frmSubHorizontal1, SWT.NONE);
		composite.setLayout (new GridLayout ());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		label1M = new Label(composite, SWT.NONE);
		label1M.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		// Three newlines make the empty label four lines tall, so the layout keeps room for the
		// text that setSource puts there.
		label1M.setText("\n\n\n");
		txtSrc1M = new StyledText(composite, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		txtSrc1M.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite = new Composite (frmSubHorizontal1, SWT.NONE);
		composite.setLayout (new GridLayout ());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		// Clone, Show and Clear work on the top pair, 1M and 2M.
		final Button btnClone = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnClone.setText("Clone");
		
		final Button btnShowClone = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnShowClone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnShowClone.setText("Show");
		
		final Button btnClearClone = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClearClone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnClearClone.setText("Clear");
		
		composite = new Composite (frmSubHorizontal1, SWT.NONE);
		composite.setLayout (new GridLayout ());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		label2M = new Label(composite, SWT.NONE);
		label2M.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		label2M.setText("\n\n\n");
		txtSrc2M = new StyledText(composite, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		txtSrc2M.setLayoutData(new GridData(GridData.FILL_BOTH));
				
		// One weight per child: two source columns of 48 each and a narrow 4 for the button
		// column.
		frmSubHorizontal1.setWeights(new int[] {48, 4, 48});
		
		SashForm frmSubHorizontal2 = new SashForm(frmPrimRight, SWT.HORIZONTAL);
		frmSubHorizontal2.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite = new Composite (frmSubHorizontal2, SWT.NONE);
		gridLayout = new GridLayout ();
		gridLayout.numColumns = 3;
		composite.setLayout (gridLayout );
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		// Diff, Show and Clear under the left column compare 1M with 1N; the group under the right
		// column does the same for 2M and 2N.
		final Button btnDiff1 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnDiff1.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnDiff1.setText("Diff");
		final Button btnShowDiff1 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnShowDiff1.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnShowDiff1.setText("Show");
		final Button btnClearDiff1= new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClearDiff1.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnClearDiff1.setText("Clear");
		
		// An empty composite that only fills the middle slot, so the three weights below line up
		// with the columns above.
		composite = new Composite (frmSubHorizontal2, SWT.NONE);
		composite.setLayout (new GridLayout ());
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		composite = new Composite (frmSubHorizontal2, SWT.NONE);
		gridLayout = new GridLayout ();
		gridLayout.numColumns = 3;
		composite.setLayout (gridLayout );
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		final Button btnDiff2 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnDiff2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnDiff2.setText("Diff");
		final Button btnShowDiff2 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnShowDiff2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnShowDiff2.setText("Show");
		final Button btnClearDiff2 = new Button(composite, SWT.PUSH | SWT.CENTER);
		btnClearDiff2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		btnClearDiff2.setText("Clear");
		
		frmSubHorizontal2.setWeights(new int[] {48, 4, 48});
		
		SashForm frmSubHorizontal3 = new SashForm(frmPrimRight, SWT.HORIZONTAL);
		frmSubHorizontal3.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite = new Composite (frmSubHorizontal3, SWT.NONE);
		composite.setLayout (new GridLayout ());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		label1N = new Label(composite, SWT.NONE);
		label1N.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		label1N.setText("\n\n\n");
		txtSrc1N = new StyledText(composite, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		txtSrc1N.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite = new Composite (frmSubHorizontal3, SWT.NONE);
		gridLayout = new GridLayout ();
		composite.setLayout (gridLayout );
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		// Sync opens a diff window of the synchronized AST against ast2N.
		final Button btnSync = new Button(composite, SWT.PUSH);
		btnSync.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		btnSync.setText("Sync");
		
		composite = new Composite (frmSubHorizontal3, SWT.NONE);
		composite.setLayout (new GridLayout ());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		label2N = new Label(composite, SWT.NONE);
		label2N.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		label2N.setText("\n\n\n");
		txtSrc2N = new StyledText(composite, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		txtSrc2N.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		frmSubHorizontal3.setWeights(new int[] {48, 4, 48});
		
		// Top and bottom source rows get 48 each, and the middle button row gets 4.
		frmPrimRight.setWeights(new int[] {48, 4, 48});
		frmPrimary.setWeights(new int[] {10, 90}); 
		
        btnClone.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// The listener already runs on the UI thread, where syncExec runs the runnable at
            	// once; every button below uses the same wrapping.
            	getDisplay().syncExec ( new Runnable () {
					public void run () {
						// Does nothing until setSource has stored both ASTs, which happens only
						// after a successful synchronize.
						if(ast1M == null || ast2M == null)
							return;
						// Colors each pane from the CloneMapper.propertyCloneMapStatus values on
						// its nodes; the two panes are separate walks.
						setClonedText(txtSrc1M, tree1M, ast1M);
						setClonedText(txtSrc2M, tree2M, ast2M);
					}
				});
            }
        });
        
        btnShowClone.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
            		public void run () {
            			if(ast1M == null || ast2M == null)
							return;
            			
            			// Reparses each AST's printed text, which is also the text shown in the
            			// panes, so the diff window shows the same source as the main view.
            			MapSourceFile file1M = new MapSourceFile(ast1M.toString());
            			MapSourceFile file2M = new MapSourceFile(ast2M.toString());
            				
            			// The steps run in this order: block comment lines are found, LineDiff
            			// yields unchanged line indexes for each side (list 0 for the first file,
            			// list 1 for the second), these are stored on the files, and only then
            			// does TreeMapper.map run; setDiffedText later reads
            			// TreeMapper.propertyStatus from the files' ASTs.
            			file1M.buildBlockCommentLines();
            			file2M.buildBlockCommentLines();
            				
            			LineDiff lineDiff = new LineDiff(file1M, file2M);
            			ArrayList<ArrayList<Integer>> diff = lineDiff.doDiff();
            				
            			file1M.setUnchangedLines(diff.get(0));
            			file2M.setUnchangedLines(diff.get(1));
            				
            			TreeMapper mapper = new TreeMapper(file1M, file2M);
            			mapper.map();            				
            	
            			final Shell shell = new Shell(getDisplay());
            			shell.setText("Clone Mapping");
            			shell.setLayout(new FillLayout());
            			
            			FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
            			
            			// Text is set before styling because StyledText rejects a style range that
            			// reaches past its current text.
            			frmDiff.txtSrc1.setText(file1M.getFileContent());
                		frmDiff.txtSrc2.setText(file2M.getFileContent());
                    			
                		setDiffedText(frmDiff.txtSrc1, file1M.getTree(),
                				file1M.getAst());
                		setDiffedText(frmDiff.txtSrc2, file2M.getTree(),
                				file2M.getAst());            				
                    			
            			// The minimum is taken before pack, and the resize listener pushes any
            			// smaller size back up. Example: with a minimum of 800x600, a drag to
            			// 700x650 ends at 800x650.
            			final Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            			shell.addControlListener(new ControlAdapter () {
            				public void controlResized (ControlEvent e) {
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
            					if (change) shell.setSize(size);
            				}
            			});
            			
            			shell.pack();
            			shell.open();            				
            		}
            	});
            }
        });
		
        btnClearClone.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
					public void run () {
						// Clearing repaints the whole text of both panes bold black through
						// resetText, rather than removing the styles.
						resetText(txtSrc1M);
						resetText(txtSrc2M);
					}
				});
            }
        });
        
        btnDiff1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
					public void run () {
						// Needs both ASTs of the left column; the state of the right column does
						// not matter here.
						if(ast1M == null || ast1N == null)
		            		return;
		            		
		            	// Colors 1M and 1N from TreeMapper.propertyStatus on their nodes; nodes
		            	// without that property keep their current style.
		            	setDiffedText(txtSrc1M, tree1M, ast1M);
		            	setDiffedText(txtSrc1N, tree1N, ast1N);
					}
				});
            }
        });
        
        btnShowDiff1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
            		public void run () {
            			if(ast1M == null || ast1N == null)
							return;
            			
            			// Same steps as the clone Show, with 1M as the first file and 1N as the
            			// second; the local names are reused from there.
            			MapSourceFile file1M = new MapSourceFile(ast1M.toString());
            			MapSourceFile file2M = new MapSourceFile(ast1N.toString());
            				
            			file1M.buildBlockCommentLines();
            			file2M.buildBlockCommentLines();
            				
            			LineDiff lineDiff = new LineDiff(file1M, file2M);
            			ArrayList<ArrayList<Integer>> diff = lineDiff.doDiff();
            				
            			file1M.setUnchangedLines(diff.get(0));
            			file2M.setUnchangedLines(diff.get(1));
            				
            			TreeMapper mapper = new TreeMapper(file1M, file2M);
            			mapper.map();            				
            	
            			final Shell shell = new Shell(getDisplay());
            			shell.setText("Change Diff");
            			shell.setLayout(new FillLayout());
            			
            			FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
            			
            			frmDiff.txtSrc1.setText(file1M.getFileContent());
                		frmDiff.txtSrc2.setText(file2M.getFileContent());
                    			
                		setDiffedText(frmDiff.txtSrc1, file1M.getTree(),
                				file1M.getAst());
                		setDiffedText(frmDiff.txtSrc2, file2M.getTree(),
                				file2M.getAst());            				
                    			
            			final Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            			shell.addControlListener(new ControlAdapter () {
            				public void controlResized (ControlEvent e) {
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
            					if (change) shell.setSize(size);
            				}
            			});
            			
            			shell.pack();
            			shell.open();            				
            		}
            	});
            }
        });
        
        btnClearDiff1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
					public void run () {
						// Resets only the left column's two panes.
						resetText(txtSrc1M);
		            	resetText(txtSrc1N);
					}
				});
            }
        });
        
        btnDiff2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
					public void run () {
						// Needs both ASTs of the right column.
						if(ast2M == null || ast2N == null)
		            		return;
	            	
		            	setDiffedText(txtSrc2M, tree2M, ast2M);
		            	setDiffedText(txtSrc2N, tree2N, ast2N);
					}
				});
            }
        });
        
        btnShowDiff2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
            		public void run () {
            			if(ast2M == null || ast2N == null)
							return;
            			
            			// Right-column variant, with 2M as the first file and 2N as the second.
            			MapSourceFile file1M = new MapSourceFile(ast2M.toString());
            			MapSourceFile file2M = new MapSourceFile(ast2N.toString());
            				
            			file1M.buildBlockCommentLines();
            			file2M.buildBlockCommentLines();
            				
            			LineDiff lineDiff = new LineDiff(file1M, file2M);
            			ArrayList<ArrayList<Integer>> diff = lineDiff.doDiff();
            				
            			file1M.setUnchangedLines(diff.get(0));
            			file2M.setUnchangedLines(diff.get(1));
            				
            			TreeMapper mapper = new TreeMapper(file1M, file2M);
            			mapper.map();            				
            	
            			final Shell shell = new Shell(getDisplay());
            			shell.setText("Change Diff");
            			shell.setLayout(new FillLayout());
            			
            			FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
            			
            			frmDiff.txtSrc1.setText(file1M.getFileContent());
                		frmDiff.txtSrc2.setText(file2M.getFileContent());
                    			
                		setDiffedText(frmDiff.txtSrc1, file1M.getTree(),
                				file1M.getAst());
                		setDiffedText(frmDiff.txtSrc2, file2M.getTree(),
                				file2M.getAst());            				
                    			
            			final Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            			shell.addControlListener(new ControlAdapter () {
            				public void controlResized (ControlEvent e) {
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
            					if (change) shell.setSize(size);
            				}
            			});
            			
            			shell.pack();
            			shell.open();            				
            		}
            	});
            }
        });
        
        btnClearDiff2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getDisplay().syncExec ( new Runnable () {
					public void run () {
						// Resets only the right column's two panes.
						resetText(txtSrc2M);
		            	resetText(txtSrc2N);
					}
				});
            }
        });
        
        btnSync.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                getDisplay().syncExec ( new Runnable () {
    				public void run () {	            
    	            	if(ast2N == null) // sync has not occurred yet
    	            		return;
    	            	
    	            	// setSource assigns ast2N and astSync12 in the same final step, so a
    	            	// non-null ast2N here means synchronize completed for the loaded pair.
    	            	MapSourceFile file1M = new MapSourceFile(astSync12.toString());
    	    			MapSourceFile file2M = new MapSourceFile(ast2N.toString());
    	    				
    	    			file1M.buildBlockCommentLines();
    	    			file2M.buildBlockCommentLines();
    	    				
    	    			LineDiff lineDiff = new LineDiff(file1M, file2M);
    	    			ArrayList<ArrayList<Integer>> diff = lineDiff.doDiff();
    	    				
    	    			file1M.setUnchangedLines(diff.get(0));
    	    			file2M.setUnchangedLines(diff.get(1));
    	    				
    	    			TreeMapper mapper = new TreeMapper(file1M, file2M);
    	    			mapper.map();            				
    	    	
    	    			final Shell shell = new Shell(getDisplay());
    	    			shell.setText("Sync Diff");
    	    			shell.setLayout(new FillLayout());
    	    			
    	    			FrmDiff frmDiff = new FrmDiff(shell, SWT.NONE);
    	    			
    	    			frmDiff.txtSrc1.setText(file1M.getFileContent());
    	        		frmDiff.txtSrc2.setText(file2M.getFileContent());
    	            			
    	        		setDiffedText(frmDiff.txtSrc1, file1M.getTree(),
    	        				file1M.getAst());
    	        		setDiffedText(frmDiff.txtSrc2, file2M.getTree(),
    	        				file2M.getAst());            				
    	            			
    	    			final Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    	    			shell.addControlListener(new ControlAdapter () {
    	    				public void controlResized (ControlEvent e) {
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
    	    					if (change) shell.setSize(size);
    	    				}
    	    			});
    	    			
    	    			shell.pack();
    	    			shell.open();

    	            }
                });
            }
        });
        
        // Double-clicking any of the four labels copies the value from its first line.
        label1M.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent arg0) {}
			
			@Override
			public void mouseDown(MouseEvent arg0) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				copy2Clipboard(label1M);				
			}
		});
        
        label1N.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent arg0) {}
			
			@Override
			public void mouseDown(MouseEvent arg0) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				copy2Clipboard(label1N);
			}
		});
        
        label2M.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent arg0) {}
			
			@Override
			public void mouseDown(MouseEvent arg0) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				copy2Clipboard(label2M);
			}
		});
        
        label2N.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent arg0) {}
			
			@Override
			public void mouseDown(MouseEvent arg0) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				copy2Clipboard(label2N);
			}
		});
	}
	
	/**
	 * Takes the label's first line, splits it on ": " and copies the second field with a leading
	 * slash. Example: "key: x/y" followed by a newline copies "/x/y", and "a: b: c" copies "/b". A
	 * label with no newline copies nothing.
	 */
	private void copy2Clipboard(Label label)
	{
		String content = "";
		int index = label.getText().indexOf('\n');
		
		if(index == -1)
			return;
		
		String[] fields = label.getText().substring(0, index).trim().split(": ");
		
		// nothing to copy while the label holds no "key: value" line
		if(fields.length < 2)
			return;
		
		content = fields[1];
		content = "/" + content;
		
	    // A Clipboard holds native resources, so it is disposed right after the contents are set.
	    Clipboard cb = new Clipboard(getDisplay());
	    TextTransfer textTransfer = TextTransfer.getInstance();	    
	    cb.setContents(new Object[] { content }, new Transfer[] { textTransfer });
	    cb.dispose();		
	}
	
	/**
	 * Flips each pane on its own; the four stay in step because they start with the same setting
	 * and change only here.
	 */
	private void toggleTextWrap()	{
		toggleTextWrap(txtSrc1M);
		toggleTextWrap(txtSrc2M);
		toggleTextWrap(txtSrc1N);
		toggleTextWrap(txtSrc2N);
	}
	
	private void toggleTextWrap(StyledText text)	{
		text.setWordWrap(!text.getWordWrap());
	}
	
	/**
	 * Loads one pair folder. Its name is split on underscores, so for A_B the panes get A_old.java
	 * (1M), A_new.java (1N), B_old.java (2M) and B_new.java (2N). Each is read by
	 * CloneSync.getFileContent, whose element 0 goes to the label and element 1 is parsed.
	 */
	protected void setSource(String path) {
		
		File sub = new File(path);
		String[] pair = sub.getName().split("_");
		
		String[] contents1M = CloneSync.getFileContent
		(new File(sub.getAbsolutePath() + File.separator + 
				pair[0] +
				"_old.java"));
		
		String[] contents1N = CloneSync.getFileContent
		(new File(sub.getAbsolutePath() + File.separator + 
				pair[0] +
				"_new.java"));
		
		String[] contents2M = CloneSync.getFileContent
		(new File(sub.getAbsolutePath() + File.separator + 
				pair[1] +
				"_old.java"));
		
		String[] contents2N = CloneSync.getFileContent
		(new File(sub.getAbsolutePath() + File.separator + 
				pair[1] +
				"_new.java"));
						
		// These locals shadow the fields, so the fields keep their values until the reset below
		// and the final assignments.
		ASTNode ast1M = ASTNodeWrapper.createAST(contents1M[1]);
		label1M.setText(contents1M[0]);
		
		ASTNode ast1N = ASTNodeWrapper.createAST(contents1N[1]);
		label1N.setText(contents1N[0]);

		ASTNode ast2M = ASTNodeWrapper.createAST(contents2M[1]);
		label2M.setText(contents2M[0]);
		
		ASTNode ast2N = ASTNodeWrapper.createAST(contents2N[1]);
		label2N.setText(contents2N[0]);
		
		// This return, and the one after a failed synchronize, skip the assignments at the end of
		// the method. The previous pair's ASTs are dropped first, so the buttons then do nothing.
		this.ast1M = this.ast2M = this.ast1N = this.ast2N = astSync12 = null;
		// If any file fails to parse, the raw file text goes into all four panes and the pair is
		// left unloaded.
		if(ast1M == null || ast1N == null || ast2M == null || ast2N == null)
		{
			txtSrc1M.setText(contents1M[1]);
			txtSrc1N.setText(contents1N[1]);
			txtSrc2M.setText(contents2M[1]);
			txtSrc2N.setText(contents2N[1]);
			
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("JSync");
			mb.setMessage("Error while creating AST!");
			mb.open();
			
			return;
		}		

		// The panes show each AST's printed form, not the file text, and the Show buttons reparse
		// this same printed text.
		txtSrc1M.setText(ast1M.toString());
		txtSrc1N.setText(ast1N.toString());
		txtSrc2M.setText(ast2M.toString());
		txtSrc2N.setText(ast2N.toString());
		
		// Repaints all four panes bold black so that styles from the previous pair do not remain.
		resetTexts();

		// The naming map runs before synchronize. An exception from synchronize leaves the fields
		// null and shows an error.
		CloneMapper cloneMapper = new CloneMapper(ast1M, ast2M, ast1N, ast2N);
		
		cloneMapper.mapNaming();
		try {
			cloneMapper.synchronize();
		} catch (Exception e) {
			
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("JSync");
    		mb.setMessage("Error while synchronizing!");
    		mb.open();
    		
    		return;
		}
		
		// Text form of the synchronized AST, the body of the file written next.
		String sync = ASTNodeWrapper.getContent(cloneMapper.astSync12);

		// write back to file
		PrintStream out;
		try {
			// The synced source is written to <folder>/<folder name>.java. Its first line is the
			// 2N label text, followed by the synced code. A write failure is only printed, and the
			// fields below are still updated.
			out = new PrintStream(new FileOutputStream(sub.getAbsolutePath() + File.separator + sub.getName() + ".java"));
			out.println(contents2N[0]);
			out.print(sync);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The fields take the mapper's own ASTs and child maps, which are the ones the coloring
		// walks use; the mapper must have built a child list for each node those walks reach.
		this.ast1M = cloneMapper.ast1M;
		this.ast2M = cloneMapper.ast2M;
		this.ast1N = cloneMapper.ast1N;
		this.ast2N = cloneMapper.ast2N;
		
		tree1M = cloneMapper.tree1M;
		tree2M = cloneMapper.tree2M;
		tree1N = cloneMapper.tree1N;
		tree2N = cloneMapper.tree2N;
		
		astSync12 = cloneMapper.astSync12;
		
		return;
	}
	
	/**
	 * Pre-order walk over the child map from root. A node with a status property gets a bold range
	 * over its whole source span: 3 or 4 blue, 5 or 6 magenta, any other value black. Children are
	 * painted after their parent, so a child's color replaces the parent's over the child's span,
	 * and nodes without the property leave the existing styles in place.
	 */
	public void setClonedText(StyledText txtSrc, HashMap<ASTNode, ArrayList<ASTNode>> tree, ASTNode root) {
		if(root.getProperty(CloneMapper.propertyCloneMapStatus) != null)
		{
			// The property is stored as an Integer and unboxed here; start and length are the
			// node's character offset and span in its source.
			int status = (Integer) root.getProperty(CloneMapper.propertyCloneMapStatus);
			int start = root.getStartPosition();
			int length = root.getLength();
			
			switch (status) {
			case 3:
			{
				
				StyleRange styleRange = createRange(start, length, COLOR_ADD);
				
				txtSrc.setStyleRange(styleRange);
			}
				
				break;
			case 4:
			{
				
				StyleRange styleRange = createRange(start, length, COLOR_ADD);
				
				txtSrc.setStyleRange(styleRange);
			}
				
				break;
			case 5:
			{
				StyleRange styleRange = createRange(start, length, COLOR_MOD_IN);
				
				txtSrc.setStyleRange(styleRange);				
			}
				
				break;
			case 6:
			{
				StyleRange styleRange = createRange(start, length, COLOR_MOD_IN);
				
				txtSrc.setStyleRange(styleRange);				
			}
				
				break;
			default:
			{
				StyleRange styleRange = createRange(start, length, COLOR_BLACK);
				
				txtSrc.setStyleRange(styleRange);
			}
				
				break;
			}
		}
		
		// The walk requires a list, possibly empty, for every node it reaches; an empty list ends
		// that branch.
		ArrayList<ASTNode> children = tree.get(root);
		
		for (ASTNode child : children)
		{
			setClonedText(txtSrc, tree, child);
		}
	}
	
	/**
	 * Same walk and color mapping as setClonedText, but driven by TreeMapper.propertyStatus. It is
	 * used both on the loaded pair's ASTs and on the MapSourceFile ASTs in the diff windows.
	 */
	public void setDiffedText(StyledText txtSrc, HashMap<ASTNode, ArrayList<ASTNode>> tree, ASTNode root) {
		if(root.getProperty(TreeMapper.propertyStatus) != null)
		{
			int status = (Integer) root.getProperty(TreeMapper.propertyStatus);
			int start = root.getStartPosition();
			int length = root.getLength();
			
			switch (status) {
			case 3:
			{
				
				StyleRange styleRange = createRange(start, length, COLOR_ADD);
				
				txtSrc.setStyleRange(styleRange);
			}
				
				break;
			case 4:
			{
				
				StyleRange styleRange = createRange(start, length, COLOR_ADD);
				
				txtSrc.setStyleRange(styleRange);
			}
				
				break;
			case 5:
			{
				StyleRange styleRange = createRange(start, length, COLOR_MOD_IN);
				
				txtSrc.setStyleRange(styleRange);				
			}
				
				break;
			case 6:
			{
				StyleRange styleRange = createRange(start, length, COLOR_MOD_IN);
				
				txtSrc.setStyleRange(styleRange);				
			}
				
				break;
			default:
			{
				StyleRange styleRange = createRange(start, length, COLOR_BLACK);
				
				txtSrc.setStyleRange(styleRange);
			}
				
				break;
			}
		}
		
		ArrayList<ASTNode> children = tree.get(root);
		
		for (ASTNode child : children)
		{
			setDiffedText(txtSrc, tree, child);
		}
	}
	
	/**
	 * Default View state, applied at construction and on every plain open or Reload.
	 */
	private void resetMenus()	{
		miView1.setSelection(true);
		miViewLate.setSelection(true);
		miView2.setSelection(true);
		miViewT.setSelection(true);
		miViewF.setSelection(true);
		miViewInteresting.setSelection(false);
	}
	
	/**
	 * Applied after new pair text is loaded and on each plain open.
	 */
	private void resetTexts()	{
		resetText(txtSrc1M);
		resetText(txtSrc2M);
		resetText(txtSrc1N);
		resetText(txtSrc2N);
	}
	
	/**
	 * Covers the whole text with one bold black range; on empty text the range has length zero.
	 */
	private void resetText(StyledText text)	{
		text.setStyleRange(createRange(0, text.getText().length(), COLOR_BLACK));
	}
	
	/**
	 * Every range made here is bold with the given foreground; the other StyleRange fields stay at
	 * their defaults.
	 */
	private StyleRange createRange(int start, int length, Color color)
	{
		StyleRange styleRange = new StyleRange();
		
		styleRange.start = start;
		styleRange.length = length;
		styleRange.fontStyle = SWT.BOLD;
		styleRange.foreground = color;
		
		return styleRange;
	}
	
	/**
	 * Filtered listing. Clone revisions found under inconsistencies are kept only if they also
	 * appear in the fix revision list, when that list could be read. Each remaining revision gets
	 * a root item even when none of its pairs pass the filter.
	 */
	private void open(String path, boolean side1, boolean sideLate, boolean side2, boolean syncT, boolean syncF, boolean interesting) {
		
		// Clears the previous listing; pane contents and fields are left as they were.
		treeRevisions.removeAll();
		
		// With no separator in the path the index is -1 and the whole path becomes the name.
		// Example: /d/sys_x gives the name sys_x and the system name sys.
		int index = path.lastIndexOf(File.separator);
		String name = path.substring(index + 1);
    	String[] parts = name.split("_");
    	systemName = parts[0];
    	
    	// read fix revisions from file
    	ArrayList<Integer> fixRevs = CloneSync.getFixRevisions(path + File.separator + ".." + File.separator + systemName + "_fix_bug_revisions.txt");
		
		// read clone revisions from file system
		ArrayList<Integer> cloneRevs = CloneSync.getCloneRevisions(path + File.separator + "inconsistencies");
		
		// A null list skips this step, so every clone revision stays; retainAll compares the boxed
		// revision numbers by value.
		if(fixRevs != null)
			cloneRevs.retainAll(fixRevs);
		
		Collections.sort(cloneRevs); // ascending order
		
		System.out.println(systemName);
		
		for(int rev : cloneRevs)
		{
			System.out.println("\t" + rev);
			
			TreeItem itemRev = new TreeItem(treeRevisions, SWT.NONE);
			// The item text is the bare revision number, which the tree handlers turn back into
			// the folder name.
			itemRev.setText(rev +"");
			
			File dir = new File(path + File.separator + "inconsistencies" + File.separator + rev);			 
			
			File[] files = dir.listFiles();
			// Sorting by path puts A_B before B_A, so of each two-way pair the alphabetically
			// first name is the one examined.
			Arrays.sort(files);
			
			HashSet<String> dupPairs = new HashSet<>();
			
			for(File sub : files)
			{
				// Seeing A_B records B_A, so a later B_A folder is skipped and the pair is listed
				// at most once.
				if(dupPairs.contains(sub.getName()))
					continue;
				 
				String[] pairs = sub.getName().split("_");
				dupPairs.add(pairs[1] + "_" + pairs[0]);
				
				ClonePairSyncInfo info = new ClonePairSyncInfo();
				// A pair whose info.txt cannot be read is not listed.
				boolean done = info.readSyncInfoFile(sub.getAbsolutePath() + File.separator + "info.txt");
				
				// All three must hold. First, a matching side: change 1 and not late-synced with 1
				// checked, late-synced with Late-sync checked, or change 2 with 2 checked. Second,
				// a matching sync result: jSync true with True checked, false with False checked.
				// Third, a non-empty comment when Interesting is checked. Example: change 1,
				// lateSync false, jSync false and an empty comment pass the defaults, but fail
				// once False is unchecked or Interesting is checked.
				if(done)
					done = ((side1 && (info.change == 1) && !info.lateSync) || (sideLate && info.lateSync) || (side2 && info.change == 2)) 
							&& ((syncT && info.jSync) || (syncF && !info.jSync)) 
							&& (!interesting || !info.comment.isEmpty());
				
				if(done)
				{
					TreeItem itemPair = new TreeItem(itemRev, SWT.NONE);
					itemPair.setText(sub.getName());
					
					// Every listed pair passed the filter, so all of them are drawn blue.
					itemPair.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
				}
			}
		}
	}

	/**
	 * Unfiltered listing, used by Open and Reload. It resets the View checks and pane styles, then
	 * lists under each revision only the pairs whose reversed folder is absent.
	 */
	private void open(String path) {
		
		resetMenus();
		resetTexts();
		
		treeRevisions.removeAll();
		
		int index = path.lastIndexOf(File.separator);
		String name = path.substring(index + 1);
    	String[] parts = name.split("_");
    	systemName = parts[0];
		
		// read clone revisions from file system
		ArrayList<Integer> cloneRevs = CloneSync.getCloneRevisions(path + File.separator + "inconsistencies");
		// Revisions are listed in ascending order.
		Collections.sort(cloneRevs); // ascending order
		
		System.out.println(systemName);
		
		for(int rev : cloneRevs)
		{
			System.out.println("\t" + rev);
			
			File dir = new File(path + File.separator + "inconsistencies" + File.separator + rev);			 
			
			File[] files = dir.listFiles();
			Arrays.sort(files);
			
			HashSet<String> dupPairs = new HashSet<>();
			// dupPairs holds the reversed names already seen, and singlePairs the names still
			// without a reverse. Example: folders A_B, A_C and B_A leave only A_C, because B_A
			// matches the recorded reverse and removes A_B.
			HashSet<String> singlePairs = new HashSet<>();
			
			for(File sub : files)
			{
				String[] pairs = sub.getName().split("_");
				
				if(!dupPairs.contains(sub.getName()))
				{
					dupPairs.add(pairs[1] + "_" + pairs[0]);
					singlePairs.add(sub.getName());
				}
				else
				{
					singlePairs.remove(pairs[1] + "_" + pairs[0]);
				}				
			}
			
			// Revisions with no one-sided pair get no tree item.
			if(!singlePairs.isEmpty())
			{
				TreeItem itemRev = new TreeItem(treeRevisions, SWT.NONE);
				itemRev.setText(rev +"");
			
				// Iteration follows HashSet order, so the pairs under a revision are not sorted.
				for(String sub : singlePairs)
				{
					System.out.println("\t\t" + sub);
				
				
					TreeItem itemPair = new TreeItem(itemRev, SWT.NONE);
					itemPair.setText(sub);
				
					ClonePairSyncInfo info = new ClonePairSyncInfo();
					boolean done = info.readSyncInfoFile(dir.getAbsolutePath() + File.separator + sub + File.separator + "info.txt");
				
					// Blue marks pairs whose info.txt could be read; the others keep the default
					// color.
					if(done)
					{
						itemPair.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
					}
				}
			}
		}
	}
	
	/**
	 * Standalone entry point: one FillLayout shell hosts this composite, is maximized, and runs
	 * the usual SWT event loop until the shell is disposed.
	 */
	public static void main(String[] args) {	
		Display display = new Display();
		final Shell shell = new Shell(display);
		shell.setText("JSync");
		shell.setLayout(new FillLayout());

		new FrmClone1Side(shell, SWT.NONE);

		// The minimum is the full layout's preferred size, taken before maximizing; the listener
		// keeps the window from being resized below it.
		final Point minimum = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		shell.addControlListener(new ControlAdapter () {
			public void controlResized (ControlEvent e) {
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
				if (change) shell.setSize(size);
			}
		});

		shell.setMaximized(true);

		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Releases the Display once the loop ends, after the shell is gone.
		display.dispose();
	}

}
