package callui;

import app.call.state.BaseCallState;
import app.call.state.CallContext;
import app.call.state.OutgoingSessionStartingState;
import app.util.Logger;

/** Outgoing call state that shows the detour dialog on status 484. */
public class DetourState0220 extends OutgoingSessionStartingState {
  /** Static instance. */
  private static DetourState0220 instance;

  /**
   * Get instance of the class.
   *
   * @return Instance of the class.
   */
  public static BaseCallState getInstance() {
    // Created on first use and shared afterwards.
    if (instance == null) {
      instance = new DetourState0220();
      Logger.debug("CallActivity#State0220", "create");
    }

    return instance;
  }

  /**
   * Provides a default behavior for an onSessionError.
   *
   * @param context {@link CallContext} object for call.
   * @param id call id.
   * @param statusCode status code of operation.
   */
  @Override
  public void onSessionError(CallContext context, int id, int statusCode) {
    // Requested before the base handling, so if that handling ends the call, endCallAction already
    // sees the detour flag.
    if (statusCode == 484) {
      showDetourDialog(context);
    }
    // 処理終了
    super.onSessionError(context, id, statusCode);
  }

  protected void showDetourDialog(CallContext context) {
    Logger.debug("CallActivity#State0220", "Receive 484, show Detour Dialog");
    context.getCallView().showDialog(100);
  }

  /**
   * Provides a default behavior for an onSessionRejected.
   *
   * @param context {@link CallContext} object for call.
   * @param id call id.
   * @param statusCode status code of operation.
   * @param text operation description.
   */
  @Override
  public void onSessionRejected(CallContext context, int id, int statusCode, String text) {
    // Same order as onSessionError: the dialog comes first, then the base rejection handling.
    if (statusCode == 484) {
      showDetourDialog(context);
    }
    // 処理終了
    super.onSessionRejected(context, id, statusCode, text);
  }
}
