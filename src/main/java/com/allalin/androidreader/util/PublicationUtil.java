/*
 * Picks which of the six publication layout XMLs fits this device and exposes that choice's scale
 * factor. setCorrectXmlAndDimension collects the types whose XML exists, from bundled assets in a
 * magazine app or resolved files otherwise. It narrows them to tablet or phone types, takes the
 * one whose scaled size is nearest the screen, and stores it in a static field. That field then
 * sets the activity dimensions and publication file name. getQualifiedFilename and
 * getEffectiveDimension read the field to add "@Nx" suffixes and scale values; only
 * getQualifiedFilename runs the selection itself when nothing is chosen yet.
 */
package com.allalin.androidreader.util;

import android.content.res.AssetManager;
import android.os.Build;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class PublicationUtil
{
	/**
	 * Stays null until a selection finds at least one XML; while it is null, getQualifiedFilename
	 * retries the selection on every call.
	 */
	private static PublicationUtil.XmlTypes publicationXml;
	
    public static void setCorrectXmlAndDimension()
    {
		TMLog.ed(PublicationUtil.class, "setCorrectXmlAndDimension");
        publicationXml = PublicationUtil.determineBestFitPublicationXml(PublicationUtil.findAllPublicationXmls());
        if (publicationXml == null)
        {
            TMLog.e(PublicationUtil.class, "determineBestFitPublicationXml failed to find an xml file");
        }
        else
        {
            TMLog.d(PublicationUtil.class, publicationXml.name());
            TMLog.d(PublicationUtil.class, "Set xml dimension " + publicationXml.getWidth() + " x " + publicationXml.getHeight());
            // When no reader activity exists yet, the dimensions are not pushed, but the chosen
            // type and file name are still stored.
            if (ReaderApplication.readeractivity != null)
            {
                ReaderApplication.readeractivity.setDimensions(publicationXml.getWidth(), publicationXml.getHeight());
            }

            TMLog.d(PublicationUtil.class, "Set xml filename " + publicationXml.filename());
            TwixlReaderAndroidActivity.publicationFilename = publicationXml.filename();
            if (ReaderApplication.appType == Publication.Type.kiosk)
            {
                // The returned path is discarded here; only the call itself is made for kiosk
                // apps.
                FileLocator
                        .getPathForUrl(TwixlReaderAndroidActivity.publicationFilename, ReaderApplication.readeractivity, 0, 0, 0, false);
            }
        }
    }

    private static Iterable<PublicationUtil.XmlTypes> findAllPublicationXmls()
    {
		TMLog.ed(PublicationUtil.class, "findAllPublicationXmls");
        Collection<PublicationUtil.XmlTypes> foundXmls = new ArrayList<PublicationUtil.XmlTypes>();
        for (PublicationUtil.XmlTypes publicationXml : PublicationUtil.XmlTypes.values())
        {
            TMLog.d(PublicationUtil.class, publicationXml.filename());
            if (ReaderApplication.appType == Publication.Type.magazine)
            {
                AssetManager assetManager = ReaderApplication.getAppContext().getResources().getAssets();
                try
                {
                    // Opening the asset is used as an existence test; an IOException means the XML
                    // is not bundled.
                    InputStream is = assetManager.open("magazine/" + publicationXml.filename());
                    is.close();
                    foundXmls.add(publicationXml);
                }
                catch (IOException e)
                {
                    // not found
                }
            }
            else
            {
                File xmlFile = FileLocator.getPathForUrl(publicationXml.filename(), ReaderApplication.readeractivity, 0, 0, 0, false);
                TMLog.d(PublicationUtil.class, "Checking: " + xmlFile);
                if (xmlFile != null && xmlFile.exists())
                {
                    TMLog.d(PublicationUtil.class, "Found: " + xmlFile.toString());
                    foundXmls.add(publicationXml);
                }
            }
        }
        return foundXmls;
    }

    /**
     * Chooses among all six types, whether or not their XML exists, so the result describes the
     * device rather than a file to load.
     */
    public static PublicationUtil.XmlTypes determineBestFitPublicationXmlForDevice()
    {
		TMLog.ed(PublicationUtil.class, "determineBestFitPublicationXmlForDevice");
        TMLog.d(PublicationUtil.class, "typesList: " + Arrays.asList(PublicationUtil.XmlTypes.values()));
        return PublicationUtil.determineBestFitPublicationXml(Arrays.asList(PublicationUtil.XmlTypes.values()));
    }

    public static PublicationUtil.XmlTypes determineBestFitPublicationXml(Iterable<PublicationUtil.XmlTypes> foundXmls)
    {
		TMLog.ed(PublicationUtil.class, "determineBestFitPublicationXml");
        PublicationUtil.XmlTypes nearestXml;
        int width = (int) ReaderApplication.width; // logical size + dpi  (not actual pixels)
        int height = (int) ReaderApplication.height;
        // The longer side becomes the width to match the enum, where every width exceeds its
        // height; a portrait 800x1280 screen is treated as 1280x800.
        int deviceWidth = (width > height) ? width : height;
        int deviceHeight = (width > height) ? height : width;

        TMLog.d(PublicationUtil.class, "----------------------------");
        TMLog.d(PublicationUtil.class, "Determine best fit for : width = " + deviceWidth + " ||  height = " + deviceHeight);
        TMLog.d(PublicationUtil.class, "foundXmls: " + foundXmls);
        nearestXml = PublicationUtil.findNearestXml(foundXmls, deviceWidth, deviceHeight);
        if (nearestXml != null) {
            TMLog.d(PublicationUtil.class, "The chosen xml : " + nearestXml.filename());
        } else {
            TMLog.e(PublicationUtil.class, "While determine best publication xml, no publication xmls found");
        }
        TMLog.d(PublicationUtil.class, "----------------------------");
        return nearestXml;
    }

    private static PublicationUtil.XmlTypes findNearestXml(Iterable<PublicationUtil.XmlTypes> foundXmls, int width, int height)
    {
		TMLog.ed(PublicationUtil.class, "findNearestXml");
        PublicationUtil.XmlTypes nearestXml = null;
        // The start value is larger than any real distance, so the first allowed type is always
        // taken, and an empty allowed list returns null.
        double diff = Integer.MAX_VALUE;
        TMLog.d(PublicationUtil.class, "Finding nearest xml for : " + width + "x" + height);
        Iterable<PublicationUtil.XmlTypes> allowedXmls = getAllowedXmls(foundXmls);
        for (PublicationUtil.XmlTypes allowedXml : allowedXmls) {
            TMLog.d(PublicationUtil.class, "Allowed & found xml type : " + allowedXml.name());
        }

        for (PublicationUtil.XmlTypes publicationXml : allowedXmls)
        {
            double horizontal = Math.abs(width - publicationXml.getWidth());
            double vertical = Math.abs(height - publicationXml.getHeight());

            TMLog.d(PublicationUtil.class, "Xml  = width : " + publicationXml.getWidth() + " || height = " + publicationXml.getHeight());
            TMLog.d(PublicationUtil.class, "Diff = width " + horizontal + " || height " + vertical);
            TMLog.d(PublicationUtil.class, "---");

            // The score is the smaller axis distance, not a sum. For 1280x800: TABLET_S gives 256
            // and 200, so 200; TABLET_M gives 0; TABLET_IPAD gives 256 and 32, so 32. TABLET_M
            // wins, and on ties the earlier type in enum order is kept because of the strict
            // comparison.
            if (Math.min(horizontal, vertical) < diff)
            {
                diff = Math.min(horizontal, vertical);
                nearestXml = publicationXml;
            }
        }

        return nearestXml;
    }

    private static Iterable<PublicationUtil.XmlTypes> getAllowedXmls(Iterable<PublicationUtil.XmlTypes> foundXmls)
    {
		TMLog.ed(PublicationUtil.class, "getAllowedXmls");
        final boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet); // set in xml

        boolean bIsTablet = isTablet;
        // These model names are forced into the tablet set whatever the isTablet resource says.
        if (Build.MODEL.equalsIgnoreCase("ASUS Transformer Pad TF300T") || Build.MODEL.indexOf("TF300T") > 0)
        {
            bIsTablet = true;
        }

         if (Build.MODEL.indexOf("SM-T520") > 0)
         {
             bIsTablet = true;
         }

        TMLog.d(PublicationUtil.class, "Device type is " + (bIsTablet ? "tablet" : "phone"));
        Iterable<PublicationUtil.XmlTypes> returnValue = foundXmls;
        // A tablet keeps only tablet types, even if that leaves none and selection returns null. A
        // phone keeps only phone types when any were found, and otherwise keeps every found type,
        // tablet ones included.
        if (bIsTablet)
        {
            returnValue = extractXmls(foundXmls, false);
        } else if (hasPhoneXmls(foundXmls))
        {
            returnValue = extractXmls(foundXmls, true);
        }
        return returnValue;
    }

    /**
     * Filter a list of xmls based on being a phone xml
     */
    private static List<PublicationUtil.XmlTypes> extractXmls(Iterable<PublicationUtil.XmlTypes> xmlList, boolean phone)
    {
		TMLog.ed(PublicationUtil.class, "extractXmls");
        // Keeps types whose isPhone equals the flag, so passing false yields tablet types despite
        // the list's name.
        List<PublicationUtil.XmlTypes> phoneOnlyXml = new ArrayList<PublicationUtil.XmlTypes>();
        for (PublicationUtil.XmlTypes xmlType : xmlList)
        {
            if (xmlType.isPhone() == phone)
                phoneOnlyXml.add(xmlType);
        }
        return phoneOnlyXml;
    }

    private static boolean hasPhoneXmls(Iterable<PublicationUtil.XmlTypes> xmlList)
    {
		TMLog.ed(PublicationUtil.class, "hasPhoneXmls");
        boolean hasPhoneXmls = false;
        for (PublicationUtil.XmlTypes xmlType : xmlList)
            if (xmlType.isPhone())
            {
                hasPhoneXmls = true;
                break;
            }
        return hasPhoneXmls;
    }

    public static String getDeviceType()
    {
		TMLog.ed(PublicationUtil.class, "getDeviceType");
        // Built from the enum name: TABLET_M becomes "tablet_m" and then "android10", while
        // PHONE_L stays "phone_l".
        return determineBestFitPublicationXmlForDevice().name().toLowerCase()
                .replaceAll("tablet_s", "android7")
                .replaceAll("tablet_m", "android10")
                .replaceAll("tablet_ipad", "ipad");
    }

    public static String getQualifiedFilename(String filename)
    {
		TMLog.ed(PublicationUtil.class, "getQualifiedFilename");
        if (publicationXml == null)
        {
            setCorrectXmlAndDimension();
        }

        if (!FilenameUtils.getExtension(filename).equalsIgnoreCase("pdf") && publicationXml != null
                && publicationXml.getMultiplier() > 1)
        {
            if (!filename.contains("@" + publicationXml.getMultiplier() + "x."))
            {
                int extPos = filename.lastIndexOf('.');
                if (extPos != -1)
                {
                    String front = filename.substring(0, extPos);
                    String multiplier = "@" + publicationXml.getMultiplier() + "x";
                    front = front + multiplier;
                    front = front + filename.substring(extPos);
                    return front;
                }
            }

        }

        return filename;
    }

    public static int getEffectiveDimension(double value)
    {
		TMLog.ed(PublicationUtil.class, "getEffectiveDimension");
        // For example, 10.4 with multiplier 3 gives 31; with no chosen type the value is only
        // rounded.
        return (publicationXml != null) ? (int) Math.round(value * publicationXml.getMultiplier()) : (int) Math.round(value);
    }


    public static PublicationUtil.XmlTypes getPublicationXmlType() {
        return publicationXml;
    }


    public enum XmlTypes
    {
        /**
         * Sizes are logical landscape points; getWidth and getHeight scale them, so PHONE_L
         * becomes 2208x1242 and TABLET_IPAD stays 1024x768.
         */
        PHONE_S(568, 320, 2, true), PHONE_M(667, 375, 2, true), PHONE_L(736, 414, 3, true), TABLET_S(1024, 600, 1, false), TABLET_M(1280, 800,
                1, false), TABLET_IPAD(1024, 768, 1, false);

        private int width;
        private int height;
        private int multiplier;

        private boolean isPhone;

        private XmlTypes(int width, int height, int multiplier, boolean isPhone)
        {
            this.width = width;
            this.height = height;
            this.multiplier = multiplier;
            this.isPhone = isPhone;
        }

        /**
         * Unscaled width, the same value used in the XML file name.
         */
        public int getRawWidth()
        {
            return width;
        }

        public int getRawHeight()
        {
            return height;
        }

        public int getWidth()
        {
            return width * getMultiplier();
        }

        public int getHeight()
        {
            return height * getMultiplier();
        }

        public int getMultiplier()
        {
            return multiplier;
        }

        public String getName()
        {
            return width + "x" + height;
        }

        public String filename()
        {
            // Only the 1024x768 type uses the plain name; the others give names such as
            // "publication_568x320.xml".
            return ((width == 1024 && height == 768) ? "publication.xml" : "publication_" + getName() + ".xml");
        }

        public boolean isPhone()
        {
            return this.isPhone;
        }
    }


}
