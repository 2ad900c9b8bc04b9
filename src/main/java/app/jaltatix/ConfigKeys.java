/*
 * Defines the preference key names and the service codes shared by the app's configuration
 * classes. Each string key is built by putting DeviceEnvironment.keyPrefix in front of a fixed
 * suffix, and CoreConfig picks these names up by implementing this interface. ServiceCode lists
 * the screens or services the app can open, with NONE for none, and two methods sort codes into
 * groups.
 */
package app.jaltatix;

import ims.ui.ImsConstants;
import app.device.DeviceEnvironment;

/**
 *
 * Configに関するKey
 *
 */
public interface ConfigKeys extends ImsConstants
{
  /**
   * The keys are built once, when the interface is initialised, by joining the shared prefix and
   * the suffix, so every key here starts with the same prefix.
   */
  public static final String ossSendTimingKey =  DeviceEnvironment.keyPrefix + "OSS_SEND_TIMING_A";
  public static final String ossStartTimingKey =  DeviceEnvironment.keyPrefix + "OSS_START_TIMING_A";
  public static final String ossStopTimingKey =  DeviceEnvironment.keyPrefix + "OSS_STOP_TIMING_A";
  public static final String ossCancellationKey = DeviceEnvironment.keyPrefix + "OSS_CANCELLATION";
  public static final String ossSendConfirmKey =  DeviceEnvironment.keyPrefix + "OSS_SEND_CONFIRM";

  /**
   * サービスコード (NONE: 該当なし)
   */
  public enum ServiceCode {
    /**
     * CoreConfig stores default service codes as plain strings that match these constant names,
     * such as "COM0701", "COM0215" and "NONE". The order here is not numeric (COM0114 comes before
     * COM0103), so ordinal() and values() follow this listing, not the code numbers.
     */
    COM01XX,
    COM0101,
    COM0102,
    COM0114,
    COM0103,
    COM0103A,
    COM0104A,
    COM0106,
    COM0121,
    COM0201,
    COM0201B,
    COM0202,
    COM0203,
    COM0204,
    COM0205,
    COM0206,
    COM0207,
    COM0208,
    COM0209,
    COM0210,
    COM0215,
    COM0216,
    COM0220,
    COM0221,
    COM0301,
    COM0303,
    COM0306,
    COM0307,
    COM0309,
    COM0314,
    COM0315,
    COM0401,
    COM0404,
    COM0405,
    COM0410,
    COM0402,
    COM0407,
    COM0418,
    COM0419,
    COM0415,
    COM0501,
    COM0504,
    COM0601,
    COM0602,
    COM0603,
    COM0604,
    COM0604C,
    COM0604C_FREE,
    COM0606,
    COM0607A,
    COM0607C,
    COM0607D,
    COM0608,
    COM0609,
    COM0616,
    COMPW1,
    COMPW3,
    COMPW4,
    COMPW5,
    COM0701,
    COM0702,
    COM0703,
    COM0704A,
    COM0704B,
    COM0705,
    COM0706,
    COM0707,
    COM0708,
    COM0710,
    COM0711,
    COM0712,
    COM0713,
    COM0714,
    COM0715,
    WEBVIEW,
    WEBVIEW_FROM_ADMIN,
    NONE;

    /**
     * Membership comes only from the listed cases, not from the name, so a new constant such as
     * COM0217 returns false until a case is added; NONE and WEBVIEW return false.
     */
    public boolean isCom0200Range() {
      switch(this) {
        case COM0201:
        case COM0201B:
        case COM0202:
        case COM0203:
        case COM0204:
        case COM0205:
        case COM0206:
        case COM0207:
        case COM0208:
        case COM0209:
        case COM0210:
        case COM0215:
        case COM0216:
        case COM0220:
        case COM0221:
          return true;
        default:
          return false;
      }
    }

    /**
     * Same rule as isCom0200Range: 15 listed constants answer true, and everything else answers
     * false.
     */
    public boolean isCom0700Range() {
      switch(this) {
        case COM0701:
        case COM0702:
        case COM0703:
        case COM0704A:
        case COM0704B:
        case COM0705:
        case COM0706:
        case COM0707:
        case COM0708:
        case COM0710:
        case COM0711:
        case COM0712:
        case COM0713:
        case COM0714:
        case COM0715:
          return true;
        default:
          return false;
      }
    }
  };

}
