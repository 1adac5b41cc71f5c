/*
 * Builds the list of App entries offered for install by parsing an apps.xml catalog, either from
 * storage or from a server. In "local" mode doInBackground searches several directories for the
 * catalog, parses it, then also parses a country-named file from the same place. In that mode only
 * entries whose apk file is present are kept. In other modes every entry is kept and its icon is
 * fetched. A catalog path containing "http:" is first downloaded to DOWNLOAD_PATH and parsed from
 * there. m_url and m_file are shared state that loadEntry reads, so they must be set before each
 * call; results pile up in l_resApps and mResult records any failure.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Load apk list from local storage or server
 * 
 */
public class DataLoading extends Task
{
    private Context                 mContext;
    private String                  m_url;
    private String                  m_level;
    /**
     * Holds only the most recent parse result; each loadEntry call replaces it.
     */
    private List<App>               l_dApps    = new ArrayList<App>();
    /**
     * Accumulates across loadEntry calls, so in local mode it holds the entries from apps.xml plus
     * those from the country file; getApps returns this list.
     */
    private List<App>               l_resApps  = new ArrayList<App>();

    /**
     * Starts true and is only ever set to false, so a single failed step marks the whole load as
     * failed.
     */
    private boolean                 mResult    = true;

    /**
     * Only its keys are read: each App id is looked up here to flag entries already on the device.
     */
    private Map<String, PackageInfo> systemApks = new HashMap<String,PackageInfo>();
    /**
     * Appended to m_url with no separator in loadEntry; switched to "<country>.xml" for the second
     * local pass.
     */
    private String                  m_file     = "apps.xml";

    String TAG = "loadDatas";

