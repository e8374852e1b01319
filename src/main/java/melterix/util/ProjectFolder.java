package melterix.util;

import java.io.File;

public class ProjectFolder{

	private String name;

public ProjectFolder() {
	name = "Melterix";
}
	
/**
 * Takes the second-to-last path segment, so "/a/Melterix/x.mp4" gives "Melterix". At least two
 * segments are required.
 */
public ProjectFolder(String folder) {
		String[] parts = folder.split(File.separator);
		name = parts[parts.length-2];
	}

	public String getName() {
		return name;
	}
}
