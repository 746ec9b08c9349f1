package DorlaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import support.Work;

/** The two windows under Xvfb, driven through the methods that their menu and tree call. */
public class WindowsTest {
	static Object field(Composite window, String name) throws Exception {
		Field field = window.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(window);
	}

	// the revisions with their pairs, as the tree lists them
	static String listed(Composite window) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (TreeItem rev : ((Tree) field(window, "treeRevisions")).getItems()) {
			sb.append(rev.getText()).append(":");
			for (TreeItem pair : rev.getItems())
				sb.append(" ").append(pair.getText())
						.append(pair.getForeground().equals(window.getDisplay().getSystemColor(SWT.COLOR_BLUE)) ? "*" : "");
			sb.append(";");
		}
		return sb.toString();
	}

	static Shell shell() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		return shell;
	}

	// opens the system folder through the method that File > Open calls, then loads pair 1_2
	static Composite openAndLoad(Composite window, String system, String listed) throws Exception {
		String path = new File(system).getAbsolutePath();
		Field data = window.getClass().getDeclaredField("cloneDataPath");
		data.setAccessible(true);
		data.set(window, path);
		Method open = window.getClass().getDeclaredMethod("open", String.class);
		open.setAccessible(true);
		Work.out(() -> open.invoke(window, path));
		assertEquals(listed, listed(window));
		// a double click on the tree with nothing selected opens nothing
		((Tree) field(window, "treeRevisions")).deselectAll();
		((Tree) field(window, "treeRevisions")).notifyListeners(SWT.MouseDoubleClick, new Event());
		new File(system + "/inconsistencies/12/1_2/1_2.java").delete();
		window.getClass().getDeclaredMethod("setSource", String.class).invoke(window, path + "/inconsistencies/12/1_2");
		assertTrue(((StyledText) field(window, "txtSrc2M")).getText(), ((StyledText) field(window, "txtSrc2M")).getText().contains("int count("));
		assertTrue(Work.read(system + "/inconsistencies/12/1_2/1_2.java").contains("System.out.println(acc);"));
		return window;
	}

	// sets the View checks as a click on each would
	static void check(Composite window, boolean selected, String... items) throws Exception {
		for (String item : items)
			((MenuItem) field(window, item)).setSelection(selected);
	}

	@Test
	public void frmCloneSyncOpensLoadsAndFilters() throws Exception {
		Shell shell = shell();
		Composite window = openAndLoad(new FrmCloneSync(shell, SWT.NONE), SyncData.system("window"),
				"12: 1_2* 3_4*;15: 5_6;");
		// View: late-synced pairs whose sync is true
		check(window, false, "miView1", "miView2", "miViewF");
		Method filtered = FrmCloneSync.class.getDeclaredMethod("open");
		filtered.setAccessible(true);
		Work.out(() -> filtered.invoke(window));
		assertEquals("12: 1_2*;15:;", listed(window));
		// Inconsistencies: Name alone matches no pair flagged S
		check(window, true, "miNI");
		Work.out(() -> filtered.invoke(window));
		assertEquals("12:;15:;", listed(window));
		shell.dispose();
	}

	@Test
	public void frmClone1SideOpensLoadsAndFilters() throws Exception {
		Shell shell = shell();
		Composite window = openAndLoad(new FrmClone1Side(shell, SWT.NONE), SyncData.system("window1"),
				"12: 3_4*;15: 5_6;20: 7_8;");
		// View: 2-side pairs, true or false
		Method filtered = FrmClone1Side.class.getDeclaredMethod("open", String.class, boolean.class, boolean.class,
				boolean.class, boolean.class, boolean.class, boolean.class);
		filtered.setAccessible(true);
		String path = new File("window1/sys_30_locations").getAbsolutePath();
		Work.out(() -> filtered.invoke(window, path, false, false, true, true, true, false));
		assertEquals("12: 3_4*;15:;", listed(window));
		shell.dispose();
	}
}
