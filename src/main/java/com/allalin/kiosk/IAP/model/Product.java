package com.allalin.kiosk.IAP.model;

import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product object that (at a minimum) contains the following information: <br>
 * - Identifier <br>
 * - Title <br>
 * - Tagline <br>
 * - Price <br>
 * 
 */
public class Product implements Serializable {

	/**
	 * A fixed id keeps serialized products readable after compatible field changes.
	 */
	private static final long serialVersionUID = -1116598610956795893L;

	/**
	 * SimpleDateFormat is not thread-safe, so getFormattedDate synchronizes on this instance.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"dd MMMM yyyy");

	public enum Status {
		UNPURCHASED, PURCHASED, INSTALLED, NOT_FOUND
	}

	public String fileSize;
	public String fileType;
	public String title;
	public String description;
	public String identifier;
	public String tagline;
	public String price;
	public Status status;
	boolean free;
	/** The store's receipt of a bought issue, which the platform is sent with the download. */
	public String receipt = "";

	public String version;
	public String version_metadata;
    public String contentData;
	public String publish_date;
    public String isFeatured;
    public boolean usesCustomStorage;
    public int coverWidthPx;
    public int coverHeightPx;

	public Product() {
	}

	/**
	 * Parsing stops at the first missing or mistyped key. Later fields keep their defaults, and
	 * price is then never set to the placeholder.
	 */
	public Product(JSONObject item) {
		try {
			fileSize = item.getString("formatted_file_size");
			fileType = item.getString("file_type");
			title = item.getString("title");
			tagline = item.getString("tagline");
			description = item.getString("description");
			identifier = item.getString("identifier");
			free = item.getBoolean("is_free");
			version = item.getString("version");
			version_metadata = item.getString("version_metadata");
			publish_date = item.getString("publish_date");
			isFeatured = item.getString("is_featured");
            usesCustomStorage = item.getBoolean("uses_custom_storage");
            contentData = item.getString("content_data");

            coverWidthPx = item.getInt("cover_width_px");
            coverHeightPx = item.getInt("cover_height_px");

			// Placeholder shown until the store price is filled in.
			price = "...";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public int getCoverWidthPx() {
        return coverWidthPx;
    }

    public int getCoverHeightPx() {
        return coverHeightPx;
    }

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * An empty tagline falls back to the formatted publish date. A null tagline is returned as
	 * null.
	 */
	public String getTagline() {

		try {
			if (tagline.isEmpty()) {
				return getFormattedDate();
			}
		} catch (NullPointerException e) {
			// If tagline null catch the error
		}

		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPublish_date() {
		return publish_date;
	}

	public String getFormattedDate() {
		synchronized (simpleDateFormat) {
			// publish_date must be whole Unix seconds, or parseLong throws. For example "60"
			// becomes 60000 ms.
			long timestampMilliseconds = (Long.parseLong(getPublish_date()) * 1000L);
			Timestamp stamp = new Timestamp(timestampMilliseconds);
			Date date = new Date(stamp.getTime());
			return simpleDateFormat.format(date);
		}
	}

	public void setPublish_date(String publish_date) {
		this.publish_date = publish_date;
	}

	public String getVersion_metadata() {
		return version_metadata;
	}

	public void setVersion_metadata(String version_metadata) {
		this.version_metadata = version_metadata;
	}

	/**
	 * Gets the path of the unzipped PDF or Publication
	 */
	public File getPath() {
		return new File(KioskLocation.getKioskRootFolder() + "/" + identifier
				+ "/publication/");
	}

	/**
	 * Gets the path of the thumbnails folder
	 */
	public File getThumbnailPath() {
		return new File(KioskLocation.getKioskRootFolder() + "/" + identifier
				+ "/thumbnails/");
	}

	/**
	 * Gets the path to the zipfile
	 */
	public File getZipFilePath() {
		return new File(KioskLocation.getKioskRootFolder() + "/" + identifier
				+ "/publication_" + identifier + ".zip");
	}

	/**
	 * Has a download busy file
	 */
	public boolean hasDownloadBusyFile() {
		// A "downloadfile" marker in the publication folder means a download is in progress.
		File filename = new File(getPath().toString() + "/downloadfile");
		return filename.exists();

	}

	
	
	/**
	 * Returns the lastmodified date of the zipfile in long or -1 if it does not exists
	 * @return Lastmodifeid date or -1
	 */
	public long zipfileLastModified() {

		
		
		File productFolder = new File(KioskLocation.getKioskRootFolder() + "/" + identifier + "/");
		// Creates the product folder as a side effect, even when only querying.
		productFolder.mkdirs();

		File zipfile = new File(productFolder.toString() + "/publication_" + identifier + ".zip");

	
		if (zipfile.exists()) {
			return zipfile.lastModified();	
		}
		return -1l;
	}


	

	/**
	 * Returns the lastmodified date of the pdf or -1 if it does not exists
	 * @return Lastmodifeid date or -1
	 */
	public long pdffileLastModified() {

		
		
		File productFolder = new File(KioskLocation.getKioskRootFolder() + "/" + identifier + "/");
		// Same side effect as zipfileLastModified: the product folder is created if absent.
		productFolder.mkdirs();

		File pdffile = new File(productFolder.toString() + "/publication.pdf");

	
		if (pdffile.exists()) {
			return pdffile.lastModified();	
		}
		return -1l;
	}

	
	
	/**
	 * Whether the publication folder contains a publication xml or pdf
	 */
	public boolean downloaded() {
		File[] downloadedFiles = this.getPath().listFiles();
		if (downloadedFiles == null || downloadedFiles.length == 0)
			return false;

		for (File file : downloadedFiles) {
			// && binds tighter than ||, so this matches publication*.xml or exactly
			// publication.pdf.
			if (file.getName().startsWith("publication")
                    && file.getName().endsWith(".xml")
					|| file.getName().equals("publication.pdf"))
				return true;
		}
		return false;
	}

    /**
     * Reads the version from the ".version" file name in the publication or thumbnails folder
     * @param publication true for the publication folder, false for the thumbnails folder
     * @return the version, or an empty string when none is found
     */
    public String getDownloadedVersion(boolean publication){
        File[] downloadedFiles;
        if(publication) {
            downloadedFiles = this.getPath().listFiles();
        } else {
            downloadedFiles = getThumbnailPath().listFiles();
        }
        if (downloadedFiles != null && downloadedFiles.length != 0) {
            for (File f : downloadedFiles) {
                if(f.getName().contains(".version")){
                    // split takes a regex, so the dot matches any character; "3.version" yields
                    // "3". A file named exactly ".version" splits to an empty array, hence the
                    // length check.
                    String[] tmp = f.getName().split(".version");
                    return (tmp.length==0 ? "" : tmp[0]);
                }
            }
        }
        return "";
    }

    /**
     * Renames the thumbnails' version file to the current metadata version
     */
    public void updateThumbnailVersionNumber(){
        File[] downloadedFiles = getThumbnailPath().listFiles();
        if (downloadedFiles == null)
            return;

        for(File f : downloadedFiles){
            if(f.getName().contains(".version")){
                // Every matching file is renamed to the same target. Only one version file per
                // folder is expected.
                File file_new = new File(getThumbnailPath(),this.version_metadata + ".version");
                f.renameTo(file_new);
            }
        }
    }

    /**
     * Get the downloaded publication version
     */
    public String getDownloadedPublicationVersion() {
        return getDownloadedVersion(true);
    }

    /**
     * Get the downloaded thumbnails version
     */
    public String getDownloadedThumbnailsVersion() {
        return getDownloadedVersion(false);
    }


	public File getCoverImageFile() {
		File gridimagefile = new File(getThumbnailPath(), "cover.png");
		// Returns null when no cover.png exists, so callers must check.
		if(!gridimagefile.exists())
			gridimagefile = null;
		return gridimagefile;
	}

    public File getImageUrl() {
        return getCoverImageFile();
    }

	/**
	 * Deletes all the folder files
	 */
	public void delete() {

        // Log entry
        LocalyticsHelper.tagEvent("DeletedIssue", this.getIdentifier());

		// Delete the folder with all the files
		KioskUtil.deleteRecursive(this.getPath());

		// Delete the zipfile
		File zipfile = this.getZipFilePath();
		// The zip sits in the identifier folder, outside the publication folder, so it is deleted
		// separately.
		if (zipfile.exists())
			zipfile.delete();
    }

	/**
	 * Create all the needed folders and folderstructure for this publication
	 */
	public void createAllFolders() {

        // Make sure the root folder exists
        File root = new File (KioskLocation.getKioskRootFolder()+"/");
        // mkdir creates one level only, so the levels are made in order. The root's parent must
        // already exist.
        root.mkdir();

        File identifierPath = new File(root+"/"+this.identifier);
        identifierPath.mkdir();

        File pathToThumbnail = new File(identifierPath+"/thumbnails");
        pathToThumbnail.mkdir();

        File pathToPublication = new File(identifierPath+"/publication");
        pathToPublication.mkdir();
    }

    /**
     * Checks whether an update for this product is available
     * @return true when this product has updates, false when it does not
     */
    public boolean hasUpdate(){

        // Any difference counts as an update, not only a newer version. With nothing downloaded
        // the stored version is "", so a non-empty version reports an update. A null version
        // throws.
        return !this.getVersion().equals(getDownloadedPublicationVersion());
    }

}
