package jp.co.obbetec.mb050chatmodule.chat.controls;

/**
 * Answer of a ChatDialogs confirmation.
 */
public interface ConfirmCallback {
	void onPositive();

	void onNegative();
}
