/*
 * Supplies a log recorder with its settings: file naming, tag filters, level, size and rotation
 * limits, flush threshold and output directory. Each value is read through one ImsSettingsHandler
 * built in the constructor, either from string resources or from stored values under LABEL, and
 * recorder state changes are shown to the user as toasts.
 */
package app.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.altaria.android.ims.call.ResourceIds;

import app.voip.bridge.ImsSettingsHandler;

import app.util.LogLevels;

import app.util.IntentExtras;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import logcat.RecorderSettings;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

public class AppConfigProvider implements RecorderSettings, ImsConstants {

	private Context context;
	/**
	 * Flush threshold once read; zero means it has not been read yet.
	 */
	private int cachedMaxSize;
	private ImsSettingsHandler settings;

	public AppConfigProvider(Context context) {
		this.context = context;
		settings = new ImsSettingsHandler(context);
	}

	@Override
	public String getFileSuffix() {
		return settings.getStringResource(ResourceIds.StringIds.logFileSuffix());
	}

	@Override
	public String getFileNamePrefix() {
		return settings.getStringResource(ResourceIds.StringIds.logFilePrefix());
	}

	@Override
	public String[] getFilterTags() {
		// Splits on commas and semicolons, trims tokens and drops empty ones; the HashSet removes
		// duplicates but not order, so "a, b;;a" yields a and b in any order. An empty or missing
		// value gives null, not an empty array.
		String filterList = settings.getStringValue(LABEL, PrefKeys.KEY_FILTER_TAGS);

		if (TextUtils.isEmpty(filterList)) {
			return null;
		} else {
			Set<String> tags = new HashSet<String>();
			StringTokenizer st = new StringTokenizer(filterList, ",;");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.length() > 0) {
					tags.add(token);
				}
			}
			return tags.toArray(new String[] { });
		}
	}

	@Override
	public int getLogLevel() {
		return LogLevels.parseLogLevel(
			settings.getStringValue(LABEL, PrefKeys.KEY_LOG_LEVEL));
	}

	@Override
	public int getMaxFileSize() {
		return settings.getIntValue(LABEL, PrefKeys.KEY_MAX_FILE_SIZE);
	}

	@Override
	public PackageInfo getPackageInfo() {
		try {
			PackageManager pm = context.getPackageManager();
			String pkgName = context.getPackageName();
			return IntentExtras.getPackageInfo(pm, pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public int getFlushThreshold() {
		// Only a positive value stays cached, so a non-positive result is read again on each call.
		if (cachedMaxSize <= 0) {
			cachedMaxSize = settings.getIntResource(ResourceIds.StringIds.logFlushThreshold(), 500);
		}
		return cachedMaxSize;
	}

	@Override
	public File getLogDir() {
		String dirName = settings.getStringResource(ResourceIds.StringIds.logDirName());
		DeviceEnvironment de =
			(DeviceEnvironment)ObjectCache.get(10);
		// The directory is a child, named by the resource, of the external files directory from
		// the cached DeviceEnvironment.
		return new File(de.getExternalFilesDirectory(context), dirName);
	}

	@Override
	public int getRotationCount() {
		return settings.getIntValue(LABEL, PrefKeys.KEY_ROTATION_COUNT);
	}

	@Override
	public void onRecorderState(int state) {
		// Any state other than 1 or 0 shows nothing.
		switch (state) {
		case 1:
			Toast.makeText(context, ResourceIds.StringIds.loggingStartedMessage(), Toast.LENGTH_SHORT).show();
			break;
		case 0:
			Toast.makeText(context, ResourceIds.StringIds.loggingStoppedMessage(), Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
