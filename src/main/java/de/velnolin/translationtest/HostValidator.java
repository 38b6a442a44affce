/*
 * Decides whether a caller, given as package name and uid, is accepted, and returns a Decision
 * carrying a short reason code. check first confirms that the name belongs to that uid, then
 * accepts the app's own uid and the system uid, then requires the name to be in HOSTS and accepts
 * it if the platform trusts it for media control or if it is signed with a certificate whose
 * SHA-256 digest is listed in PINS. The platform lookups sit behind Evidence, so another
 * implementation can be passed through the second constructor; AndroidEvidence answers them from
 * PackageManager and MediaSessionManager.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.media.MediaSessionManager;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HostValidator {
    static final String AUTO = "com.google.android.projection.gearhead";

    /**
     * Only these package names get past the allowlist step; any other name is rejected unless its
     * uid is the app's own or the system uid.
     */
    static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            AUTO,
            "com.google.android.googlequicksearchbox",
            "com.google.android.gms",
            "com.google.android.apps.bard",
            "com.android.bluetooth"));

    /**
     * Lowercase hex SHA-256 certificate digests per host; a host without an entry can be accepted
     * only through platform trust, since getOrDefault then yields an empty list.
     */
    static final Map<String, List<String>> PINS = new HashMap<>();
    static {
        PINS.put(AUTO, Arrays.asList(
                "fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf",
                "1ca36dd16a924063b200d66ce85f0bb1ac5ed572a2f52f55b149cb9f170cbf20"));
        PINS.put("com.google.android.googlequicksearchbox",
                Collections.singletonList("f0fd6c5b410f25cb25c3b53346c8972fae30f8ee7411df910480ad6b2d60db83"));
    }

    /**
     * Immutable result; reason names the step of check that decided.
     */
    static final class Decision {
        final boolean allowed;
        final String reason;

        Decision(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }
    }

    /**
     * Platform lookups used by check; packageUid throws when the package cannot be found.
     */
    interface Evidence {
        int packageUid(String packageName) throws PackageManager.NameNotFoundException;
        boolean platformTrusted(String packageName, int uid);
        boolean signedBy(String packageName, String sha256Hex);
    }

    private final Evidence evidence;
    /**
     * Uid treated as the app itself and accepted without further checks.
     */
    private final int ownUid;

    HostValidator(Context context) {
        this(new AndroidEvidence(context), android.os.Process.myUid());
    }

    HostValidator(Evidence evidence, int ownUid) {
        this.evidence = evidence;
        this.ownUid = ownUid;
    }

    /**
     * Steps run in a fixed order and the first one that decides returns; e.g. a listed host
     * without pins that the platform does not trust ends at "untrusted-host-certificate".
     */
    Decision check(String packageName, int uid) {
        if (packageName == null || packageName.isEmpty()) {
            return new Decision(false, "missing-package");
        }
        try {
            // Rejects a caller whose uid differs from the one installed under the claimed package
            // name.
            if (evidence.packageUid(packageName) != uid) {
                return new Decision(false, "uid-mismatch");
            }
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            // A package that cannot be found or queried is rejected rather than allowed.
            return new Decision(false, "package-not-visible");
        }
        // The app itself and the system uid are accepted before the host allowlist is consulted.
        if (uid == ownUid) {
            return new Decision(true, "own-app");
        }
        if (uid == android.os.Process.SYSTEM_UID) {
            return new Decision(true, "system-uid");
        }
        if (!HOSTS.contains(packageName)) {
            return new Decision(false, "unknown-host-package");
        }
        if (evidence.platformTrusted(packageName, uid)) {
            return new Decision(true, "platform-trusted-media-host");
        }
        // Any one matching pin accepts, so a host with two listed digests passes if signed with
        // either.
        for (String pin : PINS.getOrDefault(packageName, Collections.emptyList())) {
            if (evidence.signedBy(packageName, pin)) {
                return new Decision(true, "pinned-release-certificate");
            }
        }
        return new Decision(false, "untrusted-host-certificate");
    }

    private static final class AndroidEvidence implements Evidence {
        private final Context context;
        private final PackageManager pm;

        AndroidEvidence(Context context) {
            this.context = context;
            this.pm = context.getPackageManager();
        }

        @Override
        public int packageUid(String packageName) throws PackageManager.NameNotFoundException {
            return pm.getApplicationInfo(packageName, 0).uid;
        }

        /**
         * Queries media control trust with -1 as the process id; SecurityException or
         * IllegalArgumentException counts as untrusted.
         */
        @Override
        public boolean platformTrusted(String packageName, int uid) {
            try {
                return MediaSessionManager.getSessionManager(context)
                        .isTrustedForMediaControl(new MediaSessionManager.RemoteUserInfo(
                                packageName, -1, uid));
            } catch (SecurityException | IllegalArgumentException ignored) {
                return false;
            }
        }

        @Override
        public boolean signedBy(String packageName, String sha256Hex) {
            try {
                // On API 28 and later a package with multiple signers is rejected, and the package
                // manager compares the pinned digest itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                    if (info.signingInfo != null && info.signingInfo.hasMultipleSigners()) {
                        return false;
                    }
                    // Converts the hex pin two characters per byte, e.g. "0aff" becomes bytes 0x0a
                    // and 0xff, so a 64-character pin yields 32 bytes.
                    byte[] wanted = new byte[sha256Hex.length() / 2];
                    for (int i = 0; i < wanted.length; i++) {
                        int start = i * 2;
                        wanted[i] = (byte) Integer.parseInt(sha256Hex.substring(start, start + 2), 16);
                    }
                    return pm.hasSigningCertificate(packageName, wanted, PackageManager.CERT_INPUT_SHA256);
                }
                // Older versions require exactly one signature, hash its encoded bytes with
                // SHA-256 and compare lowercase hex exactly with the pin.
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info.signatures == null || info.signatures.length != 1) return false;
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
                StringBuilder hex = new StringBuilder();
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff".
                for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                return hex.toString().equals(sha256Hex);
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
