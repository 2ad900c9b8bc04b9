package sip.core2;

import java.net.InetAddress;
import java.util.BitSet;
import java.util.HashMap;

import app.log2.LogSink;

import logging.DebugFlags;

import net.oblafen.AudioRoute;

/**
 * {@code ConfigBase} represents the configuration data.
 * The derived class has to implement {@link #getKeyName(int)}.
 *
 */
public abstract class ConfigBase {

	/**
	 * Logger object.
	 */
	protected LogSink logger;

	/**
	 * cache holds every value that has been put or loaded. loadedKeys marks keys already looked up
	 * in the store, so each key is read at most once until clear().
	 */
	private HashMap<Integer, Object> cache = new HashMap<Integer, Object>();
	private BitSet loadedKeys = new BitSet();
	/**
	 * configId and store stay null with the default constructor; getValue then never touches the
	 * store.
	 */
	private String configId;

	private ConfigStore store;

	/**
	 * Determines if specified key is loggable, i.e. log output contains the value of the key.
	 * @param key target key
	 * @return true if key is loggable. Otherwise false. Default implementation returns true.
	 */
	protected boolean isKeyLoggable(String key) {
		return true;
	}

	/**
	 * Default constructor.
	 */
	public ConfigBase() {
	}

	/**
	 * A constructor
	 * @param id configuration ID to be loaded.
	 * @param store store the values are loaded from
	 */
	public ConfigBase(String id,  ConfigStore store) {
		this();
		configId = id;
		this.store = store;
	}

	/**
	 * Called after setting a value.
	 * @param key key identifies the value
	 * @param value
	 */
	public abstract void onSet(int key, Object value);

	/**
	 * Called before setting a value.
	 * @param key key identifies the value
	 * @param value
	 */
	public abstract void onBeforeSet(int key, Object value);

	/**
	 * Gets key name.
	 * @param key key integer
	 * @return the key name
	 */
	public abstract String getKeyName(int key);

	/**
	 * Gets {@code long} value.
	 * @param key key to specify the value
	 * @return value in {@code long}
	 */
	public long getLong(int key) {

		// Bits 16-23 of the key carry its type, and each type accepts two codes 0x100000 apart:
		// int 0x01/0x11, boolean 0x02/0x12, String 0x03/0x13, InetAddress 0x04/0x14, Uri
		// 0x05/0x15, Object 0x06/0x16, long 0x07/0x17. E.g. 0x070003 & 0xff0000 = 458752.
		int type = key & 0xff0000;
		if (type != 458752 && type != 1507328) {
			throw new IllegalArgumentException("illegal key (long type)");
		}

		// Unboxing throws NullPointerException when no value is cached, and ClassCastException
		// when something other than a Long was stored under the key.
		return ((Long)getValue(key)).longValue();
	}

	/**
	 * Gets key value as {@code Uri}.
	 * @param key key to specify the value
	 * @return the Uri specified by key
	 */
	public AudioRoute getUri(int key) {

		int type = key & 0xff0000;
		if (type != 327680 && type != 1376256) {
			throw new IllegalArgumentException("illegal key (Uri type)");
		}

		return (AudioRoute)getValue(key);
	}

	/**
	 * Gets value which has object to specify constant.  Proper casting must be done by the caller.
	 * @param key key to specify the value
	 * @return object specified by the key
	 */
	public Object getObject(int key) {

		// The caller casts the result; no type check is made on the value itself.
		int type = key & 0xff0000;
		if (type != 393216 && type != 1441792) {
			throw new IllegalArgumentException("illegal key (Object type)");
		}

		return getValue(key);
	}

	/**
	 * Gets {@code String} value.
	 * @param key key to specify the value
	 * @return string value specified by key
	 */
	public String getString(int key) {

		int type = key & 0xff0000;
		if (type != 196608 && type != 1245184) {
			throw new IllegalArgumentException("illegal key (String type)");
		}

		return (String)getValue(key);
	}

	/**
	 * Gets {@code InetAddress} specified by key.
	 * @param key key to specify the value
	 * @return {@code InetAddress} object specified by the key
	 */
	public InetAddress getInetAddress(int key) {

		int type = key & 0xff0000;
		if (type != 262144 && type != 1310720) {
			throw new IllegalArgumentException("illegal key (InetAddress type)");
		}

		return (InetAddress)getValue(key);
	}

	/**
	 * Gets {@code boolean} value specified by key.
	 * @param key key to specify the value
	 * @return {@code boolean} value specified by the key
	 */
	public boolean getBoolean(int key) {

		int type = key & 0xff0000;
		if (type != 131072 && type != 1179648) {
			throw new IllegalArgumentException("illegal key (boolean type)");
		}

		return ((Boolean)getValue(key)).booleanValue();
	}

