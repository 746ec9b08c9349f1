/*
 * Builds a side-by-side viewer. It installs a menu bar with Exit and Wrap Text items on the
 * parent's shell. A horizontal SashForm splits the area into two read-only, scrollable StyledText
 * panes, which callers fill through the public txtSrc1 and txtSrc2 fields. Wrap Text switches word
 * wrap in both panes at once.
 */
package DorlaTro;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class FrmDiff extends Composite {
	/**
	 * This initializer runs after the Composite constructor has attached the widget, so getShell()
	 * already returns the shell whose menu bar is replaced in the constructor.
	 */
	private Menu menuBar = new Menu (getShell (), SWT.BAR);
	private MenuItem menuWrapText, menuExitItem;
	public StyledText txtSrc1, txtSrc2;
	
	public FrmDiff(Composite parent, int style) {
		super(parent, style);	
		
		menuExitItem = new MenuItem(menuBar, SWT.PUSH);
		menuExitItem.setText("E&xit");
		// The item's checked state is never read. Each pane flips its own wrap flag, so the panes
		// stay in step only because both start unwrapped and always flip together.
		menuWrapText = new MenuItem(menuBar, SWT.CHECK);
		menuWrapText.setText("&Wrap Text");
		
		menuExitItem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				getShell().close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				getShell().close();
			}
		});
		menuWrapText.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				toggleTextWrap();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				toggleTextWrap();				
			}
		});
		
		// Replaces whatever menu bar the shell had before.
		parent.getShell().setMenuBar(menuBar);
				
		GridLayout gridLayout= new GridLayout();
		super.setLayout(gridLayout);
		
		// Children are placed left to right in creation order, so txtSrc1 is the left pane and
		// txtSrc2 the right one, with a draggable divider between them.
		SashForm frmMain= new SashForm(this, SWT.HORIZONTAL);
		frmMain.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		txtSrc1 = new StyledText(frmMain, SWT.READ_ONLY | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER);		
		txtSrc1.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		txtSrc2 = new StyledText(frmMain, SWT.READ_ONLY | SWT.V_SCROLL
		| SWT.H_SCROLL | SWT.BORDER);
		txtSrc2.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	private void toggleTextWrap() {		
		toggleTextWrap(txtSrc1);
		toggleTextWrap(txtSrc2);
	}
	
	private void toggleTextWrap(StyledText text) {
		// Inverts the current setting, so two selections return the pane to its original state.
		text.setWordWrap(!text.getWordWrap());
	}
}
