package sk.melvadex.utils;

public class StringFunctions
{
	/**
	 * Capitalizes the first letter of each space separated word
	 */
	public static String wordCapitalize(String p_Text)
	{
		StringBuilder builder = new StringBuilder(p_Text.length());
		boolean bWordStart = true;
		for (char c : p_Text.toCharArray())
		{
			builder.append(bWordStart ? Character.toUpperCase(c) : c);
			// Only a space starts a new word; tabs and line breaks do not.
			bWordStart = c == ' ';
		}
		return builder.toString();
	}
}
