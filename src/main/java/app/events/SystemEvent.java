/*
 * Lists the system-level events the app can signal, from boot and update stages to call, account,
 * address and setting changes.
 */
package app.events;

public enum SystemEvent {
  CHANGE_PUSH_CALL_OFF_TO_ON {},
  CHANGE_PUSH_CALL_ON_TO_OFF {},
  ACOUNT_CHANGED {},
  CANCEL_CONTRACT_COMPLETE {},
  FIRST_BOOT {},
  ON_BOOT {},
  ON_DAY_AFTER_BOOT {},
  APPLICATION_UPDATE {},
  REGISTRATION_ID_CHANGED {},
  CALL_ENDED {},
  SIP_ADDRESS_CHANGED {},
  MIGRATE_FROM_IPHONE {},
  VM_NOTIFY_SETTING_CHANGED {},
  ON_BOOT_FETCH {};

}
