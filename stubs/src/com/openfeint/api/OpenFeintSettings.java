// Stand-in for the OpenFeint Android SDK: the game's registration settings (kept, not used).
package com.openfeint.api;

import java.util.Map;

public class OpenFeintSettings {
	public String name, key, secret, id;
	public Map<String, Object> settings;

	public OpenFeintSettings(String name, String key, String secret, String id, Map<String, Object> settings) {
		this.name = name; this.key = key; this.secret = secret; this.id = id; this.settings = settings;
	}
}
