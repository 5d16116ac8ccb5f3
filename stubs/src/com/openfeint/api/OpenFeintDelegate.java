// Stand-in for the OpenFeint Android SDK: dashboard events the game listens to.
package com.openfeint.api;

public abstract class OpenFeintDelegate {
	public void onDashboardAppear() {}
	public void onDashboardDisappear() {}
}
