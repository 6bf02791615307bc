/*
 * Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest) and its
 * Builder: the targeting the app sets (gender, birthday, test devices), kept in the request.
 */
package com.google.android.gms.ads;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This stub only keeps the targeting that Builder sets, and no ad view here reads it, whereas
 * Google Mobile Ads sends it with each ad request.
 */
public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final int gender;
	private final Date birthday;
	private final Set<String> testDevices;

	private AdRequest(Builder builder) {
		this.gender = builder.gender;
		this.birthday = builder.birthday;
		this.testDevices = new HashSet<String>(builder.testDevices);
	}

	public static final class Builder {
		private int gender = GENDER_UNKNOWN;
		private Date birthday;
		private final Set<String> testDevices = new HashSet<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder setGender(int gender) {
			this.gender = gender;
			return this;
		}

		public Builder setBirthday(Date birthday) {
			this.birthday = birthday;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
