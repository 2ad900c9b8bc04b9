/*
 * Persists per-enabler session settings in a private SharedPreferences file and rebuilds them as
 * SessionConfig objects. A space-separated "enablers" string lists the known ids, and each id owns
 * keys formed from the id plus a suffix such as %stat, %disp or %flags. removeSession writes a
 * session's changed fields, plus a bitmask of what changed, into %flags; contains deletes an id
 * and all its keys. Between clear and start, each change to a %flags key is turned into a freshly
 * loaded SessionConfig and passed to the registered callback. getName, getDefaultRoute and
 * getAddress read only the sessions whose %stat is 1, ordered by SessionConfig.PriorityComparator.
 */
package enabler;

import android.content.Context;
import android.content.SharedPreferences;

import sip.MethodList;

import app.util.Logger;

import app.device.DeviceEnvironment;

import sip.errors.InvalidSyntaxException;

import auth.AuthConstants;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import sip.core2.SessionConfig;
import sip.core2.SessionManager2;
import sip.core2.ImsFramework;

public class EnablerInfoPreference implements SessionManager2, AuthConstants
{

	private static final String TAG = DeviceEnvironment.configValue1;

	private SharedPreferences prefs;

	/**
	 * registerOnSharedPreferenceChangeListener keeps only a weak reference, so this field is what
	 * keeps the listener alive while it is registered.
	 */
	private PreferenceChangeListener changeListener = new PreferenceChangeListener();

	/**
	 * Only one callback is held: addListener replaces any earlier one. While this is null, change
	 * events are logged and dropped.
	 */
	private SessionCallback listener;

	/**
	 * True between clear and start; removeSession checks it before calling the change listener
	 * directly, so no direct notification happens while the listener is unregistered.
	 */
	private boolean watching;

	public EnablerInfoPreference(final Context context)
	{
		this(context, true);
	}

	private EnablerInfoPreference(final Context context, final boolean create)
	{
		prefs = context.getSharedPreferences("enablerInfo", Context.MODE_PRIVATE);
		if (create && prefs.getString("copyright", null) == null) {
			Logger.info("EnablerInfoPreference", "creating pref file");
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("copyright", "Example Networks Inc.");
			editor.putString("enablers", "");
			// commit writes synchronously, so the seeded keys exist before dumpAll and any later
			// read.
			editor.commit();
		}
		dumpAll();
	}

	private void dumpAll()
	{
		Logger.verbose("EnablerInfoPreference", "dumpAll");
		final Map<String, ?> prefMap = prefs.getAll();
		for (final String key : prefMap.keySet()) {
			Logger.verbose("EnablerInfoPreference", "key=[" + key + "], value=[" + prefMap.get(key) + "]");
		}
	}

	/**
	 * Null-tolerant equality: two nulls match, a null never matches a non-null, and otherwise
	 * String.equals decides.
	 */
	private static boolean equalsNullable(final String s1, final String s2)
	{
		if (s1 == null)
			return s2 == null ? true : false;
		return s1.equals(s2);
	}

	@Override
	public void dispatch(final ImsFramework event)
	{
	}

	@Override
	public SessionConfig findSession(final String enablerId) throws IOException
	{
		if (!(prefs.getString("enablers", null).indexOf(enablerId) >= 0))
			return null;
		final SessionConfig sess = new SessionConfig(enablerId);
		sess.setSequence(prefs.getInt(enablerId + "%stat", 0));
		String value;
		value = prefs.getString(enablerId + "%disp", null);
		if (value != null)
			sess.setCallId(value);
		value = prefs.getString(enablerId + "%sip", null);
		if (value != null) {
			// A stored method set that fails to parse is logged and left unset, so the session is
			// still returned, just without an endpoint.
			try {
				sess.setEndpoint(new MethodList(value));
			}
			catch (final InvalidSyntaxException e) {
				Logger.error("EnablerInfoPreference", "failed to parse SIP method set", e);
			}
		}
		value = prefs.getString(enablerId + "%ftags", null);
		if (value != null)
			sess.setRealm(value);
		value = prefs.getString(enablerId + "%tinfo", null);
		if (value != null)
			sess.setHost(value);
		value = prefs.getString(enablerId + "%icsi", null);
		if (value != null)
			sess.setTag(value);
		value = prefs.getString(enablerId + "%iari", null);
		if (value != null)
			sess.setVia(value);
		sess.setPriority(prefs.getInt(enablerId + "%order", Integer.MAX_VALUE));
		sess.setFlags(prefs.getInt(enablerId + "%flags", 0));
		return sess;
	}

