/*
 * Holds one setting row: key identity, data type, restart flag, and both the current value and the
 * default value, each kept as a String. The isdefault flag chooses which string the typed getters
 * read. Setters clear it, and all constructors except the full and copy ones, as well as the
 * Builder, set it to true. Each typed getter and setter first checks that datatype matches and
 * throws IllegalArgumentException if not. Numeric getters fall back from value to defval and then
 * to -1 when parsing fails. describe and toString format the row for logs, and can leave out both
 * value strings.
 */
package ims.settings;

import android.text.TextUtils;

import app.net.HeaderParseException;
import app.util.AddressHelper;
import app.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.oblafen.AudioRoute;

public class ImsSettingsItem implements SettingsContract {
	/**
	 * Leaves id at 0 and every reference field null until the package-private assign fills them.
	 */
	ImsSettingsItem() {
		// no code
	}
	/**
	 * Copies every field through the getters, including the protected raw value and defval
	 * strings.
	 */
	ImsSettingsItem(final ImsSettingsItem src) {
		this(src.getId(), src.getEnablerId(), src.getKeyType(), src.getKeyId(), src.getKeyName(), src.getDataType(), src.isRestart(), src.isDefault(), src.getValue(), src.getDefaultValue());
	}

	public ImsSettingsItem(final long id, final String enablerid, final int keytype, final int keyid,
	        final String keyname, final int datatype, final boolean restart, final boolean isdefault, final String value, final String defval) {
		assign(id, enablerid, keytype, keyid, keyname, datatype, restart, isdefault, value, defval);
	}

	/**
	 * Creates an item with no id yet (-1) that reads its default; for example defval 30 is stored
	 * as "30". The datatype argument is not checked against the int default.
	 */
	public ImsSettingsItem(final String enablerid, final int keytype, final int keyid, final String  keyname,
	           final int datatype, final boolean restart, final int defval) {
		this.id = -1;
		this.enablerid = enablerid;
		this.keytype = keytype;
		this.keyid = keyid;
		this.keyname = keyname;
		this.datatype = datatype;
		this.restart = restart;
		this.isdefault = true;
		this.value = null;
		this.defval = Integer.toString(defval);
	}

	/**
	 * The boolean default is stored as "true" or "false", the text Boolean.valueOf reads back in
	 * getBoolValue.
	 */
	public ImsSettingsItem(final String enablerid, final int keytype, final int keyid, final String  keyname,
            final int datatype, final boolean restart, final boolean defval) {
        this.id = -1;
        this.enablerid = enablerid;
        this.keytype = keytype;
        this.keyid = keyid;
        this.keyname = keyname;
        this.datatype = datatype;
        this.restart = restart;
        this.isdefault = true;
        this.value = null;
        this.defval = defval ? "true" : "false";
    }

	/**
	 * The default string is stored as given, null included.
	 */
	public ImsSettingsItem(final String enablerid, final int keytype, final int keyid, final String  keyname,
	           final int datatype, final boolean restart, final String defval) {
		this.id = -1;
		this.enablerid = enablerid;
		this.keytype = keytype;
		this.keyid = keyid;
		this.keyname = keyname;
		this.datatype = datatype;
		this.restart = restart;
		this.isdefault = true;
		this.value = null;
		this.defval = defval;
	}

	public int getKeyType() {
		return this.keytype;
	}

	public int getKeyId() {
		return this.keyid;
	}

	public String getKeyName() {
		return this.keyname;
	}

	public int getDataType() {
		return this.datatype;
	}

	public boolean isRestart() {
		return this.restart;
	}

	public boolean isDefault() {
		return this.isdefault;
	}

	public String getEnablerId() {
		return this.enablerid;
	}

	/**
	 * Raw stored text, read without any datatype check; the copy constructor uses it.
	 */
	protected String getValue() {
		return this.value;
	}

	protected String getDefaultValue() {
		return this.defval;
	}

