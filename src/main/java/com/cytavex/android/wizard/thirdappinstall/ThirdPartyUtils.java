/*
 * Lists apk files under the apk_root_path folder, taking those in "Common" for every locale and
 * those in a folder named after the lower-cased locale. Each file is wrapped in a
 * ThirdPartyAppInfo with no shortcut. ThirdPartyAppInfo is a plain holder: the file and shortcut
 * placement are set at construction, and the package name, icon and label are filled in once the
 * archive has been read.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.cytavex.android.wizard.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ThirdPartyUtils {
    
    private static String TAG = "THPUTILS";

    /**
     * The package name, icon and label stay empty or null until the archive is read, as next()
     * does in InstallationDialog.
     */
    public static class ThirdPartyAppInfo {
     
        public ThirdPartyAppInfo(File apkFile, boolean createHomeShortcut, int shortcutScreen, int shortcutX, int shortcutY) {
            mApkFile = apkFile;
            mCreateHomeShortcut = createHomeShortcut;
            mShortcutScreen = shortcutScreen;
            mShortcutX = shortcutX;
            mShortcutY = shortcutY;
            mPackageName = "";
            mApplicationIcon = null;
            mApplicationName = "";
        }
        
        public File mApkFile = null;
        public boolean mCreateHomeShortcut;
        public int mShortcutScreen;
        public int mShortcutX;
        public int mShortcutY;
        public String mPackageName;
        public Drawable mApplicationIcon;
        public String mApplicationName;
    }
    
    public static File[] getAllAPKs(Context context) 
    {
    	Resources r = context.getResources();
		// apk_root_path must end with a separator, since the folder name is appended directly.
		String root = r.getString(R.string.apk_root_path);    	
    	root = root+"Common";
		File[] res = null;
    	File f = new File(root);
    	Log.d(TAG, "get apk list");
        if (f.exists()) 
        {
        	// Returns every entry in the folder, subdirectories included; listFiles returns null
        	// if the path is not a readable directory.
        	res = f.listFiles();
        }
        else
        {
        	Log.d(TAG, "File not exist");
        }
        	        
        return res;
    }
    
    public static File[] getLocalAPKs(Context context,String locale) 
    {
    	Resources r = context.getResources();
		String root = r.getString(R.string.apk_root_path);    	
    	root = root+locale;
		File[] res = null;
    	File f = new File(root);
    	Log.d(TAG, "get local apk list");
        if (f.exists()) 
        {
        	res = f.listFiles();
        }
        else
        {
        	Log.d(TAG, "File not exist");
        }
        	        
        return res;
    }
    
    
    /**
     * Returns a raw List of ThirdPartyAppInfo, common apks first, then locale ones; "en_US" reads
     * folder "en_us". A missing folder adds nothing, so the result may be empty but is never null.
     */
    public static List getApksForLocale(Context context, String locale) 
    {
    	List list = new LinkedList();

        String lowerLocale = locale.toLowerCase();
        
        //List applications for ALL locales
        
        File[] allApks = getAllAPKs(context);
        
		if (allApks != null ) 
		{
			for (int i = 0; i < allApks.length; i++) 
			{
				ThirdPartyAppInfo mThirdPartyApp = new ThirdPartyAppInfo(allApks[i], false, 0, 0, 0);
				list.add(mThirdPartyApp);
			}
		}
        
		//List applications for current locales
		File[] localApks = getLocalAPKs(context,lowerLocale);
		if (localApks != null ) 
		{
			for (int i = 0; i < localApks.length; i++) 
			{
				ThirdPartyAppInfo mThirdPartyApp = new ThirdPartyAppInfo(localApks[i], false, 0, 0, 0);
				list.add(mThirdPartyApp);
			}
			return list;
		}
        	
		return list;
       
    }
}
