/*
 * Defines integer codes for kiosk failures and turns them into user-facing messages. Callers pass
 * a code to getMessage, which returns a fixed English string, or a default for any code it does
 * not match.
 */
package com.allalin.kiosk.IAP.util;

public class ErrorCodes {
    /**
     * Codes run from 1 to 16 without gaps or repeats. Codes 1 and 12 both concern the device type
     * but map to different wording.
     */
    public static final int Invalid_type = 1;
    public static final int Invalid_token = 2;
    public static final int Invalid_app_key = 3;
    public static final int Invalid_UUID = 4;
    public static final int Invalid_os_version = 5;
    public static final int Error_while_setting_entities = 6;
    public static final int HttpHostConnectionException = 7;
    public static final int ClientProtocolException = 8;
    public static final int IOException = 9;
    public static final int Unzipping_IO_error = 10;
    public static final int Unzipping_error = 11;
    public static final int Invalid_device_type = 12;
    public static final int Unknown_server_error = 13;
    public static final int Zipexception = 14;
    public static final int JsonException = 15;
    public static final int URL_ConnectionException = 16;

    /**
     * Each test stands alone rather than being chained with else, so a later matching branch would
     * win. Because the codes are distinct, at most one matches. For example, getMessage(9) returns
     * the SD card write message.
     */
    public static String getMessage(int error_code) {
        // Returned for Unknown_server_error, which has no branch of its own, and for any code
        // outside 1 to 16, such as 0 or a negative value.
        String retString = "Unknown server error.";
        if (error_code == Invalid_type)
            retString = "Invalid device type.";
        if (error_code == Invalid_token)
            retString = "Invalid device token.";
        if (error_code == Invalid_app_key)
            retString = "Invalid App Key.";
        if (error_code == Invalid_UUID)
            retString = "Invalid UUID.";
        if (error_code == Invalid_os_version)
            retString = "Invalid os specified.";
        if (error_code == Error_while_setting_entities)
            retString = "Error while setting entities.";
        if (error_code == HttpHostConnectionException)
            retString = "HttpHostConnection Exception.";
        if (error_code == ClientProtocolException)
            retString = "Client Protocol Exception.";
        if (error_code == IOException)
            retString = "Could not write to the SD Card.";
        if (error_code == Unzipping_IO_error)
            retString = "Error while unzipping the publication. Is the SD Card writeable?";
        if (error_code == Unzipping_error)
            retString = "Error while unzipping the publication.";
        if (error_code == Invalid_device_type)
            retString = "Invalid device type given.";
        if (error_code == Zipexception)
            retString = "Error while unzipping.";
        if (error_code == JsonException)
            retString = "Json exception";
        if (error_code == ErrorCodes.URL_ConnectionException)
            retString = "URL Connection error.";
        return retString;
    }
}
