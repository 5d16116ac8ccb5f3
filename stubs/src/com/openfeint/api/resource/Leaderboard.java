// Stand-in for the OpenFeint Android SDK: a leaderboard, known by its id.
package com.openfeint.api.resource;

public class Leaderboard {
	public String resourceID;

	public Leaderboard(String resourceID) { this.resourceID = resourceID; }
}
