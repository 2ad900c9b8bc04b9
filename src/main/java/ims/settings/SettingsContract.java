/*
 * Declares the content provider authority and URI for the settings table, plus the integer codes
 * for key types and data types, with functions that turn those codes into names for logs.
 * ImsSettingsItem implements this interface and switches on the DataTypes codes. ConfigUtils uses
 * them to pick a return type.
 */
package ims.settings;

import android.net.Uri;
import android.provider.BaseColumns;

import app.device.DeviceEnvironment;

public interface SettingsContract extends BaseColumns {
    
    /**
     * Formed by appending "settings" to the prefix from DeviceEnvironment.
     */
    public static final String AUTHORITY = DeviceEnvironment.AUTHORITY_PREFIX + "settings";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");
        
    public static final class KeyTypes {
    
        public static final int INVALID = -1;
        
        public static final int APPLICATION = 1;
        
        public static final int FRAMEWORK = 2;    

    }

    public static final class KeyTypeNames {
        
        /**
         * -1 gives "UNDEF", and any code not listed gives "<UNKNOWN>" rather than an exception.
         */
        public static String toKeyTypeName(final int keytype) {
            switch (keytype) {
            case KeyTypes.INVALID: return "UNDEF";
            case KeyTypes.APPLICATION: return "APPLICATION";
            case KeyTypes.FRAMEWORK: return "FRAMEWORK";
            default: return "<UNKNOWN>";
            }
        }
        
    }    
    
    /**
     * The codes are stored as plain ints; a new type must be added to every switch on them in
     * ImsSettingsItem, ConfigUtils and toDataTypeName.
     */
    public static final class DataTypes {
        
        public static final int INVALID = -1;

        public static final int INT = 1;

        public static final int LONG = 2;

        public static final int BOOL = 3;

        public static final int STRING = 11;
        
        public static final int INET_ADDR = 12; 
        
        public static final int URI = 21;
        
        public static final int IMS_URI = 31;
        
    }
    

    public static final class DataTypeNames {
        
        /**
         * Falls back to "<UNKNOWN>" for unlisted codes, so exception messages built with it never
         * fail.
         */
        public static String toDataTypeName(final int datatype) {
            switch (datatype) {
            case DataTypes.INVALID: return "UNDEF";
            case DataTypes.INT: return "INT";
            case DataTypes.LONG: return "LONG";
            case DataTypes.BOOL: return "BOOL";
            case DataTypes.STRING: return "STRING";
            case DataTypes.INET_ADDR: return "INET_ADDR";
            case DataTypes.URI: return "URI";
            case DataTypes.IMS_URI: return "IMS_URI";
            default: return "<UNKNOWN>";
            }
        }
        
    }    
   
}
