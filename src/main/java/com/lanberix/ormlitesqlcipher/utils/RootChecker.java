/*
 * Builds the device integrity verdict by having a fixed set of signal sources, then two checks of
 * its own, write into one shared Signals snapshot, which RootPolicy reads only after all
 * collection has finished. Both public queries run a full, fresh evaluation and cache nothing, so
 * asking for both the root verdict and the signer verdict collects every signal twice.
 */
package com.lanberix.ormlitesqlcipher.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.lanberix.ormlitesqlcipher.utils.integrity.BuildSignalSource;
import com.lanberix.ormlitesqlcipher.utils.integrity.KeyAttestationSignalSource;
import com.lanberix.ormlitesqlcipher.utils.integrity.ProcessSignalSource;
import com.lanberix.ormlitesqlcipher.utils.integrity.RootPolicy;
import com.lanberix.ormlitesqlcipher.utils.integrity.Signal;
import com.lanberix.ormlitesqlcipher.utils.integrity.SignalSource;
import com.lanberix.ormlitesqlcipher.utils.integrity.Signals;
import com.lanberix.ormlitesqlcipher.utils.integrity.SignerSignalSource;
import com.lanberix.ormlitesqlcipher.utils.integrity.SystemPropertySignalSource;

/**
 * Feeds every signal source into one snapshot and asks {@link RootPolicy} for the verdict, which
 * {@link IntegrityGuard} reads as "rooted" and "signer not pinned". The two signals no source
 * reports, {@link Signal#ROOT_ARTIFACT} and {@link Signal#ROOT_MANAGER_PACKAGE}, are collected here.
 */
public class RootChecker {
    private static final Logger logger = LoggerFactory.getLogger(RootChecker.class);

    /** Packages of known root managers. */
    private static final String[] ROOT_MANAGER_PACKAGES = {
            "com.topjohnwu.magisk",
            "io.github.vvb2060.magisk",
            "io.github.huskydg.magisk",
            "me.weishu.kernelsu",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.zhiqupk.root.global",
            "com.smedialink.oneclickroot",
            "com.alephzain.framaroot",
    };

    /**
     * Static-only helper; never instantiated.
     */
    private RootChecker() {
    }

    public static boolean isDeviceRooted(Context context) {
        return evaluate(context).isRooted();
    }

    public static boolean isSignerNotPinned(Context context) {
        return evaluate(context).isSignerNotPinned();
    }

    /**
     * Creates a new snapshot on every call, so no result carries over from an earlier check.
     */
    private static RootPolicy.Verdict evaluate(Context context) {
        Signals signals = new Signals();
        // Sources run in array order against the same snapshot; nothing here catches their
        // exceptions, so a throwing source ends the whole evaluation.
        SignalSource[] sources = {
                new BuildSignalSource(),
                new SystemPropertySignalSource(),
                new ProcessSignalSource(),
                new KeyAttestationSignalSource(),
                new SignerSignalSource(),
        };
        for (SignalSource source : sources) {
            source.collect(context, signals);
        }
        // These two run after the sources and fill the two signals no source reports.
        collectRootManagerPackages(context, signals);
        collectRootArtifact(signals);

        RootPolicy.Verdict verdict = RootPolicy.evaluate(signals);
        // The reason is logged either way: at warn level when the verdict blocks, at debug
        // otherwise.
        if (verdict.isBlocked()) {
            logger.warn("RootChecker: {}", verdict.getReason());
        } else {
            logger.debug("RootChecker: {}", verdict.getReason());
        }
        return verdict;
    }

    private static void collectRootManagerPackages(Context context, Signals signals) {
        // A null context and a missing package manager are handled alike: the signal is marked
        // unknown rather than clear, so the snapshot records that the scan could not run.
        PackageManager packageManager = context == null ? null : context.getPackageManager();
        if (packageManager == null) {
            signals.unknown(Signal.ROOT_MANAGER_PACKAGE, "no package manager");
            return;
        }
        // getPackageInfo throws NameNotFoundException for an absent package, so a normal return
        // means it is installed; the scan stops at the first hit and reports only that package
        // name.
        for (String packageName : ROOT_MANAGER_PACKAGES) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                signals.triggered(Signal.ROOT_MANAGER_PACKAGE, packageName);
                return;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // Reached only when none of the listed packages is installed.
        signals.clear(Signal.ROOT_MANAGER_PACKAGE);
    }

    private static void collectRootArtifact(Signals signals) {
        // Without the native check the signal is unknown, not clear.
        if (!NativeIntegrity.isAvailable()) {
            signals.unknown(Signal.ROOT_ARTIFACT, "native integrity is not available");
            return;
        }
        String artifact = NativeIntegrity.getRootArtifact();
        // A non-null artifact string triggers the signal and is passed along as its detail; null
        // reports it as not triggered.
        signals.report(Signal.ROOT_ARTIFACT, artifact != null, artifact);
    }
}
