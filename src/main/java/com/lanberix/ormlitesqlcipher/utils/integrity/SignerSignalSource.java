package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;

/**
 * Reports whether this running package variant is the one of a known authorized build.
 *
 * @see Signal#APK_SIGNER_NOT_PINNED
 */
public class SignerSignalSource implements SignalSource {
	@Override
	public String getName() {
		return "signer";
	}

	@Override
	public void collect(Context context, Signals signals) {
		String[] signers = SigningIdentity.currentSigners(context);
		// Unreadable signers become UNKNOWN rather than TRIGGERED, so a read failure is kept apart
		// from a foreign signer.
		if (signers == null) {
			signals.unknown(Signal.APK_SIGNER_NOT_PINNED, "the signature cannot be read");
			return;
		}
		signals.report(Signal.APK_SIGNER_NOT_PINNED, !SigningIdentity.isPinned(signers), SigningIdentity.describe(signers));
	}
}
