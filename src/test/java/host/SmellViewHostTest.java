/*
 * Runs SmellViewHost on the project of MainTest.writeProject with A.java changed, and expects one
 * Duplicated Code row per fragment of its clone group. It then feeds ResListener further resource
 * events and checks that the static SmellList remains the same object each time.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import Analysis.ResListener;
import Smells.Smell;
import monitor.views.SmellView;
import drasalor.MainTest;
import support.Work;

public class SmellViewHostTest {
	@Test
	public void aChangedJavaFileShowsTheClonesOfItsProject() throws Exception {
		MainTest.writeProject("smells");
		// a second top-level class in the file keeps what the first one found
		Work.write("smells/p/A.java", Work.read("smells/p/A.java") + "class A2 {\n}\n");
		String sep = File.separator;
		String rows = Work.out(() -> SmellViewHost.main(new String[] {"smells", "p/A.java"}));
		// Group numbers may differ between runs, so each is replaced before comparing; start and
		// end lines count from one.
		assertEquals("Duplicated Code\tp" + sep + "A.java\t4\t14\tClone group 1 of 3 fragments\n"
				+ "Duplicated Code\tp" + sep + "B.java\t3\t13\tClone group 1 of 3 fragments\n"
				+ "Duplicated Code\tp" + sep + "B.java\t15\t25\tClone group 1 of 3 fragments\n",
				rows.replaceAll("group \\d+", "group 1"));
		List<Smell> found = ResListener.SmellList;

		// within two minutes the detection is not run again, and the list stays
		ResListener listener = new ResListener(SmellView.createViewer(new Shell()));
		listener.resourceChanged(SmellViewHost.event(IResourceChangeEvent.POST_CHANGE, new File("smells"), "p/B.java",
				IResourceDelta.CHANGED));
		// assertSame checks that the list was not replaced, not only that it holds equal rows.
		assertSame(found, ResListener.SmellList);
		// other events and removed files change nothing
		listener.resourceChanged(SmellViewHost.event(IResourceChangeEvent.PRE_BUILD, new File("smells"), "p/A.java",
				IResourceDelta.ADDED));
		listener.resourceChanged(SmellViewHost.event(IResourceChangeEvent.POST_CHANGE, new File("smells"), "p/Gone.java",
				IResourceDelta.REMOVED));
		assertSame(found, ResListener.SmellList);
		assertEquals(3, found.size());
	}
}
