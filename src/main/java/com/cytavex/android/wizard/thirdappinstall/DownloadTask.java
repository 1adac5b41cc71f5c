/*
 * Downloads the apk files for a given list of App entries into DOWNLOAD_PATH + APK_FOLDER, one
 * after another. Each file's progress is reported through publishProgress as a label, a percentage
 * string and "icon". Each remote URL is m_url + region + "/" + APK_FOLDER + file name. Spaces in
 * that URL name are encoded as %20, while the saved file keeps the original name. A failed copy
 * deletes the partial file and moves on to the next app. A failure to connect or to create the
 * file ends the whole loop. Both kinds of failure leave mResult false.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.cytavex.android.wizard.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

public class DownloadTask extends Task
{
    private Context                 mContext;
    private String                  m_url;
    private String                  m_level;

    /**
     * Minimum gap in milliseconds between two progress updates for one file.
     */
    private final int periodTime = 500;

    private List<App>               l_dApps    = new ArrayList<App>();

    private boolean                 mResult    = true;

    String TAG = "loadDatas";

    public DownloadTask(Context context, Resources resources, String url,
            List<App> l_down)
    {
        super(resources);
        mContext = context;
        m_url = url;
        l_dApps = l_down;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Log.d("DDDD", "start load files doInBackground");
        loadFiles();
        return mResult;
    }

    public void loadFiles()
    {
        String txt_down = mContext.getResources().getString(R.string.downloading)
                + " ";
        // start load files

        try {

            for (App app : l_dApps)
            {
                long startTime = 0;
                long currentTime = 0;
                long loadTime = 0;
                // Only spaces are escaped: "My App.apk" is requested as "My%20App.apk".
                String fileName = app.getFileName().replace(" ", "%20");

                String c_file = m_url + app.getRegion() + "/"
                        + AppCategory.APK_FOLDER + fileName;
                File file = new File(AppCategory.DOWNLOAD_PATH
                        + AppCategory.APK_FOLDER + app.getFileName());
                // Entries whose name resolves outside the apk folder are logged and skipped
                // without marking failure.
                if (!isInside(new File(AppCategory.DOWNLOAD_PATH
                        + AppCategory.APK_FOLDER), file))
                {
                    Log.d(TAG, "skip file " + app.getFileName());
                    continue;
                }

                // Shows the app name at 0% before the connection is opened.
                publishProgress(
                        new String[] {
                                mContext.getResources().getString(R.string.downloading)+ " " + app.getName(),
                                "0", "icon" });
                File apk_dir = new File(
                        AppCategory.DOWNLOAD_PATH + AppCategory.APK_FOLDER);
                if (!apk_dir.exists())
                {
                    apk_dir.mkdirs();
                }

                ThirdAppInstall appl = ((ThirdAppInstall) mContext
                        .getApplicationContext());
                HttpEntity entity = appl.getEntity(c_file);
                // The content length can be negative when the server does not send one, so no
                // percentage is published in that case.
                long totalSize = entity.getContentLength();

                InputStream inputStream = entity.getContent();

                OutputStream outStream;
                try
                {
                    outStream = new FileOutputStream(file);
                }
                catch (FileNotFoundException ex)
                {
                    inputStream.close();
                    // The thrown exception reaches the outer catch, so the remaining apps are not
                    // downloaded.
                    throw (new Exception("cann't create file "
                            + file.getPath()));
                }

                try
                {
                    int size = 0;
                    startTime = System.currentTimeMillis();
                    loadTime = startTime + periodTime;
                    byte[] buffer = new byte[8 * 1024];

                    long downloadSize = 0;
                    int percent = 0;
                    while ((size = inputStream.read(buffer)) > 0)
                    {
                        currentTime = System.currentTimeMillis();
                        downloadSize += size;
                        // Publishes at most once per 500 ms; the totalSize check also avoids
                        // dividing by zero.
                        if (currentTime > loadTime && totalSize > 0)
                        {
                            loadTime = currentTime + periodTime;
                            // Long arithmetic multiplies before dividing: 3,000,000 of 12,000,000
                            // bytes gives 25.
                            percent = (int) (downloadSize * 100 / totalSize);
                            publishProgress(new String[] { txt_down + app.getName(),
                                    new Integer(percent).toString(), "icon" });
                        }
                        outStream.write(buffer, 0, size);
                    }
                }
                catch (Exception ex)
                {
                    // The partial file is removed and the loop goes on with the next app.
                    mResult = false;
                    file.delete();
                }
                finally
                {
                    outStream.close();
                    inputStream.close();
                }
            }

        }
        catch (Exception ex)
        {
            Log.d(TAG, "error " + ex.getMessage());
            mResult = false;
        }
    }

    /**
     * Same canonical-prefix check as in DataLoading; the added separator keeps sibling folders
     * with a longer name from matching.
     */
    private static boolean isInside(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
