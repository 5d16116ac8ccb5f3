// Stand-in for the OpenFeint Android SDK: an award, unlocked in the in-memory records service.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Achievement {
	public String resourceID;
	public boolean isUnlocked;

	public abstract static class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);
		public void onFailure(String exceptionMessage) {}
	}

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
		isUnlocked = OpenFeint.unlocked.contains(resourceID);
	}

	public void unlock(final UnlockCB cb) {
		final boolean newUnlock = OpenFeint.unlocked.add(resourceID);
		isUnlocked = true;
		if (cb != null) {
			OpenFeint.post(new Runnable() { public void run() { cb.onSuccess(newUnlock); } });
		}
	}
}
