package com.ralladex.handsfreeyoutube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

/**
 * The host's part: Robolectric loads this in place of {@link App} (same package, "Test" + name)
 * and, as a device would, gives the package a signing certificate before App reads it. The
 * certificate is a self-signed test one, so the built-in API keys still don't decrypt.
 */
public class TestApp extends App {
    /** DER of a self-signed EC certificate, "CN=Hands-Free Music Test Signing". */
    private static final String TEST_CERTIFICATE =
            "MIIBaDCCAQ+gAwIBAgIIXSAvJ9bD6mowCgYIKoZIzj0EAwIwKDEmMCQGA1UEAxMdSGFuZHMtRnJlZSBNdXNpYyBU"
                    + "ZXN0IFNpZ25pbmcwIBcNMjYxMjEyMjA1MzQ3WhgPMjEyNjExMTgyMDUzNDdaMCgxJjAkBgNVBAMTHUhhbmRz"
                    + "LUZyZWUgTXVzaWMgVGVzdCBTaWduaW5nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEj2e+K8mYDHI/sj4U"
                    + "K3HaGCqoXPO7HKdKQ59zaXfAfxoKJS9W5j7R05cnjt1TwcnA2u8ENXQwzbj8O9grRoWm4aMhMB8wHQYDVR0O"
                    + "BBYEFMK83Ld/4odZJzHo1s5cAe1RAnMyMAoGCCqGSM49BAMCA0cAMEQCIGg3a57hEsfqMvzUp1S6YQqwr0cz"
                    + "XoEDcUkmCmelrnIJAiAtFgQSNehF4BgBIboiURdXgPITAQatqw8eFkqxOssrYA==";

    @Override
    protected void attachBaseContext(Context base) {
        // This is the internal mutable PackageInfo, so the added signature is what later
        // package-manager lookups return.
        PackageInfo info =
                shadowOf(base.getPackageManager()).getInternalMutablePackageInfo(base.getPackageName());
        // The certificate is added only when the package has none, so a signature that is already
        // set is kept.
        if (info.signatures == null || info.signatures.length == 0) {
            info.signatures = new Signature[] {new Signature(Base64.decode(TEST_CERTIFICATE, Base64.DEFAULT))};
        }
        // The certificate is set before super, because App reads it during attach.
        super.attachBaseContext(base);
    }
}
