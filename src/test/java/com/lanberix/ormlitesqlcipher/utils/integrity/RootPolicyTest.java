/*
 * Plain JUnit tests of RootPolicy.evaluate over a Signals set, in which each signal is marked
 * triggered with a detail, clear, or unknown. They check the verdict's blocked flag, which group
 * caused it (rooted or signer not pinned) and its reason text. They also check that a triggered
 * signal keeps its state and detail when it is later cleared or reported unknown.
 */
package com.lanberix.ormlitesqlcipher.utils.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The verdict rules that decide the integrity gate's root and signer answers: any hard signal
 * blocks, soft signals block from two on, unknown signals never count, and a triggered signal is
 * not softened by a later report.
 */
public class RootPolicyTest {

    @Test
    public void oneHardSignalBlocksAndNamesItsGroup() {
        Signals root = new Signals();
        root.triggered(Signal.ROOT_MANAGER_PACKAGE, "com.topjohnwu.magisk");
        // Clearing the signer signal leaves root as the only group, so isSignerNotPinned must be
        // false.
        root.clear(Signal.APK_SIGNER_NOT_PINNED);
        RootPolicy.Verdict verdict = RootPolicy.evaluate(root);
        assertTrue(verdict.isBlocked());
        assertTrue(verdict.isRooted());
        assertFalse(verdict.isSignerNotPinned());
        // The reason names the signal, with its detail in parentheses, after the words hard
        // signal.
        assertEquals("hard signal: ROOT_MANAGER_PACKAGE(com.topjohnwu.magisk)", verdict.getReason());

        Signals signer = new Signals();
        signer.triggered(Signal.APK_SIGNER_NOT_PINNED, "foreign");
        verdict = RootPolicy.evaluate(signer);
        assertTrue(verdict.isBlocked());
        assertFalse(verdict.isRooted());
        assertTrue(verdict.isSignerNotPinned());
    }

    @Test
    public void softSignalsBlockFromTheThresholdOn() {
        Signals signals = new Signals();
        signals.triggered(Signal.BUILD_TYPE_NOT_USER, "userdebug");
        RootPolicy.Verdict one = RootPolicy.evaluate(signals);
        // One soft signal leaves the verdict unblocked, and an unblocked verdict names no group.
        assertFalse(one.isBlocked());
        assertFalse("an unblocked verdict reports no group", one.isRooted());

        signals.triggered(Signal.SELINUX_PERMISSIVE, "enforce=0");
        RootPolicy.Verdict two = RootPolicy.evaluate(signals);
        assertTrue(two.isBlocked());
        assertTrue(two.isRooted());
        assertFalse(two.isSignerNotPinned());
        // Two soft signals reach the threshold; the reason lists both, each with its detail,
        // joined by a plus sign.
        assertEquals("soft signals: BUILD_TYPE_NOT_USER(userdebug) + SELINUX_PERMISSIVE(enforce=0)", two.getReason());
    }

    @Test
    public void unknownNeverCountsAndTriggeredIsNotSoftened() {
        Signals signals = new Signals();
        for (Signal signal : Signal.values()) {
            signals.unknown(signal, "no probe");
        }
        assertFalse("all unknown (e.g. no native library) passes", RootPolicy.evaluate(signals).isBlocked());

        signals.triggered(Signal.PROCESS_RUNS_AS_ROOT, "uid=0");
        // Neither clear nor a later unknown changes a triggered signal: its state and its first
        // detail, uid=0, stay.
        signals.clear(Signal.PROCESS_RUNS_AS_ROOT);
        signals.unknown(Signal.PROCESS_RUNS_AS_ROOT, "later source");
        assertEquals(SignalState.TRIGGERED, signals.getState(Signal.PROCESS_RUNS_AS_ROOT));
        assertEquals("uid=0", signals.getDetail(Signal.PROCESS_RUNS_AS_ROOT));
        assertTrue(RootPolicy.evaluate(signals).isRooted());
    }
}
