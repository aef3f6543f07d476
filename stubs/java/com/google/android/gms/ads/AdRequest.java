/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads, which is not served
 * here. Nothing is ever sent. Written from this project's calls (Builder, addTestDevice, build,
 * DEVICE_ID_EMULATOR).
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		/**
		 * The device id is ignored in this stub, unlike Google Mobile Ads, which serves test ads
		 * to a listed device.
		 */
		public Builder addTestDevice(String device_id) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
