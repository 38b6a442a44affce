/*
 * Names which translation models a language pair still needs, comparing base codes and counting
 * English as always available.
 */
package de.velnolin.translationtest;

import java.util.HashSet;
import java.util.Set;

final class TranslationModelPolicy
{
	static String missing(String source, String destination, Set<String> models)
	{
		Set<String> installed = new HashSet<>();
		for (String model : models)
		{
			installed.add(TranslationPolicy.base(model));
		}
		String from = TranslationPolicy.base(source);
		String to = TranslationPolicy.base(destination);
		// Source "fr-FR" and target "de" with models {"de-DE"} need only French, giving
		// "model_missing_source"; "" means nothing is missing.
		boolean needsSource = !from.equals("en") && !installed.contains(from);
		boolean needsDestination = !to.equals("en") && !installed.contains(to);
		if (needsSource && needsDestination)
		{
			return "model_missing_both";
		}
		if (needsSource)
		{
			return "model_missing_source";
		}
		if (needsDestination)
		{
			return "model_missing_target";
		}
		return "";
	}
}
