package Analysis;

import java.util.Collections;
import java.util.List;

import monitor.views.SmellComparator;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import Detectors.DuplicatedCodeDector;
import Smells.Smell;
import drasalor.Main;
import util.FileIO;

/**
 * Visits a workspace change: each Java file added or changed is parsed and its project checked for
 * duplicated code; what is found replaces the shared smell list, and the table shows it.
 */
public class ResourceVistor implements IResourceDeltaVisitor {
	public static List<Smell> SmellList;
	/** background colours of the rows, one per clone group */
	private static final int[] COLOURS = {SWT.COLOR_WHITE, SWT.COLOR_YELLOW, SWT.COLOR_CYAN, SWT.COLOR_GREEN,
			SWT.COLOR_GRAY, SWT.COLOR_MAGENTA};

	private TableViewer viewer;

	public ResourceVistor(List<Smell> smells, TableViewer viewer) {
		SmellList = smells;
		this.viewer = viewer;
	}

	public boolean visit(IResourceDelta delta) {
		IResource resource = delta.getResource();
		if (resource.getType() != IResource.FILE)
			return true;
		if ((delta.getKind() == IResourceDelta.ADDED || delta.getKind() == IResourceDelta.CHANGED)
				&& "java".equals(resource.getFileExtension())) {
			Main.applicationPath = resource.getProject().getLocation().toOSString();
			ASTParser parser = ASTParser.newParser(AST.JLS3);
			parser.setSource(FileIO.readStringFromFile(resource.getLocation().toOSString()).toCharArray());
			List<Smell> smells = new DuplicatedCodeDector(resource, (CompilationUnit) parser.createAST(null)).DetectSmells();
			if (DuplicatedCodeDector.hasIdentified) {
				Collections.sort(smells, new SmellComparator());
				SmellList = smells;
				viewer.getControl().getDisplay().syncExec(() -> {
					viewer.setInput(smells);
					viewer.refresh();
					ChangeColor(viewer.getTable());
				});
			}
		}
		return false;
	}

	/**
	 * Gives the rows of one clone group (one description) the same background.
	 */
	public static void ChangeColor(Table table) {
		for (TableItem item : table.getItems())
			item.setBackground(table.getDisplay().getSystemColor(
					COLOURS[Math.abs(item.getText(4).hashCode()) % COLOURS.length]));
	}
}
