package com.allalin.androidreader.pdf;

/**
 * One row of the PDF viewer's side menu; type is "title", "toc", "spacer" or "viewmode".
 */
public class PdfMenuItem {

    private String title;
    private boolean checked;
    private String type;

    /**
     * No value is checked, so title and type stay null if passed as null.
     */
    public PdfMenuItem(String title, boolean checked, String type) {
        this.title = title;
        this.checked = checked;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public boolean getChecked() {
        return checked;
    }

    public String getType() {
        return type;
    }
}
