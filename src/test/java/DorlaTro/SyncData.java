package DorlaTro;

import support.Work;

/** Clone sources in the files' format, and a system folder of clone pairs. */
class SyncData {
	static final String ONE_M = "int total(int[] values) {\n	int sum = 0;\n	int max = 0;\n"
			+ "	for (int i = 0; i < values.length; i++) {\n		sum += values[i];\n	}\n	return sum;\n}";
	static final String TWO_M = "int count(int[] items) {\n	int acc = 0;\n	int top = 0;\n"
			+ "	for (int k = 0; k < items.length; k++) {\n		acc += items[k];\n	}\n	return acc;\n}";
	/** clone 1 gains a statement */
	static final String ONE_N_ADDED = ONE_M.replace("	return sum;", "	System.out.println(sum);\n	return sum;");
	static final String TWO_N_ADDED = TWO_M.replace("	return acc;", "	System.out.println(acc);\n	return acc;");

	/** a clone file: three header lines, a separator, the code */
	static void source(String path, String code) throws Exception {
		Work.write(path, "file: src/" + path.replaceAll(".*/", "") + "\nrev: 12\nlines: 1-9\n----\n" + code + "\n");
	}

	static String info(String change, String inconsistent, String sync) {
		return "#Change = 1 | 2\r\n#Inconsistent = No | {S, N, L}\r\n#Sync = 2T | 2F | 1T | 1F\r\n\r\n"
				+ "Change: " + change + "\r\nInconsistent: " + inconsistent + "\r\nSync: " + sync + "\r\n"
				+ "Locations: 2\r\nCorrect: 1\r\nMiss: 1\r\nComment: seen";
	}

	static void pair(String system, int rev, String ids, String info) throws Exception {
		String[] id = ids.split("_");
		String dir = system + "/inconsistencies/" + rev + "/" + ids + "/";
		source(dir + id[0] + "_old.java", ONE_M);
		source(dir + id[0] + "_new.java", ONE_N_ADDED);
		source(dir + id[1] + "_old.java", TWO_M);
		source(dir + id[1] + "_new.java", TWO_M);
		if (info != null)
			Work.write(dir + "info.txt", info);
	}

	/**
	 * <root>/sys_30_locations: revision 12 with 1_2 (1-side, S, late sync 2T) and its mirror 2_1,
	 * 3_4 (2-side, N L, 2F); revision 15 with 5_6 (unchecked); revision 20 (unchecked), no fix revision.
	 */
	static String system(String root) throws Exception {
		String system = root + "/sys_30_locations";
		pair(system, 12, "1_2", info("1", "S", "2T"));
		pair(system, 12, "2_1", info("1", "S", "2T"));
		pair(system, 12, "3_4", info("2", "N L", "2F"));
		pair(system, 15, "5_6", info("", "", ""));
		pair(system, 20, "7_8", info("", "", ""));
		Work.write(root + "/sys_fix_bug_revisions.txt", "12 15\n");
		return system;
	}
}
