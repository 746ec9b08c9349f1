/*
 * Keeps a shared smell list and table viewer in static fields. The constructor shows any existing
 * smells, sorted with SmellComparator. Each post-change resource event is walked with a
 * ResourceVistor built from those fields, and the visitor's static SmellList then replaces the
 * shared list.
 */
package Analysis;

import Smells.Smell;

import java.util.Collections;
import java.util.List;

import monitor.views.SmellComparator;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.TableViewer;

public class ResListener implements IResourceChangeListener { 
	public static List<Smell> SmellList ;
	public static TableViewer viewer;
	
	public ResListener(TableViewer view){
		viewer = view;
		
		if(SmellList!=null && SmellList.size() >0){
			
			Collections.sort(SmellList,new SmellComparator());

			viewer.setInput(SmellList);
			
			ResourceVistor.ChangeColor(viewer.getTable());
			viewer.refresh();
			
		}
		
		
	}
	
	public void resourceChanged(IResourceChangeEvent event) {
			
		if (event.getType() != IResourceChangeEvent.POST_CHANGE)
			return;
		
		IResourceDelta rootDelta = event.getDelta();
		
		ResourceVistor visitor = new ResourceVistor(SmellList,viewer);
		try {
			rootDelta.accept(visitor);
			
			// The visitor's list is copied back only when accept finishes without a CoreException.
			SmellList = ResourceVistor.SmellList;
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
	
		
	}
}