	@Override
	public void addListener(final SessionCallback callback)
	{
		listener = callback;
	}

	@Override
	public Set<String> getKeys()
	{
		// Returns null when the enablers key is absent. StringTokenizer splits on whitespace, so
		// the leading space each saved id carries yields no empty token; for example, " a b" gives
		// {a, b}.
		final String enablerInfo = prefs.getString("enablers", null);
		if (enablerInfo == null)
			return null;
		final HashSet<String> set = new HashSet<String>();
		final StringTokenizer st = new StringTokenizer(enablerInfo);
		while (st.hasMoreTokens()) {
			set.add(st.nextToken());
		}
		return set;
	}

	@Override
	public boolean removeSession(final SessionConfig sess)
	{
		final String enablerId = sess.getKey();
		boolean modified = false;
		int attrs = 0;
		final SharedPreferences.Editor editor = prefs.edit();
		String value = prefs.getString("enablers", "");
		// Padding the list with a trailing space and searching for space-id-space matches whole
		// ids, including the last one. Example: in " a b ", id "b" is found at offset 2 and id "a"
		// at 0.
		final int offset = (value + " ").indexOf(" " + enablerId + " ");
		if (offset < 0) {
			// Each new id is stored with a leading space, so "" becomes " a" and then " a b";
			// contains relies on that space when it cuts an id out.
			value = value + " ";
			editor.putString("enablers", value + enablerId);
			Logger.info("EnablerInfoPreference", "adding new enabler. enablerId=[" + enablerId + "]");
			modified = true;
		}
		else {
			Logger.debug("EnablerInfoPreference", "updating existing enabler. enablerId=[" + enablerId + "]");
		}
		int pref;
		int current;
		pref = prefs.getInt(enablerId + "%stat", 0);
		current = sess.getSequence();
		if (pref != current) {
			Logger.info("EnablerInfoPreference", "updating state. enablerId=[" + enablerId + "], old=[" + pref + "], new=["
					+ current + "]");
			editor.putInt(enablerId + "%stat", current);
			modified = true;
			// attrs gets one bit per changed field: 1 stat, 2 display, 4 methods, 8 feature tags,
			// 0x10 term info, 0x20 ICSI, 0x40 IARI, 0x80 order. For example, changing only display
			// and order gives 0x82.
			attrs |= 1;
		}
		String nameValue, valueValue;
		nameValue = prefs.getString(enablerId + "%disp", null);
		valueValue = sess.getCallId();
		if (!equalsNullable(nameValue, valueValue)) {
			Logger.info("EnablerInfoPreference", "updating display. enablerId=[" + enablerId + "], old=[" + nameValue
					+ "], new=[" + valueValue + "]");
			editor.putString(enablerId + "%disp", valueValue);
			attrs |= 2;
			modified = true;
		}
		nameValue = prefs.getString(enablerId + "%sip", null);
		// Methods are compared and stored in MethodList's string form, the text findSession parses
		// back. A null endpoint stores null, which SharedPreferences treats as removing the key.
		valueValue = sess.getEndpoint() == null ? null : sess.getEndpoint().toString();
		if (!equalsNullable(nameValue, valueValue)) {
			Logger.info("EnablerInfoPreference", "updating methods. enablerId=[" + enablerId + "], old=[" + nameValue
					+ "], new=[" + valueValue + "]");
			editor.putString(enablerId + "%sip", valueValue);
			attrs |= 4;
			modified = true;
		}
		nameValue = prefs.getString(enablerId + "%ftags", null);
		valueValue = sess.getRealm();
		if (!equalsNullable(nameValue, valueValue)) {
			Logger.info("EnablerInfoPreference", "updating feature-tags. enablerId=[" + enablerId + "], old=["
					+ nameValue + "], new=[" + valueValue + "]");
			editor.putString(enablerId + "%ftags", valueValue);
			attrs |= 8;
			modified = true;
		}
		nameValue = prefs.getString(enablerId + "%tinfo", null);
		valueValue = sess.getHost();
		if (!equalsNullable(nameValue, valueValue)) {
			Logger.info("EnablerInfoPreference", "updating term-info. enablerId=[" + enablerId + "], old=[" + nameValue
					+ "], new=[" + valueValue + "]");
			editor.putString(enablerId + "%tinfo", valueValue);
			attrs |= 0x10;
			modified = true;
		}
		nameValue = prefs.getString(enablerId + "%icsi", null);
		valueValue = sess.getTag();
		if (!equalsNullable(nameValue, valueValue)) {
			Logger.info("EnablerInfoPreference", "updating ICSI. enablerId=[" + enablerId + "], old=[" + nameValue
					+ "], new=[" + valueValue + "]");
			editor.putString(enablerId + "%icsi", valueValue);
			attrs |= 0x20;
			modified = true;
		}
		nameValue = prefs.getString(enablerId + "%iari", null);
		valueValue = sess.getVia();
		if (!equalsNullable(nameValue, valueValue)) {
			Logger.info("EnablerInfoPreference", "updating IARI. enablerId=[" + enablerId + "], old=[" + nameValue
					+ "], new=[" + valueValue + "]");
			editor.putString(enablerId + "%iari", valueValue);
			attrs |= 0x40;
			modified = true;
		}
		// A missing order reads as -1 here, so a first save with any other priority counts as an
		// order change.
		pref = prefs.getInt(enablerId + "%order", -1);
		current = sess.getPriority();
		if (pref != current) {
			Logger.info("EnablerInfoPreference", "updating order. enablerId=[" + enablerId + "], old=[" + pref + "], new=["
					+ current + "]");
			editor.putInt(enablerId + "%order", current);
			attrs |= 0x80;
			modified = true;
		}
		// %flags is the only key the change listener reacts to. A save with no attribute changes,
		// even one that added the id, therefore raises no callback. Writing the value already stored
		// raises no change event either, so such a save tells the listener itself below.
		final boolean sameFlags = attrs != 0 && prefs.getInt(enablerId + "%flags", 0) == attrs;
		if (attrs != 0) {
			Logger.info("EnablerInfoPreference", "updating flags. enablerId=[" + enablerId + "], flags=[" + attrs + "]");
			editor.putInt(enablerId + "%flags", attrs);
		}
		else
			Logger.info("EnablerInfoPreference", "no updates. enablerId=[" + enablerId + "]");
		// One synchronous commit applies every queued put. By the time the listener reacts to
		// %flags, findSession already reads the new values.
		editor.commit();
		if (sameFlags && watching)
			changeListener.onSharedPreferenceChanged(prefs, enablerId + "%flags");
		return modified;
	}