	public long getId() {
		return this.id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * With disguise true, value and defval are left out, giving for example "id=[3],
	 * enablerId=[x], ..., default=[true], ". The output keeps a trailing ", " after its last
	 * field.
	 */
	public String describe(final boolean disguise) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("id=[" + id + "], ");
		buffer.append("enablerId=[" + enablerid + "], ");
		buffer.append("keyType=[" + SettingsContract.KeyTypeNames.toKeyTypeName(keytype) + "], ");
		buffer.append("keyId=[" + keyid + "], ");
		buffer.append("keyName=[" + keyname + "], ");
		buffer.append("dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "], ");
		buffer.append("restart=[" + restart + "], ");
		buffer.append("default=[" + isdefault + "], ");
		if (!disguise) {
			buffer.append("value=[" + value + "], ");
			buffer.append("defval=[" + defval + "], ");
		}
		return buffer.toString();
	}

	/**
	 * Always includes value and defval, so use describe(true) where those should not appear in a
	 * log.
	 */
	@Override
	public String toString() {
	    return describe(false);
	}



	/**
	 * Starts with id -1, restart false, isdefault true and null value and default. Each setDefault
	 * method accepts only its own datatype, and only STRING has a string default setter. An
	 * INET_ADDR, URI or IMS_URI item built here therefore keeps a null default.
	 */
	public static class Builder {

        public Builder(final String enablerid, final int keytype, final int keyid, final String keyname, final int datatype) {
            this.id = -1;
            this.enablerid = enablerid;
            this.keytype = keytype;
            this.keyid = keyid;
            this.keyname = keyname;
            this.datatype = datatype;
            this.restart = false;
            this.isdefault = true;
            this.value = null;
            this.defval = null;
        }

        /**
         * value is never set on the builder, so every built item reads its default until a value
         * setter is called on it.
         */
        public ImsSettingsItem build() {
            return new ImsSettingsItem(id, enablerid, keytype, keyid, keyname, datatype, restart, isdefault, value, defval);
        }

        public Builder setRestart(final boolean restart) {
            this.restart = restart;
            return this;
        }

