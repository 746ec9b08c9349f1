/*
 * Base class for smell detectors. It keeps the resource and parsed compilation unit given at
 * construction, and subclasses produce their smells through DetectSmells.
 */
package Detectors;

import Smells.Smell;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.dom.CompilationUnit;

public abstract  class Detector {
	protected CompilationUnit unit;
	protected IResource resource;
	/**
	 * The constructor leaves this unset; subclasses assign it.
	 */
	protected List<Smell> smells;
	public String path;
	
	public Detector(IResource iresource, CompilationUnit Punit) {
		unit = Punit;
		resource = iresource;
	}
	public abstract List<Smell> DetectSmells();
}
