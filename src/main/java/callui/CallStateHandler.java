/*
 * Handles call-flow events (connect, end, answer, setup and failed starts) by updating the call
 * view, the audio and the call state, then recording figures in the application's PushStateStore.
 * Each method takes the view, audio controller, display-name resolver and store from the
 * CallContext it receives, so all shared state lives in the context and the class keeps no fields.
 * startConversation is the path into an answered call: it applies the call type, mute and routing,
 * switches to ActiveAnswerState and only then requests the microphone permission if it is missing.
 * endCallAction lets the superclass close the call before it adds talk time and call counts.
 */
package callui;

import android.content.Context;

import androidx.fragment.app.FragmentTransaction;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import app.call.state.ActiveAnswerState;
import callstate.BaseCallUi;
import app.call.state.CallContext;
import app.call.state.CallHandler;
import app.call.state.CommonCallState;
import app.call.state.IncomingAnswerWaitingState;
import app.call.state.OnlineActiveState;
import app.permission.PermissionDialogFragment;
import app.call.resolver.CallServiceResolver;
import sound.AudioController;
import app.sound.Call;
import app.sound.SoundEngineSession;

import app.state.PushStateStore;

public class CallStateHandler extends CommonCallState {

  public void onCallConnected(CallContext context, int session) {
    CallUi callUi = (CallUi) context.getCallView();
    Context parent = context.getParent();
    AudioController audioController = context.getAudioController();
    context.setDisplayName(
      context.getCallIntentFactory().parseDisplayName(audioController.getConfigStore()));

    BaseComApplication application = ((BaseComApplication) parent.getApplicationContext());
    PushStateStore statistics = application.getPushStateStore();
    if (callUi != null) {
      context.getCallView().setHoldEnabled(true);
    }
    // This changes state
    context.setState(OnlineActiveState.getInstance());
    // The store update runs after the state change, so OnlineActiveState is already set when the
    // statistics refresh.
    statistics.update();
  }

  @Override
  public void onCallEnded(CallContext context, int sessionId) {
    boolean isIncomingAnswerWaitingState = context.getState() instanceof IncomingAnswerWaitingState;
    // The superclass end handling runs first; the display name is re-parsed from the configuration
    // store and the statistics are refreshed only afterward.
    super.onCallEnded(context, sessionId);

    Context parent = context.getParent();
    AudioController audioController = context.getAudioController();
    context.setDisplayName(
      context.getCallIntentFactory().parseDisplayName(audioController.getConfigStore()));

    BaseComApplication application = ((BaseComApplication) parent.getApplicationContext());
    PushStateStore statistics = application.getPushStateStore();
    statistics.update();
  }

  /**
   * Starts the conversation of the answered session and requests the microphone permission if
   * it is missing.
   */
  public void startConversation(CallContext context, int session) {
    // The session index is stored as the call type and also picks the Call whose mute flag is
    // synced with the context's mute state.
    context.setCallType(session);
    BaseCallUi callUi = (CallUi) context.getCallView();
    Call call = context.getCallSession(session);
    AudioController audioController = context.getAudioController();
    CallHandler callHandler = (CallHandler)context.getHandler();
    call.setMuted(context.isMuted());
    // Change routing to default routing.
    if (context.isIncomingCall()) {
      // Only incoming calls get routing value 2; for outgoing calls the audio controller keeps its
      // current routing.
      audioController.setRouting(2);
    }

    if (callUi != null) {
      callUi.setVoiceCallStream();
    }

    setScreenMode(context, 2);

    if (callUi != null) {
      callUi.setHoldEnabled(false);
    }

    onCallHeld(context);

    // The state moves to ActiveAnswerState before the permission check, so any permission dialog
    // opens with the call already in the answered state.
    context.setState(ActiveAnswerState.getInstance());

    // The overridden requestMicrophonePermission below shows a dialog only when the view exists
    // and is in the foreground; otherwise this branch changes nothing.
    if(!callHandler.hasMicPermission()) {
      requestMicrophonePermission(context);
    }
  }

