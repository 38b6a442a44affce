/*
 * Runs one translation at a time through a Backend and reports exactly one Result with a status
 * string. A run checks target support, passes pure notation through, takes or identifies the
 * source language, protects notation, then translates and restores it. Each run starts by calling
 * cancel, which bumps `generation`. Every callback compares its captured generation and a
 * completion flag, so late answers from an older run, a second answer or a timeout after success
 * are dropped. A Handler-posted deadline reports "timeout" if the backend does not answer in time.
 */
package de.velnolin.translationtest;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class TranslationCoordinator implements AutoCloseable
{
	interface Backend
	{
		/**
		 * Compared directly against base codes from TranslationPolicy.base, so entries must be in
		 * that form to match.
		 */
		Set<String> supported();
		void identify(String text, Done<List<TranslationPolicy.Candidate>> done);
		void translate(String text, String source, String target, Done<String> done);
		void cancel();
		void close();
	}

	interface Done<T>
	{
		void success(T value);
		void failure(String reason);
	}

	static final class Result
	{
		final String text;
		final String source;
		final String target;
		final String status;
		/**
		 * True only when stopOnSkip was set and the status is not "translated", "same_main" or
		 * "notation".
		 */
		final boolean skip;
		final long millis;
		final String sourceMode;
		/**
		 * Stays NaN unless language identification ran.
		 */
		final float confidence;

		Result(String text, String source, String target, String status,
				boolean skip, long millis, String sourceMode, float confidence)
		{
			this.text = text;
			this.source = source;
			this.target = target;
			this.status = status;
			this.skip = skip;
			this.millis = millis;
			this.sourceMode = sourceMode;
			this.confidence = confidence;
		}
	}

	private final Backend backend;
	private final Handler handler;
	private final long timeout;
	private long generation;
	private Runnable deadline;
	private boolean closed;

	TranslationCoordinator(Backend backend, Handler handler, long timeoutMillis)
	{
		this.backend = backend;
		this.handler = handler;
		this.timeout = timeoutMillis;
	}

	void run(String input, String target, boolean stopOnSkip, Done<Result> done)
	{
		run(input, target, "auto", stopOnSkip, done);
	}

	void run(String input, String target, String sourceMode,
			boolean stopOnSkip, Done<Result> done)
	{
		// Cancelling first kills the previous run's deadline and callbacks; that run never
		// reports.
		cancel();
		long mine = generation;
		long start = SystemClock.elapsedRealtime();
		String original = input == null ? "" : input;
		String text = SpeechPolicy.apostrophes(original);
		String destination = TranslationPolicy.base(target);
		String requestedSource = sourceMode == null ? "auto" : sourceMode;
		// One-element arrays let the lambdas and anonymous callbacks update values that plain
		// captured locals could not.
		String[] detected = new String[] { "" };
		float[] confidence = new float[] { Float.NaN };
		boolean[] complete = new boolean[] { false };
		// The single exit point: it does nothing after close, after a newer run has started, or
		// once already completed. It may fire synchronously before run returns. A null outputText
		// reports the original input.
		BiConsumer<String, String> finish = (status, outputText) ->
		{
			if (closed || mine != generation || complete[0])
			{
				return;
			}
			complete[0] = true;
			handler.removeCallbacks(deadline);
			backend.cancel();
			boolean skip = stopOnSkip && !Arrays.asList(
					"translated", "same_main", "notation").contains(status);
			done.success(new Result(
					outputText == null ? original : outputText, detected[0],
					destination, status, skip, SystemClock.elapsedRealtime() - start,
					requestedSource, confidence[0]));
		};
		deadline = () -> finish.accept("timeout", null);
		handler.postDelayed(deadline, timeout);

		Set<String> supported = backend.supported();
		if (!supported.contains(destination))
		{
			finish.accept("unsupported_target", null);
		}
		else if (MathSpeech.onlyNotation(text))
		{
			finish.accept("notation", text);
		}
		else
		{
			Consumer<String> translate = source ->
			{
				if (mine != generation || complete[0])
				{
					return;
				}
				detected[0] = source;
				if (source.equals(destination))
				{
					finish.accept("same_main", text);
					return;
				}
				// Overflow ends the run as "notation_limit"; a null from restore means notation
				// was lost and gives "notation_not_preserved".
				MathSpeech.Protected protectedText =
						MathSpeech.protect(text);
				if (protectedText.overflow)
				{
					finish.accept("notation_limit", null);
					return;
				}
				try
				{
					backend.translate(protectedText.text, source, destination,
							new Done<String>()
							{
								@Override
								public void success(String value)
								{
									if (value == null || value.trim().isEmpty())
									{
										finish.accept("empty_result", null);
										return;
									}
									String restored = protectedText.restore(value);
									finish.accept(restored == null
											? "notation_not_preserved"
											: "translated", restored);
								}

								@Override
								public void failure(String reason)
								{
									finish.accept(reason, null);
								}
							});
				}
				catch (RuntimeException error)
				{
					finish.accept("translation_failed", null);
				}
			};
			if (!requestedSource.equals("auto"))
			{
				// `detected` is set first so the Result names the rejected source.
				if (!backend.supported().contains(requestedSource))
				{
					detected[0] = requestedSource;
					finish.accept("unsupported_source", null);
				}
				else if (!TranslationPolicy.input(text).codePoints().anyMatch(
						Character::isLetter))
				{
					finish.accept("too_short_or_symbols", null);
				}
				else
				{
					translate.accept(requestedSource);
				}
			}
			else
			{
				// A quick decision with no candidates may already settle the case; only
				// "undetermined" goes on to call identify.
				TranslationPolicy.Decision fastDecision = TranslationPolicy.choose(text,
						Collections.emptyList(), backend.supported());
				if (!fastDecision.reason.equals("undetermined"))
				{
					finish.accept(fastDecision.reason, null);
				}
				else try
				{
					backend.identify(TranslationPolicy.input(text), new Done<List<TranslationPolicy.Candidate>>()
					{
						@Override
						public void success(List<TranslationPolicy.Candidate> languages)
						{
							// identify can answer after a newer run or a timeout, so the
							// generation and completion are rechecked.
							if (mine != generation || complete[0])
							{
								return;
							}
							TranslationPolicy.Decision decision =
									TranslationPolicy.choose(text, languages,
											backend.supported());
							detected[0] = decision.source;
							confidence[0] = decision.confidence;
							if (!decision.reason.equals("identified"))
							{
								finish.accept(decision.reason, null);
							}
							else
							{
								translate.accept(decision.source);
							}
						}

						@Override
						public void failure(String reason)
						{
							finish.accept(reason, null);
						}
					});
				}
				catch (RuntimeException error)
				{
					finish.accept("identification_failed", null);
				}
			}
		}
	}

	void cancel()
	{
		generation++;
		if (deadline != null)
		{
			handler.removeCallbacks(deadline);
		}
		backend.cancel();
	}

	@Override
	public void close()
	{
		// `closed` blocks even the current run's finish, so done is never called after close.
		closed = true;
		cancel();
		backend.close();
	}
}
