/*
 * Holds one catalog entry. XmlPullFeedParser fills the package-private fields directly through the
 * no-argument constructor, while the public constructor covers rows built elsewhere. installURI,
 * installed, update and check are set afterwards through their setters and start out null or
 * false.
 */
package com.cytavex.android.wizard.thirdappinstall;

/**
 * One entry of the apps catalog, or a placeholder row of the list ("separate", "separate_chk",
 * "no_preloaded").
 */
public class App {
	String name;
	String top;
	String description;
	String icon;
	String fileName;
	String id;
	String region;
	int version;
	/**
	 * Starts empty rather than null, so an app built with the public constructor still has a
	 * non-null permission.
	 */
	String permission = "";
	String fileSize;
	private String installURI;
	private boolean installed;
	private boolean update;
	private boolean check;

	/**
	 * Leaves every field at its default: strings null except permission, version 0 and all flags
	 * false.
	 */
	App() {
	}

	/**
	 * @param top the level the app was loaded for: "local", "down" or "download"
	 */
	public App(String name, String top, String description, String icon, String fileName,
			boolean installed) {
		this.name = name;
		this.top = top;
		this.description = description;
		this.icon = icon;
		this.fileName = fileName;
		this.installed = installed;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The package name, matched against the installed packages.
	 */
	public String getId() {
		return id;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * The catalog's version code, 0 when it gives none.
	 */
	public int getVersion() {
		return version;
	}

	public String getPermission() {
		return permission;
	}

	/**
	 * The APK's size in bytes, as a decimal string.
	 */
	public String getFileSize() {
		return fileSize;
	}

	/**
	 * The folder the catalog was read from; the APK lies in its apk/ and the icon in its icon/.
	 */
	public String getInstallURI() {
		return installURI;
	}

	/**
	 * Sets the value getInstallURI returns; there is no separate field named path.
	 */
	public void setPath(String path) {
		installURI = path;
	}

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isUpdate() {
		return update;
	}

	/**
	 * Named setUpdated, but it writes the flag that isUpdate reads.
	 */
	public void setUpdated(boolean update) {
		this.update = update;
	}

	public boolean getCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