	@Override
	public String getName()
	{
		try {
			final StringBuffer sb = new StringBuffer();
			for (final SessionConfig sess : getSessions(true)) {
				if (sess.getRealm() == null)
					continue;
				sb.append(sess.getRealm());
				sb.append(",");
			}
			// Drops the trailing comma; when nothing was appended, the result stays "".
			if (sb.length() > 1)
				sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		catch (final IOException e) {
			Logger.error("EnablerInfoPreference", "failed to load enabler info", e);
		}
		return null;
	}

	@Override
	public boolean contains(final String enablerId)
	{
		try {
			Logger.info("EnablerInfoPreference", "deleting enabler. enablerId=[" + enablerId + "]");
			final String enablerInfo = prefs.getString("enablers", null);
			// offset is one past the match start, i.e. the index of the id itself, and it is 0
			// when there is no match. Example: list " a b", id "b": the match is at 2, so offset
			// is 3, endOffset is 4, and newValue is " a" + "" = " a".
			final int offset = (enablerInfo + " ").indexOf(" " + enablerId + " ") + 1;
			if (offset > 0) {
				// every id in the list is preceded by a space; drop that space together with the id
				final int endOffset = offset + enablerId.length();
				final String newValue = enablerInfo.substring(0, offset - 1)
						+ enablerInfo.substring(endOffset);
				Logger.info("EnablerInfoPreference", "updating enablers. old=[" + enablerInfo + "], new=[" + newValue
						+ "]");
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("enablers", newValue);
				editor.remove(enablerId + "%stat");
				editor.remove(enablerId + "%disp");
				editor.remove(enablerId + "%sip");
				editor.remove(enablerId + "%ftags");
				editor.remove(enablerId + "%tinfo");
				editor.remove(enablerId + "%icsi");
				editor.remove(enablerId + "%iari");
				editor.remove(enablerId + "%order");
				editor.remove(enablerId + "%flags");
				editor.commit();
				return true;
			}
		}
		catch (final Exception e) {
			// Failures are logged rather than thrown, and the method then returns false.
			Logger.error("EnablerInfoPreference", "failed to remove enabler. enablerId=[" + enablerId + "]", e);
		}
		return false;
	}

	@Override
	public void clear()
	{
		Logger.info("EnablerInfoPreference", "start watch");
		watching = true;
		prefs.registerOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public Set<SessionConfig> getSessions(final boolean activeOnly) throws IOException
	{
		final Set<SessionConfig> result = new TreeSet<SessionConfig>(
				new SessionConfig.PriorityComparator());
		final Set<String> keys = getKeys();
		if (keys != null) {
			for (final String s : keys) {
				final SessionConfig sess = findSession(s);
				if (!activeOnly || sess.getSequence() == 1)
					result.add(findSession(s));
			}
		}
		return result;
	}

	@Override
	public MethodList getDefaultRoute()
	{
		try {
			final MethodList methods = new MethodList();
			for (final SessionConfig sess : getSessions(true)) {
				methods.addAllFrom(sess.getEndpoint());
			}
			return methods;
		}
		catch (final IOException e) {
			Logger.error("EnablerInfoPreference", "failed to load enabler info", e);
		}
		return null;
	}

	@Override
	public String getAddress()
	{
		try {
			final StringBuffer sb = new StringBuffer();
			for (final SessionConfig sess : getSessions(true)) {
				if (sess.getSequence() != 1
						|| sess.getHost() == null)
					continue;
				sb.append(sess.getHost());
				sb.append(" ");
			}
			if (sb.length() > 1)
				sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		catch (final IOException e) {
			Logger.error("EnablerInfoPreference", "failed to load enabler info", e);
		}
		return null;
	}

	@Override
	public void start()
	{
		Logger.info("EnablerInfoPreference", "stop watch");
		watching = false;
		prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
	}

	/**
	 * Turns a change to any id%flags key into a reloaded SessionConfig for the callback and
	 * ignores every other key.
	 */
	private class PreferenceChangeListener implements
			SharedPreferences.OnSharedPreferenceChangeListener
	{

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
		{
			Logger.info("EnablerInfoPreference", "onSharedPreferenceChanged; key=[" + key + "]");
			// A null key carries no id to reload, so the event is dropped.
			if (key == null)
				return;
			// Splitting at the last % keeps ids that contain % intact: "a%b%flags" gives id "a%b"
			// and suffix "%flags".
			final int offset = key.lastIndexOf("%");
			final String enablerId;
			final String suffix;
			if (offset < 0) {
				enablerId = key;
				suffix = "";
			}
			else {
				enablerId = key.substring(0, offset);
				suffix = key.substring(offset);
			}
			if (!"%flags".equals(suffix)) {
				Logger.debug("EnablerInfoPreference", "onSharedPreferenceChanged; skip event. key=[" + key + "]");
				return;
			}
			try {
				// findSession reads the instance's own store, which already holds the values just
				// committed.
				final SessionConfig sess = findSession(enablerId);
				if (listener != null)
					listener.onSession(sess);
				else
					Logger.warn("EnablerInfoPreference", "onSharedPreferenceChanged; no listener found");
			}
			catch (final IOException e) {
				Logger.error("EnablerInfoPreference", "onSharedPreferenceChanged; failed to load info. key=[" + key + "]",
						e);
			}
		}

	}

}