	/**
	 * Gets value of specified type.
	 * This method marks the specified key has been read.
	 * @param key key object identifies value
	 * @return value as {@code Object}
	 */
	protected Object getValue(int key) {

		// The store is consulted only while isLoggingEnabled() is true. Otherwise this returns
		// whatever the cache holds, which may be null.
		if (isLoggingEnabled()) {
			if (configId == null) {
				if (logger.isErrorEnabled()) {
					logger.logFatal("ConfigBase:getInfo,id=[info],key=[" + getKeyName(key) + "]");
				}
			} else {
				if (loadedKeys.get(key) == true) {
					// Skip loading config, already read out
					if (logger.isErrorEnabled()) {
						logger.logFatal("ConfigBase:getConfig,id=[" + configId +
								"],key=[" + getKeyName(key) + "],cached=[true]");
					}
				} else {
					// Mark to skip multiple effort
					loadedKeys.set(key);

					// The key is marked before loading, so a store miss is not retried until
					// clear(). On a miss, any value cached earlier is still returned.
					Object value = store.getConfigValue(configId, key);
					if (value != null) {
						if (logger.isErrorEnabled()) {
							logger.logFatal("ConfigBase:getConfig,id=[" + configId +
									"],key=[" + getKeyName(key) + "],cached=[false]");
						}
						cache.put(key, value);
						return value;
					}

					if (logger.isErrorEnabled()) {
						logger.logFatal("ConfigBase:getConfig,id=[" + configId + "]," +
								"key=[" + getKeyName(key) + "],cached=[false],no_value");
					}
				}
			}
		}

		return cache.get(key);
	}

	/**
	 * Gets {@code int} value.
	 * @param key specifies the value
	 * @return value as {@code int}
	 */
	public int getInt(int key) {

		int type = key & 0xff0000;
		if (type != 65536 && type != 1114112) {
			throw new IllegalArgumentException("illegal key (int type)");
		}

		return ((Integer) getValue(key)).intValue();
	}


	/**
	 * Puts {@code long} value  specified by {@code key}.
	 * {@code onBeforeSet} and {@code onSet} are called.
	 * @param key key object to specify the value to set
	 * @param value value to set
	 */
	public void putLong(int key, long value) {

		int type = key & 0xff0000;
		if (type != 458752 && type != 1507328) {
			throw new IllegalArgumentException("illegal key (long type)");
		}
		putValue(key, Long.valueOf(value));
	}

	/**
	 * Puts string value specified by {@code key}.
	 * {@code onBeforeSet} and {@code onSet} are called.
	 * @param key key object to specify the value to set
	 * @param value value to set
	 */
	public void putString(int key, String value) {

		int type = key & 0xff0000;
		if (type != 196608 && type != 1245184) {
			throw new IllegalArgumentException("illegal key (String type)");
		}
		putValue(key, value);
	}

	/**
	 * Puts {@code Uri} value specified by {@code key}.
	 * {@code onBeforeSet} and {@code onSet} are called.
	 * @param key key object to specify the value to set
	 * @param uri {@code Uri} value to set
	 */
	public void putUri(int key, AudioRoute uri) {

		int type = key & 0xff0000;
		if (type != 327680 && type != 1376256) {
			throw new IllegalArgumentException("illegal key (Uri type)");
		}
		putValue(key, uri);
	}

	/**
	 * Clears read flags.
	 */
	public void clear() {
		// All keys are treated as 'not read'
		loadedKeys.clear();

		// Only the read marks are reset. Cached values stay and are returned again when the store
		// has nothing for a key. logger must already be assigned by a subclass.
		if (logger.isErrorEnabled()) {
			logger.logFatal("ConfigBase:cache cleared,id=[" + configId + "]");
		}
	}

	/**
	 * Puts {@code InetAddress} specified by {@code key}.
	 * {@code onBeforeSet} and {@code onSet} are called.
	 * @param key key to specify the parameter to set
	 * @param value value to set
	 */
	public void putInetAddress(int key, InetAddress value) {
		int type = key & 0xff0000;
		if (type != 262144 && type != 1310720) {
			throw new IllegalArgumentException("illegal key (InetAddress type)");
		}
		putValue(key, value);
	}

	/**
	 * Puts {@code boolean} value specified by {@code key}.
	 * {@code onBeforeSet} and {@code onSet} are called.
	 * @param key key to specify the value to set
	 * @param value value to set
	 */
	public void putBoolean(int key, boolean value) {
		int type = key & 0xff0000;
		if (type != 131072 && type != 1179648) {
			throw new IllegalArgumentException("illegal key (boolean type)");
		}
		putValue(key, Boolean.valueOf(value));
	}

