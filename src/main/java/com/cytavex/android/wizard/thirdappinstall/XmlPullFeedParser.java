/*
 * Parses a catalog file on disk into App objects with a pull parser. parse walks every event and
 * turns each app start tag into an App through readApp. Any read or parse failure is logged and
 * rethrown unchecked, so a bad file yields no partial list.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a catalog file of the form
 * 
 * <pre>
 * &lt;apps&gt;
 *   &lt;app id="com.example.reader" name="Reader" description="..." icon="reader.png"
 *        file="reader.apk" region="Common" version="3" permission="..." size="1048576"/&gt;
 * &lt;/apps&gt;
 * </pre>
 * 
 * Only id, name and file are needed; version is 0 and the others empty when left out.
 */
public class XmlPullFeedParser implements FeedParser {
	private static final String TAG = "XmlPullFeedParser";
	private static final String APP = "app";

	private final String mPath;

	public XmlPullFeedParser(Context context, String path) {
		mPath = path;
	}

	/**
	 * Throws a RuntimeException when the file can't be read or is not well-formed.
	 */
	@Override
	public List<App> parse() {
		List<App> apps = new ArrayList<App>();
		try {
			InputStream in = new FileInputStream(mPath);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser work the encoding out from the document itself.
				parser.setInput(in, null);
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// Nested or misplaced app tags are picked up too, since only the tag name is
					// checked.
					if (event == XmlPullParser.START_TAG && APP.equals(parser.getName())) {
						apps.add(readApp(parser));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "can't parse " + mPath);
			throw new RuntimeException(e);
		}
		return apps;
	}

	private static App readApp(XmlPullParser parser) {
		App app = new App();
		// id, name and file stay null when absent, as does fileSize below, since only value()
		// substitutes an empty string.
		app.id = parser.getAttributeValue(null, "id");
		app.name = parser.getAttributeValue(null, "name");
		app.fileName = parser.getAttributeValue(null, "file");
		app.description = value(parser, "description");
		app.icon = value(parser, "icon");
		app.region = value(parser, "region");
		app.permission = value(parser, "permission");
		app.fileSize = parser.getAttributeValue(null, "size");
		String version = parser.getAttributeValue(null, "version");
		// A version of " 3 " trims to 3; a non-numeric value throws NumberFormatException, which
		// parse turns into a RuntimeException.
		app.version = version == null ? 0 : Integer.parseInt(version.trim());
		return app;
	}

	private static String value(XmlPullParser parser, String attribute) {
		String value = parser.getAttributeValue(null, attribute);
		return value == null ? "" : value;
	}
}