    public DataLoading(Context context, Resources resources, String url,
            String level)
    {
        super(resources);
        mContext = context;
        m_url = url;
        m_level = level;
        systemApks = AppCategory.getAppList(mContext);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {

        Log.d("DataLoad", "check data by path=" + m_url);
        Log.d("DataLoad", "dir is=" + Environment.getExternalStorageDirectory()
                + " iss state=" + Environment.getExternalStorageState());
        // check xml in sd card
        try
        {
            if (m_level.equals("local"))
            {
                // Search order is external storage /System/Apk, then the given m_url, then
                // APK_PATH2, APK_PATH3 and APK_PATH1; the first two test for apps.xml itself, the
                // last three only for the directory.
                if (new File(Environment.getExternalStorageDirectory()
                        + "/System/Apk", "apps.xml").exists())
                {
                    // Set with a trailing slash because loadEntry joins m_url and m_file by plain
                    // concatenation.
                    m_url = Environment.getExternalStorageDirectory() + "/System/Apk/";
                    Log.d("DataLoad", "start by path=" + m_url);
                    loadEntry();
                }
                else if (new File(m_url, "apps.xml").exists())
                {
                    // The caller's url is used as given, so it must end with a separator for m_url
                    // + m_file to name the file.
                    Log.d("DataLoad", "start by path=" + m_url);
                    loadEntry();
                }
                else
                {
                    m_url = AppCategory.APK_PATH2;
                    Log.d("DataLoad", "check data by path=" + m_url);

                    // If none of the three directories exists, nothing is parsed and m_url is left
                    // at APK_PATH1.
                    if (new File(m_url).exists())
                    {
                        loadEntry();
                    }
                    else
                    {
                        m_url = AppCategory.APK_PATH3;
                        Log.d("DataLoad", "check data by path=" + m_url);

                        if (new File(m_url).exists())
                        {
                            loadEntry();
                        }
                        else
                        {
                            m_url = AppCategory.APK_PATH1;
                            Log.d("DataLoad", "check data by path=" + m_url);

                            if (new File(m_url).exists())
                            {
                                loadEntry();
                            }
                        }
                    }
                }

                // The country file is looked up wherever the search above left m_url; a locale
                // with country "DE" gives "DE.xml".
                Locale local = mContext.getResources().getConfiguration().locale;
                String country = local.getCountry();
                m_file = country + ".xml";
                // check by country code + .xml
                if (new File(m_url, m_file).exists())
                {
                    // This second parse adds its entries to those already in l_resApps.
                    loadEntry();
                }
            }
            else
            {
                loadEntry();
            }
        }
        catch (Exception e)
        {

        }

        return mResult;
    }

    /**
     * Parses the catalog at m_url + m_file and moves each entry into l_resApps, setting its level,
     * path and selection; any exception sets mResult to false and keeps what was added so far.
     */
    public void loadEntry()
    {
        try
        {
            String apps_path = m_url + m_file;
            Log.d("PARSER", "Path for parser is " + apps_path);

            FeedParser mFeedParser;
            if (apps_path.contains("http:"))
            {
                // Adds locale parameters to the request; for en_US this appends
                // "?LN=en&country=US&locale=en_US".
                apps_path = apps_path + "?LN="
                        + Locale.getDefault().getLanguage() + "&country="
                        + Locale.getDefault().getCountry() + "&locale="
                        + Locale.getDefault().toString();

                Log.d(TAG, "path for download " + apps_path);
                if (writeFile(apps_path))
                {

                    // Parses the downloaded copy that writeFile saved, not the URL.
                    mFeedParser = new XmlPullFeedParser(mContext,
                            AppCategory.DOWNLOAD_PATH + "apps.xml");
                    Log.d(TAG, "start parsing");
                    l_dApps = mFeedParser.parse();
                }
                else
                {
                    mResult = false;
                }
            }
            else
            {
                mFeedParser = new XmlPullFeedParser(mContext, apps_path);
                Log.d(TAG, "start parsing");
                l_dApps = mFeedParser.parse();
                Log.d(TAG, "end parsing");
            }

            Log.d(TAG, "found entry = " + l_dApps.size());

            for (App app : l_dApps)
            {
                if (m_level.equals("local"))
                { // local check for apk
                    // Local entries are kept only when the apk exists at m_url + APK_FOLDER + file
                    // name.
                    if (new File(m_url + AppCategory.APK_FOLDER
                            + app.getFileName()).exists())
                    {
                        app.setTop(m_level);
                        app.setInstalled(false);
                        app.setPath(m_url);
                        app.setCheck(true);

                        Log.d("TTTT", "apk for load is " + app.getId());

                        // An app already on the device is still listed, but marked installed and
                        // left unselected.
                        if (systemApks.containsKey(app.getId()))
                        {
                            Log.d("TTTT", "apk is installed");
                            app.setInstalled(true);
                            app.setCheck(false);
                        }

                        l_resApps.add(app);
                    }

                }
                else
                {
                    // all items add to list

                    app.setTop(m_level);
                    app.setInstalled(false);
                    app.setPath(m_url);
                    app.setCheck(true);

                    Log.d("TTTT", "apk for load is " + app.getId());

                    if (systemApks.containsKey(app.getId()))
                    {
                        Log.d("TTTT", "apk is installed");
                        app.setInstalled(true);
                        app.setCheck(false);
                    }

                    // Icons live in a per-region subfolder of the server path, e.g. m_url + "eu/"
                    // + ICON_FOLDER + name.
                    getIcon(m_url + app.getRegion() + "/", app.getIcon());
                    l_resApps.add(app);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "error " + e.getMessage());
            mResult = false;
        }

        Log.d(TAG, "add apps = " + l_resApps.size());
    }

    @Override
    public List<App> getApps()
    {
        return l_resApps;
    }

    /**
     * Downloads an icon into DOWNLOAD_PATH + ICON_FOLDER only when no copy exists there yet, so
     * each icon is fetched once.
     */
    private void getIcon(String url, String icon_name)
    {

        try
        {
            String destpath = AppCategory.DOWNLOAD_PATH
                    + AppCategory.ICON_FOLDER + icon_name;

            File f = new File(destpath);
            // A name such as "../x.png" resolves outside the icon folder, so it is skipped with no
            // download.
            if (!isInside(new File(AppCategory.DOWNLOAD_PATH
                    + AppCategory.ICON_FOLDER), f))
            {
                return;
            }
            if (!f.exists())
            {

                File ico_dir = new File(AppCategory.DOWNLOAD_PATH
                        + AppCategory.ICON_FOLDER);
                if (!ico_dir.exists())
                {
                    ico_dir.mkdirs();
                }

                BufferedInputStream getit = new BufferedInputStream(new URL(
                        url + AppCategory.ICON_FOLDER + icon_name)
                        .openStream());
                FileOutputStream saveit = new FileOutputStream(destpath);
                BufferedOutputStream bout = new BufferedOutputStream(saveit,
                        1024);
                byte data[] = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                int readed = getit.read(data, 0, 1024);
                while (readed != -1)
                {
                    bout.write(data, 0, readed);
                    readed = getit.read(data, 0, 1024);
                }
                bout.close();
                getit.close();
                saveit.close();

            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved before the prefix test.
     */
    private static boolean isInside(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/a/icons2/x" from matching the directory
        // "/a/icons".
        if (!base.endsWith(File.separator))
        {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Saves the response body for url to DOWNLOAD_PATH + apps.xml, replacing any earlier copy, and
     * returns false on any failure.
     */
    public boolean writeFile(String url)
    {
        boolean res = true;
        File apk_dir = new File(AppCategory.DOWNLOAD_PATH
                + AppCategory.APK_FOLDER);
        // mkdirs also creates DOWNLOAD_PATH, which the apps.xml file below is written into.
        if (!apk_dir.exists())
        {
            apk_dir.mkdirs();
        }

        try
        {
            // The application context must be a ThirdAppInstall; otherwise the cast throws, which
            // is caught below and gives false.
            ThirdAppInstall appl = ((ThirdAppInstall) mContext
                    .getApplicationContext());
            HttpEntity entity = appl.getEntity(url);

            InputStream inputStream = entity.getContent();

            File file = new File(AppCategory.DOWNLOAD_PATH + "apps.xml");

            OutputStream outStream;
            try
            {
                outStream = new FileOutputStream(file);
            }
            catch (FileNotFoundException ex)
            {
                inputStream.close();
                throw (new Exception("cann't create file " + file.getPath()));
            }

            try
            {
                int size = 0;
                byte[] buffer = new byte[8 * 1024];
                // Stops when read returns 0 or -1.
                while ((size = inputStream.read(buffer)) > 0)
                {
                    outStream.write(buffer, 0, size);
                }
            }
            catch (Exception ex)
            {
                Log.d(TAG, "error " + ex.getMessage());
                res = false;
            }
            finally
            {
                // Both streams are closed whether or not the copy succeeded.
                outStream.close();
                inputStream.close();
            }

        }
        catch (Exception ex)
        {
            Log.d(TAG, "error " + ex.getMessage());
            res = false;
        }

        return res;
    }
}
