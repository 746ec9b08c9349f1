package DorlaTro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * ClonePairSyncInfo Class
 * Store synchronization information of one clone pair
 * 
 * @change			Number of changes			Protocol: 1 or 2 
 * @inconsistent	The types of inconsistency	Protocol: S, N, L or any combination of them
 * @Sync			The status of synchronization	Protocol: 2T, 2F, 1T, 1F 
 * @Locations		Number of inconsistent locations
 * @Correct			Number of correctly synced locations
 * @Miss			Number of missing locations
 */
public class ClonePairSyncInfo {
	public int revision;
	public int id1;
	public int id2;
	public int change;
	public String inconsistent;
	public boolean lateSync = false;
	public boolean jSync = false;
	public int locations;
	public int correct;
	public int miss;
	public String comment = "";
	
	/**
	 * Expects four header lines, then Change, Inconsistent, Sync, Locations, Correct and Miss as
	 * "Key: value" lines, then the Comment text.
	 */
	public boolean readSyncInfoFile(String infoFileName) {
		boolean done = true;
		try {
			BufferedReader in = new BufferedReader(new FileReader(infoFileName));
			String line = "";
			
			// Read and skip the first 4 lines of comments
			for (int i=0; i<4; i++) {
				in.readLine();
			}
			
			// Extract the relevant info
			// 1. Change
			line = in.readLine();
			String [] token = line.split(":");
			// A blank value marks the pair as unchecked (returns false) but reading goes on; a
			// value that is not a number throws NumberFormatException, which is not caught.
			if (token.length < 2 || token[1].trim().isEmpty()) 
				done = false;
			else
				change = Integer.parseInt(token[1].trim());
			
			// 2. Inconsistent
			line = in.readLine();
			token = line.split(":");
			if (token.length < 2 || token[1].trim().isEmpty())
				done = false;
			else
				inconsistent = token[1].trim().toUpperCase();
			
			// 3. Sync
			line = in.readLine();
			token = line.split(":");
			if (token.length < 2 || token[1].trim().isEmpty())
				done = false;
			else {
				// A 2T or 2F sync on a one-side change counts as late sync; T means correctly
				// synced, and lowercase t is also accepted.
				lateSync = (change == 1) && token[1].trim().contains("2");
				jSync = token[1].trim().toUpperCase().contains("T");
			}
				
			
			// 4. Locations
			line = in.readLine();
			token = line.split(":");
			if (token.length < 2 || token[1].trim().isEmpty())
				done = false;
			else 
				locations = Integer.parseInt(token[1].trim());
			
			// 5. Correct
			line = in.readLine();
			token = line.split(":");
			if (token.length < 2 || token[1].trim().isEmpty())
				done = false;
			else
				correct = Integer.parseInt(token[1].trim());
			
			// 6. Miss
			line = in.readLine();
			token = line.split(":");
			if (token.length < 2 || token[1].trim().isEmpty())
				done = false;
			else
				miss = Integer.parseInt(token[1].trim());
			
			// 7. Comment
			while ((line = in.readLine()) != null)
				comment += line + "\r\n";
			
			// Removes the "Comment:" prefix, which is always on the first collected line; a file
			// missing that line throws StringIndexOutOfBoundsException.
			comment = comment.substring("Comment:".length()).trim();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			done = false;
		} 
		return done;
	}
}
