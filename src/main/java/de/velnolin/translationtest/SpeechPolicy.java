/*
 * Turns usernames and chat messages into text a speech engine can read aloud, and picks the speech
 * language. username orders the name candidates by privacy mode. spokenUsername makes the same
 * choice, but first strips long digit codes and then cleans the name with cleanDisplayName in
 * display mode or with cleanSpeech otherwise. message cuts content into URLs, mentions, dates and
 * versions, which are spoken as bare units, and the prose between them. The prose gets emoticon
 * removal, MathSpeech.normalize for the destination language and cleanSpeech with punctuation
 * kept. Every method is static, and the only shared state is the precompiled NAME_NUMBERS pattern.
 */
package de.velnolin.translationtest;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpeechPolicy
{
	/**
	 * Matches a digit run plus any groups of a separator and exactly three digits, so "12,345" or
	 * "1 000 000" is one match. The lookahead stops "1,2345" from grouping, so it yields the
	 * separate matches "1" and "2345".
	 */
	private static final Pattern NAME_NUMBERS = Pattern.compile(
			"\\p{Nd}+(?:[.,'\u2019\u2018\u02BC \\u00A0\\u202F\\u2009]\\p{Nd}{3}(?!\\p{Nd}))*");

	/**
	 * Returns the first candidate that is not null or blank, trimmed. Privacy "display" tries
	 * displayName first; any other value, null included, tries handle first. unknown is the last
	 * fallback, and "" is returned only when all three are blank.
	 */
	static String username(String handle, String displayName, String unknown, String privacy)
	{
		for (String name : "display".equals(privacy)
				? new String[] { displayName, handle, unknown }
				: new String[] { handle, displayName, unknown })
		{
			if (name != null && !name.trim().isEmpty())
			{
				return name.trim();
			}
		}
		return "";
	}

	/** Remove long numeric codes from display names without reading every large number */
	static String stripLongNameNumbers(String name)
	{
		if (name == null)
		{
			return "";
		}
		Matcher matcher = NAME_NUMBERS.matcher(name);
		StringBuffer stripped = new StringBuffer();
		while (matcher.find())
		{
			String number = matcher.group();
			// Only decimal digits are counted, not separators. "12,345" has five and is removed,
			// while "1,234" has four and stays as it was.
			if (number.codePoints().filter(codePoint -> Character.getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER)
					.count() >= 5)
			{
				number = "";
			}
			matcher.appendReplacement(stripped, Matcher.quoteReplacement(number));
		}
		// Copies the text after the last match; without it the end of the name would be lost.
		matcher.appendTail(stripped);
		return stripped.toString();
	}

	static String spokenUsername(String handle, String displayName, String unknown, String privacy)
	{
		// Any mode other than "display" reuses username with "account", so the handle is preferred
		// and punctuation is dropped.
		if (!"display".equals(privacy))
		{
			return cleanSpeech(stripLongNameNumbers(username(handle, displayName, unknown, "account")), false);
		}
		// Candidates are tested in cleaned form without long numbers, so a display name made only
		// of emoji, symbols or a long numeric code falls through to the handle.
		if (!cleanDisplayName(stripLongNameNumbers(displayName)).isEmpty())
		{
			return cleanDisplayName(stripLongNameNumbers(displayName));
		}
		if (!cleanSpeech(stripLongNameNumbers(handle), false).isEmpty())
		{
			return cleanSpeech(stripLongNameNumbers(handle), false);
		}
		// The exact placeholder "Unknown" is never spoken; any other unknown label is cleaned like
		// a display name.
		return "Unknown".equals(unknown) ? "" : cleanDisplayName(stripLongNameNumbers(unknown));
	}

	/** Keep a spoken display name and remove badges, bracketed parts, symbols and emoji */
	static String cleanDisplayName(String name)
	{
		StringBuilder words = new StringBuilder();
		if (name == null)
		{
			return "";
		}
		// Keycap sequences are removed as a whole.
		String withoutEmojiSequences = name.replaceAll("[0-9#*]\\uFE0F?\\u20E3", " ");
		StringBuilder decoratedWithoutEmoji = new StringBuilder();
		// Per code point, replaces the listed emoji ranges and symbol-category characters with
		// spaces. Pipes survive because they are the cut point below. A symbol whose NFKC form is
		// a single letter or digit also survives; for example, ⓐ normalizes to "a" and is kept.
		withoutEmojiSequences.codePoints().forEach(codePoint ->
		{
			int type = Character.getType(codePoint);
			String token = new String(Character.toChars(codePoint));
			String normalized = Normalizer.normalize(token, Normalizer.Form.NFKC);
			int first = normalized.codePointAt(0);
			int normalizedCodePoints = normalized.codePointCount(0, normalized.length());
			boolean symbolLookingLikeText = normalizedCodePoints == 1
					&& (Character.isLetterOrDigit(first)
					|| Character.getType(first) == Character.LETTER_NUMBER
					|| Character.getType(first) == Character.OTHER_NUMBER);
			/*
			 Remove single leftover emoji/symbol carriers such as the heart used in
			 a joined pair. Do not remove ASCII punctuation or styled letters.
			 */
			boolean remove = (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
					|| (codePoint >= 0x2600 && codePoint <= 0x27FF)
					|| codePoint == 0x2139
					|| codePoint == 0x24C2
					|| codePoint == 0x3297
					|| codePoint == 0x3299
					|| ((type == Character.MATH_SYMBOL
					|| type == Character.CURRENCY_SYMBOL
					|| type == Character.MODIFIER_SYMBOL
					|| type == Character.OTHER_SYMBOL)
					&& codePoint != '|'
					&& codePoint != '\uFF5C'
					&& codePoint != '\u00A6'
					&& !symbolLookingLikeText);
			if (remove)
			{
				decoratedWithoutEmoji.append(' ');
			}
			else
			{
				decoratedWithoutEmoji.appendCodePoint(codePoint);
			}
		});
		// NFKC over the whole text folds styled and fullwidth letters into plain forms before the
		// bracket and pipe checks.
		String compatibilityText = Normalizer.normalize(decoratedWithoutEmoji, Normalizer.Form.NFKC);
		int offset = 0;
		int ignoredDepth = 0;
		// Skips everything inside brackets, tracking nesting, and stops at the first pipe. "Anna
		// (she/her) | Art" leaves "Anna ". An unclosed opener hides the rest of the name, and a
		// stray closer is kept here but becomes a space in the next pass.
		while (offset < compatibilityText.length())
		{
			int codePoint = compatibilityText.codePointAt(offset);
			offset += Character.charCount(codePoint);
			if (codePoint == '|' || codePoint == '\uFF5C' || codePoint == '\u00A6')
			{
				break;
			}
			if ("([{\uFF08\u3010\u300C\u300E\u3008\u300A\u3016".indexOf(codePoint) >= 0)
			{
				ignoredDepth++;
				continue;
			}
			if (")]}\uFF09\u3011\u300D\u300F\u3009\u300B\u3017".indexOf(codePoint) >= 0 && ignoredDepth > 0)
			{
				ignoredDepth--;
				continue;
			}
			if (ignoredDepth == 0)
			{
				words.appendCodePoint(codePoint);
			}
		}
		StringBuilder kept = new StringBuilder();
		int spokenOffset = 0;
		boolean previousWasName = false;
		// Keeps letters and number characters, and keeps combining marks only right after one of
		// them, so accents stay on their letter. Variation selectors and everything else become
		// word breaks.
		while (spokenOffset < words.length())
		{
			int codePoint = words.codePointAt(spokenOffset);
			spokenOffset += Character.charCount(codePoint);
			int type = Character.getType(codePoint);
			if (Character.isLetterOrDigit(codePoint)
					|| type == Character.LETTER_NUMBER
					|| type == Character.OTHER_NUMBER)
			{
				kept.appendCodePoint(codePoint);
				previousWasName = true;
			}
			else if (previousWasName && codePoint != 0xFE0E
					&& codePoint != 0xFE0F
					&& (type == Character.NON_SPACING_MARK
					|| type == Character.COMBINING_SPACING_MARK
					|| type == Character.ENCLOSING_MARK))
			{
				kept.appendCodePoint(codePoint);
			}
			else
			{
				kept.append(' ');
				previousWasName = false;
			}
		}
		String[] parts = kept.toString().replaceAll("\\s+", " ").trim().split(" ");
		// Only the first four words are kept.
		String result = String.join(" ", Arrays.copyOfRange(parts, 0, Math.min(4, parts.length)));
		// Over 40 code points, the text is cut at 40 and then backed off to the last space if that
		// space sits at index 20 or later. Four 12-letter words (51 code points) have spaces at
		// 12, 25 and 38, so the cut lands at 38 and leaves three words.
		if (result.codePointCount(0, result.length()) > 40)
		{
			result = result.substring(0, result.offsetByCodePoints(0, 40));
			int gap = result.lastIndexOf(' ');
			if (gap >= 20)
			{
				result = result.substring(0, gap);
			}
			result = result.trim();
		}
		return result;
	}

	static String cleanSpeech(String raw)
	{
		return cleanSpeech(raw, true);
	}

	/**
	 * Decorations go first because "xD" and "<3" hold letters and digits that would otherwise
	 * survive. apostrophes then turns in-word apostrophes into ASCII so the check below sees them.
	 * With punctuation kept, "Wow!!! don’t" becomes "Wow! don't"; without it, the result is "Wow
	 * don t".
	 */
	static String cleanSpeech(String raw, boolean keepPunctuation)
	{
		if (raw == null)
		{
			return "";
		}
		raw = decorations(raw);
		StringBuilder spoken = new StringBuilder();
		raw = apostrophes(raw);
		for (int index = 0; index < raw.length(); )
		{
			int codePoint = raw.codePointAt(index);
			int next = index + Character.charCount(codePoint);
			int type = Character.getType(codePoint);
			boolean quoteOrAbbreviation = codePoint == '\''
					&& index > 0 && next < raw.length()
					&& Character.isLetter(raw.codePointBefore(index))
					&& Character.isLetter(raw.codePointAt(next));
			// A dot or comma counts as a decimal separator only between two digits, so "3.5" keeps
			// its dot.
			boolean decimal = (codePoint == '.' || codePoint == ',')
					&& index > 0 && next < raw.length()
					&& Character.isDigit(raw.codePointBefore(index))
					&& Character.isDigit(raw.codePointAt(next));
			if (keepPunctuation && (codePoint == '?' || codePoint == '!'
					|| quoteOrAbbreviation || decimal || MathSpeech.operatorAt(raw, index)))
			{
				spoken.appendCodePoint(codePoint);
			}
			else if ((codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
					|| (codePoint >= 0x2600 && codePoint <= 0x27FF)
					|| codePoint == 0x200D
					|| codePoint == 0xFE0F
					|| codePoint == 0x20E3
					|| type == Character.OTHER_SYMBOL
					|| type == Character.MATH_SYMBOL
					|| type == Character.CURRENCY_SYMBOL
					|| type == Character.MODIFIER_SYMBOL
					|| type == Character.DASH_PUNCTUATION
					|| type == Character.START_PUNCTUATION
					|| type == Character.END_PUNCTUATION
					|| type == Character.CONNECTOR_PUNCTUATION
					|| type == Character.OTHER_PUNCTUATION
					|| type == Character.INITIAL_QUOTE_PUNCTUATION
					|| type == Character.FINAL_QUOTE_PUNCTUATION)
			{
				// Emoji, symbols and punctuation become spaces; combining marks stay.
				spoken.append(' ');
			}
			else
			{
				spoken.appendCodePoint(codePoint);
			}
			index = next;
		}
		// Each run of ! and ? shrinks to one mark, and "?" wins if one is present, so "!?!"
		// becomes "?".
		String synthetic = Pattern.compile("[!?]+")
				.matcher(spoken)
				.replaceAll(match -> match.group().contains("?") ? "?" : "!");
		synthetic = synthetic
				.replaceAll("\\s+", " ")
				.trim();
		// Returns "" unless a letter or number remains, or punctuation is kept and
		// MathSpeech.onlyNotation accepts the text. A bare "?!" therefore gives "".
		return Pattern.compile("[\\p{L}\\p{N}]").matcher(synthetic).find()
				|| (keepPunctuation && MathSpeech.onlyNotation(synthetic)) ? synthetic : "";
	}

	private static String decorations(String raw)
	{
		// Replaces keycaps, "<3" and "</3", colon, semicolon and equals faces such as ":-)" or
		// "=D", and the whole word "xD" with spaces. The 8 faces need a nose character, so "8)" is
		// left alone.
		return raw.replaceAll(
				"[0-9#*]\\uFE0F?\\u20E3|"
						+ "<[/]?3|"
						+ "[:;][-^']?[)(/\\\\|DPpOo3]|"
						+ "=[-^']?[)(/\\\\|DPpOo]|"
						+ "8[-^']+[)(/\\\\|DPpOo3]|"
						+ "\\b[xX][dD]\\b", " ");
	}

	static String apostrophes(String text)
	{
		if (text == null)
		{
			return "";
		}
		// Only apostrophe variants between two letters become ASCII; "it’s" becomes "it's", while
		// quotes at word edges are untouched.
		return text.replaceAll(
				"(?<=[\\p{L}])['\u2019\u2018\u02BC\uFF07](?=[\\p{L}])", "'");
	}

	/** Keep URLs, mentions and dates/versions as separate units without punctuation; normalize math in the prose */
	static String message(String content, String destinationTag)
	{
		content = apostrophes(content);
		String base = TranslationPolicy.base(destinationTag);
		Matcher special = Pattern.compile(
				"(?i)https?://\\S+|www\\.\\S+|(?<!\\S)@[^\\s]+"
						+ "|\\b[0-9]{1,4}(?:[-/.][0-9]{1,4}){2,}\\b"
						+ "|\\bv[0-9]+(?:\\.[0-9]+)+\\b")
				.matcher(content);
		StringBuilder result = new StringBuilder();
		int done = 0;
		// `done` marks the end of the previous unit. Prose before each unit is cleaned with
		// punctuation kept, while the unit is cleaned without it, so "v1.2" is spoken as "v1 2".
		while (special.find())
		{
			result.append(cleanSpeech(MathSpeech.normalize(decorations(
							content.substring(done, special.start())), base))).append(' ');
			result.append(cleanSpeech(special.group(), false)).append(' ');
			done = special.end();
		}
		result.append(cleanSpeech(MathSpeech.normalize(decorations(
				content.substring(done)), base)));
		return result.toString().replaceAll("\\s+", " ").trim();
	}

	static String language(String deviceLanguage, boolean followTestSettings,
			String testSettingsLanguage, String direction)
	{
		String international = "en-US";
		// Only an exact "en-US" yields English from the device or the direction; "en-GB" or
		// "fr-FR" gives "de-DE". Test settings starting with "de" give German, and anything else,
		// such as "fr", gives "en-US".
		String directionDefault = international.equals(deviceLanguage)
				? international : "de-DE";

		/*
		 An explicit direction wins; the test settings language only counts when
		 following is enabled. Otherwise the device language decides.
		 */
		if (direction != null && !direction.isEmpty())
		{
			return international.equals(direction) ? international : "de-DE";
		}
		if (!followTestSettings || testSettingsLanguage == null
				|| testSettingsLanguage.isEmpty())
		{
			return directionDefault;
		}
		return testSettingsLanguage.startsWith("de")
				? "de-DE" : international;
	}
}
