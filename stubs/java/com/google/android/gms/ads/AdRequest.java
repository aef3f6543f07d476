/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads, which is not served
 * here. It holds the test devices named through its Builder; nothing is ever sent. Written from
 * this project's calls (Builder, addTestDevice, build, DEVICE_ID_EMULATOR).
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private final Set<String> iTestDevices;

	private AdRequest(Set<String> test_devices) {
		iTestDevices = Collections.unmodifiableSet(new HashSet<String>(test_devices));
	}

	public static final class Builder {
		private final Set<String> iTestDevices = new HashSet<String>();

		public Builder() {
		}

		public Builder addTestDevice(String device_id) {
			iTestDevices.add(device_id);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(iTestDevices);
		}
	}
}
