/*
 * Answers a waiting incoming call. It stops the leading RTP, answers the session, sets routing,
 * resumes the audio and starts the session, then either waits for confirmation or begins the
 * conversation. A delay D above zero starts timer 4 and moves to
 * IncomingAnswerConfirmWaitingOnlineState. Otherwise the call log is written and
 * CallStateHandler.startConversation takes over for session 0. An IOException sets cause -2,
 * releases the call and ends it through the flow controller.
 */
package callui;

import java.io.IOException;

import app.call.state.BaseCallState;
import callstate.BaseCallUi;
import app.call.state.CallContext;
import callstate.CallResult;
import app.call.state.CommonCallState;
import app.call.state.IncomingAnswerConfirmWaitingOnlineState;
import app.call.state.IncomingAnswerWaitingState;
import app.contacts.ui.LeadingRtp;
import app.device.ObjectCache;
import sound.AudioController;
import app.sound.Call;
import app.util.Logger;

import com.altaria.android.ims.call.provider.CallLogGateway;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

/** Voip state for handling incoming session. */
public class ErrorState0410 extends IncomingAnswerWaitingState {
  /** Static instance. */
  private static ErrorState0410 instance;

  /**
   * Get instance of the class.
   *
   * @return Instance of the class.
   */
  public static BaseCallState getInstance() {
    if (instance == null) {
      instance = new ErrorState0410();
      Logger.debug("CallActivity#State0410", "create");
    }
    return instance;
  }

  /** Performs common handling of IOException. */
  protected void handleIoError(CallContext context, IOException ex) {
    CallResult result = context.getCallResult();
    result.setCause(-2);
    result.setReason(ex.getMessage());
    releaseCall(context);
    CommonCallState state = context.getFlowController();
    // The close delay is computed after the cause and reason are set, so getCloseDelay sees the
    // error; the call is released before endCallAction runs.
    state.endCallAction(context, 0, state.getCloseDelay(context, result), 0);
  }

  protected void handleSuccess(CallContext context) {
    BaseCallUi callUi = (CallUi) context.getCallView();
    if (callUi != null) {
      callUi.startKeyGuard();
    }

    LeadingRtp leadingOp = context.getLeadingRtp();
    if (leadingOp.getDelayD() > 0) {
      context.startTimer(4, 0, leadingOp.getDelayD());
      // 状態遷移(IncomingAnswerConfirmWaitingOnlineState)
      context.setState(IncomingAnswerConfirmWaitingOnlineState.getInstance());
    } else {
      // 着信を記録の型変更
      CallLogRecord info = context.getCurrentCall();
      int logType = info.getType();
      // A record of type 3 is stored as type 1; other types are inserted unchanged.
      if (logType == 3) {
        info.setType(1);
      }
      // 通話履歴データベースの追加
      CallLogGateway resolver = (CallLogGateway) ObjectCache.get(8);
      // ObjectCache slot 8 must hold a CallLogGateway, and the flow controller must be a
      // CallStateHandler, or the casts throw ClassCastException.
      resolver.insertCallLog(context.getParent(), info);
      CallStateHandler flow = (CallStateHandler) context.getFlowController();
      flow.startConversation(context, 0);
    }
  }

  @Override
  public void onAnswer(CallContext context) {
    LeadingRtp leadingRtp = context.getLeadingRtp();
    leadingRtp.stopLeadingRtp();

    // Set the audio stream.
    Call session = context.getCallSession(0);
    AudioController audioController = context.getAudioController();
    // The steps run in this order; an IOException from any of them skips the rest, handleSuccess
    // included.
    try {
      session.answer();
      audioController.setRouting(1);
      audioController.resumeAudio();
      session.start();
      handleSuccess(context);
    } catch ( IOException ex) {
      handleIoError(context, ex);
    }
  }
}
