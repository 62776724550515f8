package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 * Reads the build type, the build tags and the fingerprint of the ROM. A developer build uses the test keys, the debug build type or the engineering
 * tag. None of these signals is enough on its own, they only count toward the soft threshold.
 */
public class BuildSignalSource implements SignalSource {

	@Override
	public String getName() {
		return "build";
	}

	@Override
	public void collect(Context context, Signals signals) {
		collectBuildType(signals);
		collectBuildTags(signals);
		collectFingerprint(signals);
	}

	private void collectBuildType(Signals signals) {
		final String type = Build.TYPE;
		// An empty value is reported as unknown, not clear, so it neither counts toward a block
		// nor rules one out.
		if (TextUtils.isEmpty(type)) {
			signals.unknown(Signal.BUILD_TYPE_NOT_USER, "Build.TYPE is empty");
			return;
		}
		// Anything but the exact value "user" triggers, including "userdebug" and "eng".
		signals.report(Signal.BUILD_TYPE_NOT_USER, !"user".equals(type), type);
	}

	private void collectBuildTags(Signals signals) {
		final String tags = Build.TAGS;
		if (TextUtils.isEmpty(tags)) {
			signals.unknown(Signal.BUILD_TAGS_TEST_KEYS, "Build.TAGS is empty");
			return;
		}
		signals.report(Signal.BUILD_TAGS_TEST_KEYS, tags.contains("test-keys"), tags);
	}

	private void collectFingerprint(Signals signals) {
		final String fingerprint = Build.FINGERPRINT;
		if (TextUtils.isEmpty(fingerprint)) {
			signals.unknown(Signal.BUILD_FINGERPRINT_NOT_RELEASE, "Build.FINGERPRINT is empty");
			return;
		}
		// The eng check matches both the form inside the string and the form at its end.
		final boolean notRelease = (fingerprint.contains("userdebug")
		                         || fingerprint.contains("/eng")
		                         || fingerprint.endsWith("eng")
		                         || fingerprint.contains("test-keys"));
		signals.report(Signal.BUILD_FINGERPRINT_NOT_RELEASE, notRelease, fingerprint);
	}
}
