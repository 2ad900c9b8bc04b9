/*
 * Holds the runtime permissions to check, here only RECORD_AUDIO.
 */
package app.call.state;

public interface PermissionConstants {
	String[] requiredPermissions = {
			android.Manifest.permission.RECORD_AUDIO, //Microphone
	};
}