	/**
	 * Puts object value specified by {@code key}.
	 * {@code onBeforeSet} and {@code onSet} are called.
	 * @param key key to specify the value
	 * @param object object to set
	 */
	protected void putValue(int key, Object object) {
		// The put path marks the key as loaded, so a later get will not replace it with a store
		// value; setValue does not set this mark.
		storeValue(key, object, true);
		if (isLoggingEnabled() && loadedKeys.get(key) != true) {
			// Mark as loaded so it is not read from the store
			loadedKeys.set(key);
		}
	}

	/**
	 * Puts object to the cache.
	 * @param key key to specify the value
	 * @param object object to be stored
	 * @param callbacks true to call {@code onBeforeSet} first
	 */
	protected void storeValue(int key, Object object, boolean callbacks) {
		// onBeforeSet runs before the cache changes and onSet after it; onSet runs even when
		// callbacks is false. FrameworkException is unchecked, since it is rethrown here without a
		// throws clause. If onSet throws, the new value is already cached.
		try {
			if (logger.isDebugEnabled()) {
				StringBuffer msg = new StringBuffer();
				msg.append("setConfig. ");
				msg.append("key=[").append(getKeyName(key)).append("],");
				// Subclasses override isKeyLoggable to keep a value out of this debug line.
				if (isKeyLoggable(getKeyName(key))) {
					msg.append("value=[").append(object).append("],");
				}
				msg.append("prehook=[").append(callbacks).append("]");
				logger.logInfo(msg.toString());
			}
			if (callbacks == true) {
				onBeforeSet(key, object);
			}
			cache.put(key, object);
			onSet(key, object);
		} catch (FrameworkException e) {
			logger.logError("failed to set config. key=[" + key + "]", e);
			throw e;
		}
	}

	/**
	 * Determines whether values are loaded from the store and logged.
	 * @return the result of determination
	 */
	protected boolean isLoggingEnabled() {
		return DebugFlags.isEnabled();
	}

	/**
	 * Sets {@code InetAddress} value into specified key.
	 * @param key key object identifies value. Implementation must restricts the used keys for use of this method.
	 * @param value value to be set
	 */
	protected void setInetAddress(int key, InetAddress value) {
		int type = key & 0xff0000;
		if (type != 262144 && type != 1310720) {
			throw new IllegalArgumentException("illegal key (InetAddress type)");
		}

		setValue(key, value);
	}

	/**
	 * Sets {@code boolean} value into specified key.
	 * @param key key object identifies value.  Implementation must restricts the used keys for use of this method.
	 * @param value value to be set
	 */
	protected void setBoolean(int key, boolean value) {
		int type = key & 0xff0000;
		if (type != 131072 && type != 1179648) {
			throw new IllegalArgumentException("illegal key (boolean type)");
		}

		setValue(key, Boolean.valueOf(value));
	}

	/**
	 * Sets object value into specified key.
	 * @param key key object identifies value
	 * @param object object to be set
	 */
	protected void setValue(int key, Object object) {
		// Unlike putValue, this leaves the read mark alone, so with logging enabled a later get
		// may reload the key from the store.
		storeValue(key, object, false);
	}

	/**
	 * Set {@code int} value aginst the key.
	 * @param key key object red the parameter
	 * @param value value to set
	 */
	protected void setInt(int key, int value) {

		int type = key & 0xff0000;
		if (type != 65536 && type != 1114112) {
			throw new IllegalArgumentException("illegal key (int type)");
		}

		setValue(key, Integer.valueOf(value));
	}

	/**
	 * Set {@code long} value against the key.
	 * @param key key to red the parameter
	 * @param value value to set
	 */
	protected void setLong(int key, long value) {

		int type = key & 0xff0000;
		if (type != 458752 && type != 1507328) {
			throw new IllegalArgumentException("illegal key (long type)");
		}

		setValue(key, Long.valueOf(value));
	}

	/**
	 * Set {@code String} value against specified key.
	 * @param key key object red the parameter
	 * @param value value to set
	 */
	protected void setString(int key, String value) {

		int type = key & 0xff0000;
		if (type != 196608 && type != 1245184) {
			throw new IllegalArgumentException("illegal key (String type)");
		}

		setValue(key, value);
	}

	/**
	 * Set {@code Uri} against the key.
	 * @param key key to red the pamarater
	 * @param uri value to set
	 */
	protected void setUri(int key, AudioRoute uri) {

		int type = key & 0xff0000;
		if (type != 327680 && type != 1376256) {
			throw new IllegalArgumentException("illegal key (Uri type)");
		}

		setValue(key, uri);
	}


	/**
	 * Puts {@code int} value against the key.
	 * @param key key to red the parameter
	 * @param value value to set
	 */
	public void putInt(int key, int value) {

		int type = key & 0xff0000;
		if (type != 65536 && type != 1114112) {
			throw new IllegalArgumentException("illegal key (int type)");
		}

		putValue(key, Integer.valueOf(value));
	}

}
