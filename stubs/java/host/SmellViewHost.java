/*
 * A stand-in for the Eclipse host of the smell view, not the workbench itself: it does the host's
 * part and no more. It opens a shell with the table that monitor.views.SmellView sets up, creates
 * the Analysis.ResListener with it, delivers one resource change event whose delta names a changed
 * Java file, and prints the table's rows. The event, delta, file and project are plain stand-ins
 * answering just what the listener and Analysis.ResourceVistor ask.
 *
 * ./run host.SmellViewHost <project folder> <changed .java file in it>
 */
package host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.function.Function;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

import Analysis.ResListener;
import monitor.views.SmellView;

public class SmellViewHost {
	public static void main(String[] args) {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		TableViewer viewer = SmellView.createViewer(shell);
		ResListener listener = new ResListener(viewer);
		listener.resourceChanged(event(IResourceChangeEvent.POST_CHANGE, new File(args[0]), args[1], IResourceDelta.CHANGED));
		System.out.print(rows(viewer));
		shell.dispose();
	}

	/** The table's rows, a line each, the columns split by tabs. */
	public static String rows(TableViewer viewer) {
		StringBuilder sb = new StringBuilder();
		for (TableItem item : viewer.getTable().getItems()) {
			for (int i = 0; i < viewer.getTable().getColumnCount(); i++)
				sb.append(i == 0 ? "" : "\t").append(item.getText(i));
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * An event of the type whose delta holds the project and, below it, the file (a path in the
	 * project) with the kind of change.
	 */
	public static IResourceChangeEvent event(int type, File projectFolder, String file, int kind) {
		HashMap<String, Function<Object[], Object>> project = new HashMap<>();
		project.put("getType", a -> IResource.PROJECT);
		project.put("getLocation", a -> Path.fromOSString(projectFolder.getAbsolutePath()));
		IProject iproject = standIn(IProject.class, project);

		HashMap<String, Function<Object[], Object>> resource = new HashMap<>();
		resource.put("getType", a -> IResource.FILE);
		resource.put("getFileExtension", a -> file.substring(file.lastIndexOf('.') + 1));
		resource.put("getProject", a -> iproject);
		resource.put("getLocation", a -> Path.fromOSString(new File(projectFolder, file).getAbsolutePath()));
		IResourceDelta fileDelta = delta(standIn(IFile.class, resource), kind, null);

		HashMap<String, Function<Object[], Object>> event = new HashMap<>();
		event.put("getType", a -> type);
		event.put("getDelta", a -> delta(iproject, IResourceDelta.CHANGED, fileDelta));
		return standIn(IResourceChangeEvent.class, event);
	}

	// a delta visited as the workspace visits one: itself, then its child when it goes on
	private static IResourceDelta delta(IResource resource, int kind, IResourceDelta child) {
		HashMap<String, Function<Object[], Object>> delta = new HashMap<>();
		delta.put("getResource", a -> resource);
		delta.put("getKind", a -> kind);
		IResourceDelta[] self = new IResourceDelta[1];
		delta.put("accept", a -> {
			try {
				if (((IResourceDeltaVisitor) a[0]).visit(self[0]) && child != null)
					child.accept((IResourceDeltaVisitor) a[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return null;
		});
		return self[0] = standIn(IResourceDelta.class, delta);
	}

	@SuppressWarnings("unchecked")
	private static <T> T standIn(Class<T> type, HashMap<String, Function<Object[], Object>> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Function<Object[], Object> answer = answers.get(method.getName());
			if (answer == null)
				throw new UnsupportedOperationException(method.getName());
			return answer.apply(args);
		});
	}
}
