/*
 * Grants update download permission; allowed() returns false for every input.
 */
package de.velnolin.translationtest;

final class UpdateDownloadPolicy {
  static boolean allowed(String asset, String releaseUri, String digest) {
    return false;
  }
}
