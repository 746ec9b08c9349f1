/*
 * Shows the found smells in a five-column table and keeps it up to date. createPartControl builds
 * the viewer first, then registers a workspace listener that is handed that viewer and is told
 * only of post-change events; dispose unregisters it. The label provider turns each Smell into the
 * text of one column.
 */
package monitor.views;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

import Analysis.ResListener;
import Smells.Smell;

/**
 * The smell view: a table of the smells that the workspace listener finds.
 */
public class SmellView extends ViewPart {
	public static final String ID = "monitor.views.SmellView";
	/**
	 * The order must match the indexes in getColumnText; ResourceVistor.ChangeColor colours rows
	 * by the text of column 4, the description.
	 */
	static final String[] COLUMNS = {"Smell", "File", "Start", "End", "Description"};

	private TableViewer viewer;
	private ResListener listener;

	public void createPartControl(Composite parent) {
		viewer = createViewer(parent);
		// The viewer must exist first, since the listener updates the table through it.
		listener = new ResListener(viewer);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
	}

	/**
	 * The table with a column for each field of a smell, on an array of smells.
	 */
	public static TableViewer createViewer(Composite parent) {
		TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		for (String name : COLUMNS) {
			TableColumn column = new TableColumn(viewer.getTable(), SWT.LEFT);
			column.setText(name);
			column.setWidth(name.equals("Description") ? 200 : 100);
		}
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		// Accepts the List of smells that ResourceVistor passes to setInput.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new SmellLabelProvider());
		return viewer;
	}

	static class SmellLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Smell smell = (Smell) element;
			switch (columnIndex) {
			case 0:
				return smell.getKind();
			case 1:
				return smell.getFile();
			case 2:
				return "" + smell.getStartLine();
			case 3:
				return "" + smell.getEndLine();
			// Column 4 and any higher index show the description.
			default:
				return smell.getDescription();
			}
		}
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		// Without this the listener would outlive the view and keep refreshing a disposed table.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		super.dispose();
	}
}
