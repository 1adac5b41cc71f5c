/*
 * One parse call returns the whole list of apps from a catalog.
 */
package com.cytavex.android.wizard.thirdappinstall;

import java.util.List;

/**
 * Reads the apps of a catalog.
 */
public interface FeedParser {

	public List<App> parse();
}
