/*
 * Contract for fetching remote values and reading one by name as a long.
 */
package com.belveren.drum.pad.machine.beat.session;

public interface RemoteConfig {
	public void fetch();

	public long getLong(String name);
}