        /**
         * Throws unless datatype is INT; stores the decimal text, for example -5 becomes "-5".
         */
        public Builder setDefaultInt(final int defval) {
            if ((datatype != DataTypes.INT)) {
                throw new IllegalArgumentException("setDefaultInt: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
            }
            this.defval = Integer.toString(defval);
            return this;
        }

        public Builder setDefaultLong(final long defval) {
            if ((datatype != DataTypes.LONG)) {
                throw new IllegalArgumentException("setDefaultLong: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
            }
            this.defval = Long.toString(defval);
            return this;
        }

        public Builder setDefaultBool(final boolean defval) {
            if ((datatype != DataTypes.BOOL)) {
                throw new IllegalArgumentException("setDefaultBool: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
            }
            this.defval = defval ? "true" : "false";
            return this;
        }

        public Builder setDefaultString(final String defval) {
            if (datatype != DataTypes.STRING) {
                throw new IllegalArgumentException("setDefaultString: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
            }
            this.defval = defval;
            return this;
        }

        private long id;

        private final String enablerid;

        private final int keytype;

        private final int keyid;

        private final String keyname;

        private final int datatype;

        private boolean restart;

        private boolean isdefault;

        private String value;

        private String defval;
    }

	/**
	 * Overwrites every field, including id and isdefault.
	 */
	void assign(final long id, final String enablerid, final int keytype, final int keyid,
            final String keyname, final int datatype, final boolean restart, final boolean isdefault, final String value, final String defval) {
		this.id = id;
		this.enablerid = enablerid;
		this.keytype = keytype;
		this.keyid = keyid;
		this.keyname = keyname;
		this.datatype = datatype;
		this.restart = restart;
		this.isdefault = isdefault;
		this.value = value;
		this.defval = defval;
	}

	/**
	 * Clearing isdefault makes later getters read value instead of defval.
	 */
	public void setIntValue(final int value) {
		if ((datatype != DataTypes.INT)) {
			throw new IllegalArgumentException("setIntValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		this.isdefault = false;
		this.value = Integer.toString(value);
	}

	public void setLongValue(final long value) {
		if ((datatype != DataTypes.LONG)) {
			throw new IllegalArgumentException("setLongValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		this.isdefault = false;
		this.value = Long.toString(value);
	}

	public void setBoolValue(final boolean value) {
		if ((datatype != DataTypes.BOOL)) {
			throw new IllegalArgumentException("setBoolValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		this.isdefault = false;
		this.value = value ? "true" : "false";
	}

	/**
	 * The four string-backed types are accepted without any format check, so a bad address or URI
	 * shows up only when getInetAddressValue or getImsUriValue parses it. Any other type throws
	 * before anything changes.
	 */
	public void setStringValue(final String value) {
		switch (datatype) {
		case DataTypes.STRING:
            break;
		case DataTypes.INET_ADDR:
		    // ここでアドレス形式のチェックを行うのも一案。
			break;
		case DataTypes.URI:
		    // ここでURI形式のチェックを行うのも一案。
			break;
		case DataTypes.IMS_URI:
		    // ここでURI形式のチェックを行うのも一案。
            break;
        default:
            throw new IllegalArgumentException("setStringValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		this.isdefault = false;
		this.value = value;
	}

	/**
	 * Example with isdefault false, value "abc" and defval "7": the first parse fails and is
	 * logged, and 7 is returned. If both fail, -1 is returned, which cannot be told apart from a
	 * stored -1. A null string also fails to parse and takes the same path.
	 */
	public int getIntValue() {
		if ((datatype != DataTypes.INT)) {
			throw new IllegalArgumentException("getIntValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		if (isdefault) {
			try {
				return Integer.valueOf(defval);
			} catch (final NumberFormatException e) {
				Logger.error("ImsSettingsItem", "failed to parse default int value. keyName=[" + keyname + "], defval=[" + defval + "]", e);
				return -1;
			}
		} else {
			try {
				return Integer.valueOf(value);
			} catch (final NumberFormatException e) {
				Logger.error("ImsSettingsItem", "failed to parse int value. try to parse defval. keyName=[" + keyname + "], value=[" + value + "]", e);
			}
			try {
				return Integer.valueOf(defval);
			} catch (final NumberFormatException ee) {
				Logger.error("ImsSettingsItem", "failed to parse default int value. keyName=[" + keyname + "], defval=[" + defval + "]", ee);
				return -1;
			}
		}
	}

	/**
	 * Ignores isdefault and always parses defval, with the same -1 result on failure.
	 */
	public int getDefaultIntValue() {
		if ((datatype != DataTypes.INT)) {
			throw new IllegalArgumentException("getDefaultIntValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		try {
			return Integer.valueOf(defval);
		} catch (final NumberFormatException e) {
			Logger.error("ImsSettingsItem", "failed to parse default int value. keyName=[" + keyname + "], defval=[" + defval + "]", e);
			return -1;
		}
	}

	/**
	 * Same fallback order as getIntValue: value, then defval, then -1.
	 */
	public long getLongValue() {
		if ((datatype != DataTypes.LONG)) {
			throw new IllegalArgumentException("getLongValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		if (isdefault) {
			try {
				return Long.valueOf(defval);
			} catch (final NumberFormatException e) {
				Logger.error("ImsSettingsItem", "failed to parse default long value. keyName=[" + keyname + "], defval=[" + defval + "]", e);
				return -1;
			}
		} else {
			try {
				return Long.valueOf(value);
			} catch (final NumberFormatException e) {
				Logger.error("ImsSettingsItem", "failed to parse long value. try to parse defval. keyName=[" + keyname + "], value=[" + value + "]", e);
			}
			try {
				return Long.valueOf(defval);
			} catch (final NumberFormatException ee) {
				Logger.error("ImsSettingsItem", "failed to parse default long value. keyName=[" + keyname + "], defval=[" + defval + "]", ee);
				return -1;
			}
		}
	}

	public long getDefaultLongValue() {
		if ((datatype != DataTypes.LONG)) {
			throw new IllegalArgumentException("getDefaultLongValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		try {
			return Long.valueOf(defval);
		} catch (final NumberFormatException e) {
			Logger.error("ImsSettingsItem", "failed to parse default long value. keyName=[" + keyname + "], defval=[" + defval + "]", e);
			return -1;
		}
	}

	/**
	 * No fallback here: Boolean.valueOf gives true only for "true" in any letter case, so null or
	 * any other text reads as false.
	 */
	public boolean getBoolValue() {
		if ((datatype != DataTypes.BOOL)) {
			throw new IllegalArgumentException("getBoolValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		return Boolean.valueOf(isdefault ? defval : value);
	}

	/**
	 * Returns the stored text unparsed; it may be null, for example when built with no default.
	 */
	public String getStringValue() {
		switch (datatype) {
        case DataTypes.STRING:
            // no code
			break;
		case DataTypes.INET_ADDR:
		    // no code
			break;
		case DataTypes.URI:
		    // no code
			break;
		case DataTypes.IMS_URI:
		    // no code
			break;
		default:
			throw new IllegalArgumentException("getStringValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		return isdefault ? defval : value;
	}

	public String getDefaultStringValue() {
		switch (datatype) {
        case DataTypes.STRING:
            // no code
			break;
		case DataTypes.INET_ADDR:
		    // no code
			break;
		case DataTypes.URI:
		    // no code
			break;
		case DataTypes.IMS_URI:
		    // no code
			break;
		default:
			throw new IllegalArgumentException("getDefaultStringValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		return defval;
	}

	/**
	 * Empty or null text gives null rather than an exception; only non-empty text reaches
	 * AddressHelper, which may throw UnknownHostException.
	 */
	public InetAddress getInetAddressValue() throws UnknownHostException {
		if (datatype != DataTypes.INET_ADDR) {
			throw new IllegalArgumentException("getAddrValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
        String strval = (isdefault) ? defval : value;
        if (TextUtils.isEmpty(strval)) {
            return null;
        }
        return AddressHelper.toInetAddress(strval);
	}

	/**
	 * Empty text is an error here, unlike getInetAddressValue. Any exception from AudioRoute.parse
	 * is rethrown as HeaderParseException, and the message says "default" when defval was used.
	 */
	public AudioRoute getImsUriValue() throws HeaderParseException {
		if (datatype != DataTypes.IMS_URI) {
			throw new IllegalArgumentException("getImsUriValue: invalid data type. keyName=[" + keyname + "], dataType=[" + SettingsContract.DataTypeNames.toDataTypeName(datatype) + "]");
		}
		String strval = (isdefault) ? defval : value;
		if (TextUtils.isEmpty(strval)) {
		    throw new HeaderParseException("getImsUriValue: invalid " + (isdefault ? "default " : "") + "uri. uri is empty");
		}
		try {
		    return AudioRoute.parse(strval);
		} catch (final Exception e) {
            throw new HeaderParseException("getImsUriValue: invalid " + (isdefault ? "default " : "") + "uri. uri=[" + strval + "]");
		}
	}

	/**
	 * Set to -1 by the Builder and by all constructors except the full and copy ones; setId or
	 * assign replaces it.
	 */
	private long id;

	private String enablerid;

	private int keytype;
    private int keyid;
	private String keyname;
	private int datatype;
	private boolean restart;
	/**
	 * True means getters read defval; the value setters set it to false.
	 */
	private boolean isdefault;
	private String value;
	private String defval;

}
