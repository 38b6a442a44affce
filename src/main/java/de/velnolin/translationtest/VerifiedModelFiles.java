/*
 * Checks model files against an expected SHA-256 and remembers each verified file by canonical
 * path, with a signature of size, modification time and hash, so an unchanged file is not hashed
 * again.
 */
package de.velnolin.translationtest;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class VerifiedModelFiles {
  interface Digest { String hash(File file) throws Exception; }
  private final Map<String, String> verified = new LinkedHashMap<>();
  /**
   * Returns false on a cache hit and true after a fresh match; on a mismatch the entry is already
   * removed when it throws, and a ninth entry clears the whole cache.
   */
  boolean verify(File file, String sha256, Digest digest) throws Exception {
    if (!file.isFile()) throw new IOException("Model file missing");
    String path = file.getCanonicalPath();
    String signature = file.length() + ":" + file.lastModified() + ":" + sha256;
    if (signature.equals(verified.get(path))) return false;
    verified.remove(path);
    if (!sha256.equals(digest.hash(file))) throw new IOException("Model integrity mismatch");
    if (verified.size() >= 8) verified.clear();
    verified.put(path, signature); return true;
  }
  void clear() { verified.clear(); }
}
