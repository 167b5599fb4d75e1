package com.google.android.gms.ads;

import java.util.Date;

/**
 * Stand-in for the ad service's request: it holds the birthday that the app passes for targeting.
 */
public class AdRequest {
	private final Date birthday;

	private AdRequest(Date birthday) {
		this.birthday = birthday;
	}

	public static class Builder {
		private Date birthday;

		public Builder setBirthday(Date birthday) {
			this.birthday = birthday;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(birthday);
		}
	}
}