  @Override
  public void endCallAction(CallContext context, int flags, int delay, int id) {
    CallUi callUi = (CallUi) context.getCallView();
    Context parent = context.getParent();
    BaseComApplication application = ((BaseComApplication) parent.getApplicationContext());
    PushStateStore statistics = application.getPushStateStore();
    CallLogRecord info = context.getCurrentCall();
    long duration = info.getDuration();
    // If the detour dialog is up, the close delay is replaced with -1 before the superclass closes
    // the call; for example, a delay of 3000 is passed on as -1.
    int finalDelay = delay;
    if(callUi != null && callUi.getDetourDialogShowing()){
      finalDelay = -1;
    }
    super.endCallAction(context, flags,finalDelay, id);
    // Records with type 3 or a duration of zero or less add nothing. For any other type, talk time
    // and last duration are stored, type 2 is counted as outgoing and type 1 as incoming, and
    // other types get no count. The duration is read before the superclass runs, but the type is
    // read after it.
    if (info.getType() != 3 && duration > 0L) {
      statistics.addTalkTime(duration);
      statistics.setLastCallDuration(duration);
      String number = context.getCallNumber();
      boolean onHoldValid = context.isOnHold();
      if( info.getType() == 2 ) {
        statistics.countOutgoingCall(true, number, onHoldValid);
      } else if( info.getType() == 1 ) {
        statistics.countIncomingCall(true, number, onHoldValid);
      }
    }
  }

  @Override
  public void incomingCall(CallContext context) {
    CallUi call = (CallUi) context.getCallView();
    if (call != null) {
      // Request code 100 goes to CallUi.launchActivity, which clears the detour-dialog flag and,
      // if 100 is the parked dialog id, drops it instead of passing it on; this happens before the
      // superclass handles the incoming call.
      call.launchActivity(100);
    }
    super.incomingCall(context);
  }

  @Override
  public void onCallSetup(CallContext context) {
    AudioController audioController = context.getAudioController();
    Context parent = context.getParent();
    BaseComApplication application = ((BaseComApplication) parent.getApplicationContext());
    PushStateStore statistics = application.getPushStateStore();
    SoundEngineSession session =
      (SoundEngineSession) audioController.getAudio();
    // The audio object is cast to SoundEngineSession, so if the controller holds another type this
    // throws ClassCastException before anything is recorded.
    statistics.recordSessionInfo(session.getSessionInfo());
  }

  @Override
  protected void requestMicrophonePermission(CallContext context) {
    BaseCallUi callUi = (CallUi) context.getCallView();
    // Muting and the dialog happen together or not at all; with no view, or with the view in the
    // background, the method leaves the mic state unchanged.
    if (callUi != null && callUi.isForeground()) {
      context.setMicMuted(true);
      PermissionDialogFragment fragment =
        PermissionDialogFragment.newInstance(
          "MicrophonePermission", ResourceIds.StringIds.microphonePermissionMessage());
      CallActivity activity = (CallActivity) callUi.getActivity();
      FragmentTransaction layout = activity.getSupportFragmentManager().beginTransaction();
      layout.add(fragment, null);
      // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
      // state, where commit would throw IllegalStateException; the fragment has no container and
      // no tag.
      layout.commitAllowingStateLoss();
    }
  }

  @Override
  public boolean startIncomingCall(CallContext context, Call call) {
    boolean ok = super.startIncomingCall(context, call);
    // The result is recorded only on failure, so recordIncomingResult always receives false
    // together with the display name parsed from the configuration store.
    if (!ok) {
      Context parent = context.getParent();
      AudioController audioController = context.getAudioController();
      CallServiceResolver callIntentFactory = context.getCallIntentFactory();
      BaseComApplication application = ((BaseComApplication) parent.getApplicationContext());
      PushStateStore statistics = application.getPushStateStore();
      statistics.recordIncomingResult(ok, callIntentFactory.parseDisplayName(audioController.getConfigStore()));
    }
    return ok;
  }

  @Override
  public boolean placeCall(CallContext context, String number) {
    boolean ok = super.placeCall(context, number);
    // As with incoming calls, only failures are recorded, so recordOutgoingResult always receives
    // false plus the parsed display name.
    if (!ok) {
      Context parent = context.getParent();
      AudioController audioController = context.getAudioController();
      CallServiceResolver callIntentFactory;
      callIntentFactory = context.getCallIntentFactory();

      BaseComApplication application = ((BaseComApplication) parent.getApplicationContext());
      PushStateStore statistics = application.getPushStateStore();
      statistics.recordOutgoingResult(ok, callIntentFactory.parseDisplayName(audioController.getConfigStore()));
    }
    return ok;
  }
}
