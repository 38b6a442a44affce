/*
 * Checks each reason HostValidator gives, using an Evidence whose uid lookup comes from a map,
 * whose platform trust is a fixed flag and whose signature test matches one pin string.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import java.util.Map;

import org.junit.Test;

public class HostValidatorTest {
    /**
     * Builds a validator whose own uid is 10001, so own.app with that uid is refused as own-app.
     */
    private static HostValidator.Decision check(String pkg, int uid, Map<String, Integer> uids, boolean trusted, String signer) {
        return new HostValidator(new HostValidator.Evidence() {
            public int packageUid(String name) throws PackageManager.NameNotFoundException {
                if (!uids.containsKey(name)) throw new PackageManager.NameNotFoundException(name);
                return uids.get(name);
            }
            public boolean platformTrusted(String name, int id) { return trusted; }
            public boolean signedBy(String name, String pin) { return pin.equals(signer); }
        }, 10001).check(pkg, uid);
    }

    @Test public void listedHostsNeedPlatformTrustOrAPinnedCertificate() {
        Map<String, Integer> uids = Map.of(HostValidator.AUTO, 20001, "com.android.bluetooth", 1002, "own.app", 10001, "system.app", 1000, "other.app", 30001);
        assertEquals("missing-package", check("", 1, uids, false, "").reason);
        assertEquals("package-not-visible", check("ghost.app", 1, uids, false, "").reason);
        // A uid that differs from the installed package's uid is refused even when the platform
        // trusts it.
        assertEquals("uid-mismatch", check(HostValidator.AUTO, 20002, uids, true, "").reason);
        assertEquals("own-app", check("own.app", 10001, uids, false, "").reason);
        assertEquals("system-uid", check("system.app", 1000, uids, false, "").reason);
        // Packages not on the list are refused even with platform trust.
        assertEquals("unknown-host-package", check("other.app", 30001, uids, true, "").reason);
        assertEquals("platform-trusted-media-host", check("com.android.bluetooth", 1002, uids, true, "").reason);
        // Any pin in a package's list counts; here its second entry is accepted.
        assertEquals("pinned-release-certificate", check(HostValidator.AUTO, 20001, uids, false, HostValidator.PINS.get(HostValidator.AUTO).get(1)).reason);
        HostValidator.Decision untrusted = check(HostValidator.AUTO, 20001, uids, false, "0000");
        assertEquals("untrusted-host-certificate", untrusted.reason);
        assertEquals(false, untrusted.allowed);
        // Pins are per package: the AUTO pin does not vouch for the bluetooth host.
        assertEquals("untrusted-host-certificate", check("com.android.bluetooth", 1002, uids, false, HostValidator.PINS.get(HostValidator.AUTO).get(0)).reason);
    }
}
