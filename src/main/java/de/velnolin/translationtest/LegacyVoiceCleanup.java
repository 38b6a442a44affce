package de.velnolin.translationtest;

import java.io.File;
import java.io.IOException;

final class LegacyVoiceCleanup {
    /**
     * Best effort: any failure, including canonicalisation, is swallowed, and the method never
     * throws.
     */
    static void remove(File noBackupDir) {
        try {
            File root = new File(noBackupDir.getCanonicalFile(), "espeak-1.52.0");
            // Only delete when the directory itself is not reached through a link.
            if (root.exists() && root.getCanonicalPath().equals(root.getAbsolutePath()))
                walk(root, root.getCanonicalPath());
        } catch (Exception ignored) {}
    }

    // Deletes recursively, skipping anything that resolves outside the root.
    private static void walk(File file, String root) throws IOException {
        String path = file.getCanonicalPath();
        // Appending the separator keeps a sibling such as "espeak-1.52.0x" from passing the prefix
        // test.
        if (!path.equals(root) && !path.startsWith(root + File.separator)) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) walk(child, root);
        // Children go first because a directory must be empty before it can be deleted. The result
        // of delete is ignored.
        file.delete();
    }
}
