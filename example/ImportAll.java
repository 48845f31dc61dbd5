/*
 * Calls DataImport.run repeatedly, printing each call's row count per table and its counts map,
 * then parses the two remaining counts and passes them to the next call; it stops once both are
 * zero.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import britelin.DataImport;

/**
 * The caller's part: calls DataImport.run() with the counts that the previous call returned,
 * until both are "0".
 * Arguments: connectionString v4Path jarPath importDirPath
 */
public class ImportAll {

	public static void main(String[] args) throws Exception {
		// Zero for both counts makes the first call start from the beginning.
		int remainingTableNum = 0;
		int remainingRecodeNum = 0;
		int call = 0;
		do {
			HashMap<String, HashMap> ret = DataImport.run(args[0], args[1], args[2], args[3], File.separator, remainingTableNum, remainingRecodeNum);
			System.out.println("Call " + (++call) + ":");
			for (Map.Entry<?, ?> table : ((HashMap<?, ?>)ret.get("data")).entrySet()) {
				System.out.println("\t" + table.getKey() + ": " + ((ArrayList<?>)table.getValue()).size() + " rows");
			}
			HashMap<?, ?> counts = ret.get("counts");
			System.out.println("\tcounts: " + counts);
			// The counts come back as Strings; Integer.parseInt throws NumberFormatException if a
			// key is missing.
			remainingTableNum = Integer.parseInt((String)counts.get("remainingTableNum"));
			remainingRecodeNum = Integer.parseInt((String)counts.get("remainingRecodeNum"));
		} while (remainingTableNum != 0 || remainingRecodeNum != 0);
	}
}
