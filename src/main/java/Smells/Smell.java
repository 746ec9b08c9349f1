package Smells;

/**
 * One smell as the view's table shows it: its kind, the file, the start and end line and a
 * description.
 */
public class Smell {
	private String kind;
	private String file;
	private int startLine;
	private int endLine;
	private String description;

	public Smell(String kind, String file, int startLine, int endLine, String description) {
		this.kind = kind;
		this.file = file;
		this.startLine = startLine;
		this.endLine = endLine;
		this.description = description;
	}

	public String getKind() {
		return kind;
	}

	public String getFile() {
		return file;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	public String getDescription() {
		return description;
	}
}
