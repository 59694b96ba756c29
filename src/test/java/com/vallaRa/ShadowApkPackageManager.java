package com.vallaRa;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side shadow playing the device's part of the signature check, which Robolectric can't do:
 * an archive asked for with GET_SIGNATURES gets its own JAR signing certificates (none when unsigned).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkPackageManager extends ShadowApplicationPackageManager {

    @Override
    protected PackageInfo getShadowPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getShadowPackageArchiveInfo(path, flags);
        if (info != null || (flags & PackageManager.GET_SIGNATURES) == 0)
            return info;
        info = getPackageArchiveInfo(path, 0);
        if (info != null)
            info.signatures = signaturesOf(path);
        return info;
    }

    /** Signs the installed app with the certificates of the APK at the given path. */
    public static void signInstalledApp(Context context, String apkPath) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = signaturesOf(apkPath);
    }

    /** The certificates that sign every entry of the file, or null where one is unsigned. */
    static Signature[] signaturesOf(String path) {
        Certificate[] certs = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
                    continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                certs = entry.getCertificates();
                if (certs == null)
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
        if (certs == null)
            return null;
        Signature[] signatures = new Signature[certs.length];
        for (int i = 0; i < certs.length; i++) {
            try {
                signatures[i] = new Signature(certs[i].getEncoded());
            } catch (Exception e) {
                return null;
            }
        }
        return signatures;
    }
}
