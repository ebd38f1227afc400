package com.cybetec.model;

import com.cybetec.BuildConfig;
import com.cybetec.BuildFlavor;
import com.cybetec.Config;
import com.cybetec.TemplateMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.uri.UriUtils;

public class TemplateUrl {
 
	private static TemplateUrl sDefaultTemplate;
	private TemplateMode mode;
	private String templateUrl;
	private String dataUrl;
	private String edition;

	public String host;
	public String guid;

	private String dataRootUrl;
	private String templateRootUrl;

	public boolean isValid;

	private TemplateUrl(String tUrl, String dUrl, TemplateMode m) {
		mode = m;
		templateUrl = fixUrl(tUrl);
		dataUrl = fixUrl(dUrl);
		// Initialize the URLs
        final String[] parts = dataUrl.split("/");
		try {
            // We require guid and edition in url
        	edition = parts[parts.length-2];
        	guid = parts[parts.length-3];
		} catch (ArrayIndexOutOfBoundsException e) {
			// Too few path parts: leave the url invalid
			return;
		}
        dataRootUrl = UriUtils.subUrl(dUrl, 2);
        templateRootUrl = UriUtils.subUrl(tUrl, 2);
        host = UriUtils.getHost(dUrl);
        isValid = true;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality uses only the template URL, while getKey uses the data URL. Two equal objects
		// can have different keys.
		return (o instanceof TemplateUrl) && 
				((TemplateUrl) o).templateUrl.equals(templateUrl);
	}
	
	@Override
	public String toString() {
		return templateUrl;
	}
	
	private String fixUrl(String url) {
		// Removes one trailing slash so the appended "/…" paths don't double it.
		if (url.endsWith("/"))
			return url.substring(0, url.length()-1);
		return url;
	}

	public String getTemplateUrl() {
		return templateUrl + (isDraft() ? "/draft-template.zip" : "/template.zip");
	}

	public String getDataTemplateUrl() {
		return dataUrl + (isDraft() ? "/draft-template.zip" : "/template.zip");
	}
	
	public String getControlUrl() {
		return dataUrl + "/control.zip";
	}
	
	/**
	 * Returns the full URL of the zip file for the given collection and version.
	 */
    public String getCollectionUrl(String collectionId, int version) {
        return dataUrl + "/" + collectionId + "/collection-" + collectionId + "-" + version + ".zip";
    }

    public String getCollectionUrl(String collectionId) {
        return dataUrl + "/" + collectionId + "/collection-" + collectionId + ".zip";
    }

    public String getPicPath(String picId, boolean small) {
        // Images are grouped by size and by the first character of their id
        return dataRootUrl + "/" + ((small) ? "small" : "large") + "/" + picId.charAt(0) + "/" + picId + ".zip";
    }

    public String getTemplatePicPath(String picId, boolean small) {
        // Images are grouped by size and by the first character of their id
        return templateRootUrl + "/" + ((small) ? "small" : "large") + "/" + picId.charAt(0) + "/" + picId + ".zip";
    }
    public String getTemplateFilename() {
        return (isDraft() ? "draft-template.xml" : "template.xml");
    }
	

    public boolean isDraft() {
        return (mode == TemplateMode.DRAFT);
    }

    public String getKey() {
        return dataUrl;
    }

    public String getPathSuffix() {
    	return "/" + guid + "/" + edition;
    }

	public static TemplateUrl fromHtmlLink(String originalUrl) {
		String url = originalUrl;
		// Only a leading "cybetec" scheme is rewritten to https.
		if (url.startsWith("cybetec")) {
			url = url.replaceFirst("cybetec", "https");
		}
		// Trim the zip file name
		url = url.substring(0, url.lastIndexOf('/'));
		// Draft mode comes from the file name in the original link.
		TemplateMode mode = originalUrl.endsWith("draft-template.zip") ? TemplateMode.DRAFT : TemplateMode.PUBLISHED;
		TemplateUrl dUrl = new TemplateUrl(url, url, mode);
		return (dUrl.isValid) ? dUrl : null;
	}

	public static void setDefaultTemplate(TemplateUrl defaultTemplate) {
		sDefaultTemplate = defaultTemplate;
	}

    private static String buildUrl(String guidEdition) {
        return String.format("%s/devices/%s/published", Config.getServicesURL(), guidEdition);
    }

	public static TemplateUrl createDefault() {
		// Built once. The device and language checks run only on the first call, unless
		// setDefaultTemplate replaces the cached value.
		if (sDefaultTemplate == null) {
            // Kids fallback
            String dataPath = DeviceUtils.sIsTabletDevice ? "sydetia/kids/bc306c0d-0e29-467d-aaa3-d5f1020b1ac7/1" : "sydetia/kids/b7dd6749-b75a-4c58-9764-ecbd8d57e552/1";
            String templatePath = dataPath;

            // Air Doctor in Hebrew uses its own template, with the kids data
            if (BuildFlavor.AIR_DOCTOR.isCurrent() && DeviceUtils.isHebrewLang()) {
                templatePath = "airdr2/adheb/3e54394f-5733-459b-9e49-f75231721ff8/2";
            }

			sDefaultTemplate = new TemplateUrl(buildUrl(templatePath), buildUrl(dataPath), BuildConfig.TEMPLATE);
		}
		return sDefaultTemplate;
	}
}
