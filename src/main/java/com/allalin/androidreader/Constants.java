/*
 * Holds the publication XML file names for each supported layout size, plus a release name string.
 */
package com.allalin.androidreader;

import java.util.Arrays;
import java.util.List;

public class Constants {
    //Android publicationxml filenames
    public static final String iPadXml = "publication.xml";
    public static final String Android2560x1600Xml = "publication_2560x1600.xml";
    public static final String Android1280x800Xml = "publication_1280x800.xml";
    public static final String Android1024x600Xml = "publication_1024x600.xml";
    public static final String Android568x320Xml = "publication_568x320.xml";
    public static final String Android667x375Xml = "publication_667x375.xml";
    public static final String Android736x414Xml = "publication_736x414.xml";

    public  static final String twixl_release_name = "Kilchoman";

    /**
     * Lists all seven file names in a fixed order starting with publication.xml; Arrays.asList
     * gives a fixed-size list, so add and remove throw.
     */
    public static final List<String> publicationXmls = Arrays.asList(
            iPadXml,
            Android2560x1600Xml,
            Android1280x800Xml,
            Android1024x600Xml,
            Android568x320Xml,
            Android667x375Xml,
            Android736x414Xml
    );
}
