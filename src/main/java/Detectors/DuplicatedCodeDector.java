/*
 * Reports duplicated-code smells by running drasalor's Main.detectClones. Runs are throttled by
 * static state shared across all instances, so a real run happens at most once every two minutes.
 * hasIdentified records whether the latest call found any smells.
 */
package Detectors;

import Smells.Smell;

import drasalor.Main;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class DuplicatedCodeDector extends Detector {
	private static long lasttime = 0;
	public static boolean hasIdentified = false;
	
	public DuplicatedCodeDector(IResource iresource, CompilationUnit Punit) {
		super(iresource, Punit);		
	}

	@Override
	public List<Smell> DetectSmells() {
		List types=unit.types();		
		smells = new ArrayList<Smell>();
		
		for (Object object : types) {
			// Only TypeDeclaration entries can trigger a run; other kinds of top-level type are
			// skipped.
			if (!(object instanceof TypeDeclaration)) continue;
			
			TypeDeclaration typeDec = (TypeDeclaration)object;
			
			long curtime = (new Date()).getTime();
			// The first call always runs because lasttime starts at 0. A call 90 seconds after a
			// run gives 90000 < 120000, so it returns what this call found so far (an empty list
			// unless an earlier type of the unit ran). Since lasttime is unchanged, the window is
			// measured from the last real run.
			if (curtime - lasttime < 2*60*1000) {
				hasIdentified = smells.size() > 0;
				return smells;
			}
			
			Main m = new Main();
			// detectClones takes no argument from typeDec, and its result replaces smells.
			smells = m.detectClones();
			
			if (smells.size() > 0)
				hasIdentified = true;
			else
				hasIdentified = false;
			
			// Updated only after an actual run.
			lasttime = curtime;

		}
		
		return smells;
	}

	private void removeDuplicatedSmells(List<Smell> smells) {
		
	}
}
