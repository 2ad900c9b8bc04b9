/*
 * Fixed integer codes 1 to 12 for the extension commands, with a reverse lookup from code to
 * constant.
 */
package extension;

public enum ExtensionCommand {
  START_CALL(1),  CANCEL_CALL(2),  ACCEPT_CALL(3),  REJECT_CALL(4),
  END_CALL(5),  GET_CONTACT_LIST(6),  GET_CONTACT_INFO(7),  GET_CALL_LOG_LIST(8),
  GET_FAVORITE_LIST(9),  GET_CALL_STATE(10),  HOLD(11),  GET_HOLD_STATE(12);

  final int code;

  private ExtensionCommand(int number) {
    this.code = number;
  }
  public int getCode() {
    return code;
  }
  /**
   * Linear scan of values(); an unknown code such as 0 throws IllegalArgumentException instead of
   * returning null.
   */
  public static ExtensionCommand fromCode(int code){
    for(ExtensionCommand ec : ExtensionCommand.values()){
      if(code == ec.getCode()){
        return ec;
      }
    }
    throw new IllegalArgumentException("ID " + code + " not found.");
  }
}
