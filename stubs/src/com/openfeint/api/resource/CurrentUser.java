// Stand-in for the OpenFeint Android SDK: the logged-in player.
package com.openfeint.api.resource;

public class CurrentUser {
	public String name;

	public CurrentUser(String name) { this.name = name; }
}
