/*
 * Cleans up one fixed subfolder of a given root, removing its known model files and their partial
 * downloads, then the folder if it ends up empty; any IOException ends the work silently.
 */
package de.velnolin.translationtest;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Deletes only the known files from the retired local-neural-supertonic3 directory. */
final class RetiredVoiceCleanup {
    static final Set<String> OWNED = new HashSet<>(Arrays.asList(
            "duration_predictor.onnx",
            "text_encoder.onnx",
            "vector_estimator.onnx",
            "vocoder.onnx",
            "tts.json",
            "unicode_indexer.json",
            "F1.json",
            "M1.json",
            "ready-F1.json",
            "ready-M1.json",
            "device-test.wav"
    ));

    static void remove(File root) {
        try {
            File base = root.getCanonicalFile();
            File model = new File(base, "local-neural-supertonic3");
            // Canonical checks require the folder to be a real direct child of the root, so a link
            // that resolves elsewhere is left alone.
            if (!model.exists() || !model.getCanonicalFile().getParentFile().equals(base)
                    || !model.getCanonicalFile().getName().equals("local-neural-supertonic3")) {
                return;
            }
            File[] children = model.listFiles();
            if (children != null) for (File child : children) {
                String original = child.getName();
                // A .partial suffix is stripped first, so vocoder.onnx.partial is deleted along
                // with vocoder.onnx.
                String name = original.endsWith(".partial")
                        ? original.substring(0, original.length() - ".partial".length())
                        : original;
                // Each child must also be a file whose canonical parent is the folder itself.
                if (OWNED.contains(name) && child.isFile()
                        && child.getCanonicalFile().getParentFile()
                        .equals(model.getCanonicalFile())) child.delete();
            }
            File[] remaining = model.listFiles();
            // The folder is removed only when nothing else is left in it.
            if (remaining != null && remaining.length == 0) model.delete();
        } catch (IOException ignored) {}
    }
}
