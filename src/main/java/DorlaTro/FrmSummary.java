/*
 * Holds a single StyledText, created with no style bits, inside a composite that uses a one-column
 * GridLayout.
 */
package DorlaTro;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FrmSummary extends Composite {

	StyledText text;
	public FrmSummary(Composite parent, int style) {
		super(parent, style);
		
		text = new StyledText(this, SWT.NONE);
		super.setLayout(new GridLayout());
	}

}
