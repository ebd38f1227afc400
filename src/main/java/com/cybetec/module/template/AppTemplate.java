/*
 * Ties a TemplateUrl to a folder under the given root, created on construction, and keeps the
 * etags in a properties file in that folder. The etags are loaded once on construction and the
 * whole file is rewritten on each put. Both etag accessors lock on the instance.
 */
package com.cybetec.module.template;

import com.cybetec.model.TemplateUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The app's template: where it comes from, the folder that holds its files, and the etags of what
 * was downloaded into it.
 */
public class AppTemplate
{
    private static final String ETAGS = "etags.properties";

    private final TemplateUrl mUrl;
    private final File mPath;
    private final Properties mEtags = new Properties();

    public AppTemplate(TemplateUrl url, File root)
    {
        mUrl = url;
        // The folder is "templates" followed by the URL's path suffix, so templates with different
        // suffixes keep separate files.
        mPath = new File(root, "templates" + url.getPathSuffix());
        mPath.mkdirs();

        // A missing or unreadable file leaves the etags empty, so getEtagValue returns null.
        try (FileInputStream in = new FileInputStream(getFile(ETAGS))) {
            mEtags.load(in);
        }
        catch (IOException e) {
            // no etags kept yet
        }
    }

    public TemplateUrl getUrl()
    {
        return mUrl;
    }

    public String getGuid()
    {
        return mUrl.guid;
    }

    public boolean isDraft()
    {
        return mUrl.isDraft();
    }

    public String getPath()
    {
        return mPath.getPath();
    }

    public File getFile(String name)
    {
        return new File(mPath, name);
    }

    public synchronized String getEtagValue(String key)
    {
        return mEtags.getProperty(key);
    }

    public synchronized void putEtagValue(String key, String value)
    {
        mEtags.setProperty(key, value);

        // If the write fails, the value is kept in memory for this run only.
        try (FileOutputStream out = new FileOutputStream(getFile(ETAGS))) {
            mEtags.store(out, null);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
