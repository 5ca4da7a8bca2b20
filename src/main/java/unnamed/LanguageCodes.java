/*
 * Converts between ten language names and the indices 0 to 9, using the same order in both
 * directions.
 */
package unnamed;

public final class LanguageCodes {

	public static int languageIndex(String s) {
		if (s.equals("English"))
			return 0;
		if (s.equals("Hindi"))
			return 1;
		if (s.equals("Marathi"))
			return 2;
		if (s.equals("Gujarati"))
			return 3;
		if (s.equals("Punjabi"))
			return 4;
		if (s.equals("Bengali"))
			return 5;
		if (s.equals("Kannada"))
			return 6;
		if (s.equals("Telugu"))
			return 7;
		if (s.equals("Tamil"))
			return 8;
		// Matching is exact and case-sensitive. Any other name gives 0, the same as English.
		return s.equals("Malayalam") ? 9 : 0;
	}

	public static String languageName(int i) {
		switch (i) {
		case 0:
			return "English";
		case 1:
			return "Hindi";
		case 2:
			return "Marathi";
		case 3:
			return "Gujarati";
		case 4:
			return "Punjabi";
		case 5:
			return "Bengali";
		case 6:
			return "Kannada";
		case 7:
			return "Telugu";
		case 8:
			return "Tamil";
		case 9:
			return "Malayalam";
		}
		return "Unknown";
	}
}
