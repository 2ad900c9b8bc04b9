/*
 * Drives the call screen on top of BaseCallUi: the detour dialog, the end-call buttons, ringtone
 * playback and the network-quality text. A dialog id that arrives while the screen is not in the
 * foreground is parked in pendingDialogId and shown from onScreenOff. launchActivity drops a
 * parked id instead of forwarding it. Dialog id 100 is the detour dialog: showDialog sets
 * detourDialogShowing, launchActivity(100) clears it, and CallStateHandler.endCallAction reads it
 * to change the close delay. updateNetworkMonitor starts or stops the incoming and call quality
 * monitors by stage and writes the quality into the status text.
 */
package callui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.garrebex.voip.android.client.SlideEndCallButton;
import com.garrebex.voip.android.net.NetworkMonitor;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import callstate.BaseCallUi;
import app.call.state.CallContext;
import app.contacts.ui.ImsActions;
import app.sound.Call;
import app.util.DeviceProfile;
import app.util.DialogHelper;
import app.util.Logger;

import dialer.ActionCallback;
import dialer.CallControl;
import dialer.CallSettingsHelper;

import voip.settings.VoipSettings;

/** Voip call UI controller. */
public class CallUi extends BaseCallUi {
  /**
   * Holds the one dialog id waiting for the foreground; 0 means none, and a later id overwrites an
   * earlier one.
   */
  private int pendingDialogId = 0;

  /**
   * Read once in the constructor from DeviceProfile and also stored through SpitzApplication under
   * key 14.
   */
  private boolean featureEnabled = false;

  /**
   * Set by showDialog(100), even when the dialog is only parked, and cleared by
   * launchActivity(100).
   */
  private boolean detourDialogShowing;

  /**
   * Class constructor.
   *
   * @param activity {@link Activity} for call.
   * @param state {@link CallContext} object for call.
   * @param listener {@link BaseCallUi.ScreenListener} object for callback.
   */
  public CallUi(Activity activity, CallContext state, BaseCallUi.ScreenListener listener) {
    super(activity, state, listener);
    featureEnabled = DeviceProfile.isDefaultRouteSpeaker(activity);
    SpitzApplication.setObject(14, featureEnabled);
  }

  /**
   * 再発信の処理を行う.
   *
   * @param logHelper {@link app.util.DialogHelper}
   * @return 構築された{@link AlertDialog}
   */
  private Dialog buildDetourDialog(DialogHelper logHelper) {
    // 内容部
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // With the call manager enabled, the dialog offers a redial button; otherwise it shows only
    // the unavailable message. The cancel button and the cancel listener are added in both cases.
    if (callManager.isEnabled()) {
      builder.setMessage(activity.getString(ResourceIds.StringIds.detourDialogMessage()));
      builder.setPositiveButton(
          activity.getString(ResourceIds.StringIds.detourDialogCallLabel()),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String url = host.getCurrentCall().getNumber();
              // '+' and '#' are percent-encoded before building the tel: URI, because a raw '#'
              // would start a URI fragment and cut the number; for example, +81#12 becomes
              // tel:%2B81%2312.
              url = url.replace("+", "%2B");
              url = url.replace("#", "%23");
              dialNumber(activity, "tel:" + url);
              // The host activity finishes right after dialing, as it also does on cancel and
              // dismissal.
              host.finishActivity();
            }
          });
    } else {
      builder.setMessage(activity.getString(ResourceIds.StringIds.detourUnavailableMessage()));
    }
    builder.setNegativeButton(
        activity.getString(ResourceIds.StringIds.detourDialogCancelLabel()),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            host.finishActivity();
          }
        });

    // キャンセル時の動作登録
    logHelper.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            host.finishActivity();
          }
        });

    AlertDialog dialog = builder.create();
    return dialog;
  }

  /** Initialise end all button. */
  private View initEndCallButton(
      int parentId, int labelId, int incomingButtonId, int incomingLabelId, ActionCallback c) {
    View view = null;
    // CallSettingsHelper.isFeatureEnabled selects the slide layout when true and the plain
    // end-call layout otherwise, and it also decides the extra setup below.
    boolean useSlideButton = CallSettingsHelper.isFeatureEnabled(activity);
    int resId = 0;

    if (useSlideButton) {
      resId = ResourceIds.LayoutIds.slideEndCallLayout();
    } else {
      resId = ResourceIds.LayoutIds.endCallLayout();
    }

    // Inflate end call view.
    ViewStub stub = (ViewStub) activity.findViewById(parentId);
    stub.setLayoutResource(resId);
    // The stub gets its layout before inflate. The view found again under parentId must then be a
    // CallControl, and for the slide layout a SlideEndCallButton, or the casts throw
    // ClassCastException.
    stub.inflate();

    view = activity.findViewById(parentId);
    ((CallControl) view).setOnEndCallListener(c);
    // For the slide button, the incoming button is hidden and its label shown, each only if found,
    // and the title TextView is attached when it exists.
    if (useSlideButton) {
      View button = activity.findViewById(incomingButtonId);
      if (button != null) {
        button.setVisibility(View.GONE);
      }
      button = activity.findViewById(incomingLabelId);
      if (button != null) {
        button.setVisibility(View.VISIBLE);
      }

      SlideEndCallButton slide = ((SlideEndCallButton) view);
      TextView text = (TextView) activity.findViewById(labelId);
      if (text != null) {
        slide.setTitleView(text);
      }
    }

    return view;
  }

  /** Setup end button for cancelling outgoing call. */
  @Override
  protected void setupCancelButton() {
    controls.cancelButton =
        initEndCallButton(
            ResourceIds.ViewIds.cancelButtonStub(),
            ResourceIds.ViewIds.cancelButtonTitle(),
            ResourceIds.ViewIds.cancelIncomingButton(),
            ResourceIds.ViewIds.cancelIncomingLabel(),
            new ActionCallback() {
              @Override
              public void onEndCall() {
                Logger.debug("CallActivity#CallUi", "onClick: cancel");
                controls.cancelButton.setEnabled(false);
                // The cancel control dispatches action 1 and the terminate control dispatches
                // action 4, each after disabling its own button.
                dispatchAction(1);
              }
            });
  }

  /** Setup end button for terminating ongoing call. */
  @Override
  protected void setupTerminateButton() {
    controls.terminateButton =
        initEndCallButton(
            ResourceIds.ViewIds.terminateButtonStub(),
            ResourceIds.ViewIds.terminateButtonTitle(),
            ResourceIds.ViewIds.terminateIncomingButton(),
            ResourceIds.ViewIds.terminateIncomingLabel(),
            new ActionCallback() {
              @Override
              public void onEndCall() {
                Logger.debug("CallActivity#CallUi", "onClick: terminate");
                controls.terminateButton.setEnabled(false);
                dispatchAction(4);
              }
            });
  }

  /**
   * Displays the specified dialog. Must override to detect display Detour Dialog.
   *
   * @param id The identifier of the requested dialog
   */
  @Override
  public void showDialog(int id) {

    if (id == 100) {
      detourDialogShowing = true;
    }

    // When not in the foreground, the id is stored instead of shown, replacing any id already
    // waiting; the detour flag above is set either way.
    if (!isForeground()) {
      pendingDialogId = id;
      Logger.info("CallActivity#CallUi", "App is in background. Pending showDialog id: " + pendingDialogId);
    } else {
      super.showDialog(id);
    }
  }

  /**
   * On receiving Intent.
   */
  @Override
  protected void onIntent(Intent in) {
    String action = in.getStringExtra("extra.action");
    // An accept-call action is forwarded to the host before the normal intent handling; all
    // intents still reach the superclass.
    if(ImsActions.ACTION_ACCEPT_CALL.equals(action)){
       getHost().sendCallIntent(in);
    }
    super.onIntent(in);
  }

  @Override
  protected void onScreenOn() {
    super.onScreenOn();
  }

  /**
   * On Screen Off.
   */
  @Override
  protected void onScreenOff() {
    super.onScreenOff();
    // A parked dialog is handed to showDialog when the screen turns off, and the pending id is
    // reset to 0 after that call returns.
    if (pendingDialogId != 0) {
      showDialog(pendingDialogId);
      pendingDialogId = 0;
    }
  }
  @Override
  public void  clickCancelButton() {
    View oController = controls.cancelButton;

    // Triggers the end gesture on the cancel control only if setupCancelButton has created it.
    if (oController != null) {
      ((CallControl)oController).performEndCall();
    }

  }

  @Override
  public void clickTerminateButton() {
    View terminateController = controls.terminateButton;

    if (terminateController != null) {
      ((CallControl) terminateController).performEndCall();
    }
  }

  /**
   * Plays the ringtone of the current call and otherwise falls back to the default handling.
   */
  @Override
  public boolean checkRingtone(int flag) {
    // On Android 10 or later, it returns false at once without touching the ringtone or the call
    // session.
    if(DeviceProfile.isAndroid10OrLater(getActivity())){
      return false;
    }

    boolean paused = false;
    Call call = getHost().getCallSession(flag);
    Uri ringTone = getCallManager().getCallUri(activity,getHost().getCurrentCall());

    Logger.debug("CallActivity#CallUi", "playRingTone: uri=[" + ringTone + "]");

    // The call's own ringtone URI is tried first. With no URI, or when playRingtone returns false,
    // the superclass result is returned; a successful play returns true.
    if ((ringTone != null)) {
      if(!call.playRingtone(ringTone.toString())){
      paused = super.checkRingtone(flag);
      }else{
        return true;
      }
    }else{
      paused = super.checkRingtone(flag);
    }

    return paused;
  }

  @Override
  public Dialog createDialog(int id, Bundle savedBundle, DialogHelper logHelper) {
    Dialog dialog;
    switch (id) {
      // Id 100 builds the detour dialog and clears keep-screen-on for it; every other id goes to
      // the superclass.
      case 100:
        dialog = buildDetourDialog(logHelper);
        clearKeepScreenOn(dialog);
        break;

      default:
          dialog = super.createDialog(id, savedBundle, logHelper);
    }
    return dialog;
  }



  /**
   * Drops a pending dialog with the given id instead of passing the id on.
   *
   * @param requestCode The identifier of the dialog.
   */
  @Override
  public void launchActivity(int requestCode) {

    if (requestCode == 100) {
      detourDialogShowing = false;
    }

    // A code equal to the parked id is dropped without reaching the superclass. Because 0 means
    // nothing is parked, a request code of 0 is also dropped while nothing waits.
    if (requestCode == pendingDialogId) {
      pendingDialogId = 0;
    } else {
      super.launchActivity(requestCode);
    }
  }

  protected void onMultiWindowChanged(boolean flag) {
  }

  protected void watchLayoutChange() {

    Logger.debug("CallActivity#CallUi", "checkOnLayoutChange");
    final View contentView = findView(android.R.id.content);
    if (contentView != null) {
      // Check the next layout change, e.g. for split screen.
      contentView.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
                View v,
               int left,
               int top,
               int right,
               int bottom,
               int oldLeft,
               int oldTop,
               int oldRight,
               int oldBottom) {
             // The listener removes itself on the first layout change, so each watchLayoutChange
             // call handles exactly one change.
             contentView.removeOnLayoutChangeListener(this);
             layoutChanged();
          }
      });
    }
  }

  protected boolean hasNetworkPermissions(Context context) {
    // Incoming monitoring needs both the enabled setting and the allowed setting.
    return VoipSettings.isIncomingMonitorEnabled(context) && VoipSettings.isIncomingMonitorAllowed(context);

  }

  protected boolean hasCallPermissions(Context context) {
    // Call monitoring needs both settings, read through the activity.
    return VoipSettings.isCallMonitorEnabled(getActivity()) && VoipSettings.isSpitzCallEnabled(getActivity());
  }

  protected void layoutChanged() {
    Logger.debug("CallActivity#CallUi", "doOnLayoutChange");
    Activity activity = getActivity();
    if (activity != null) {
      // isInMultiWindowMode reports split-screen or similar modes; onMultiWindowChanged is empty
      // in this class.
      onMultiWindowChanged(activity.isInMultiWindowMode());
    }
  }

  public boolean getFeatureEnabled(){
    return featureEnabled;
  }

  public boolean getDetourDialogShowing(){
    return detourDialogShowing;
  }

  protected void onNetworkState(NetworkMonitor.Quality flag) {

  }

  protected void onCallReady() {

  }

  protected void updateNetworkMonitor(int monitorId) {

    Logger.debug("CallActivity#CallUi", "updateNetworkMonitor: uscreen=[" + monitorId + "]");
    NetworkMonitor o = ((BaseComApplication) getActivity().getApplication()).getNetworkMonitor();
    // Without a network monitor from the application, nothing is started, stopped or cleared.
    if (o == null) return;
    boolean bPermission = hasNetworkPermissions(getActivity());
    boolean bTask = hasCallPermissions(getActivity());

    // Stage 1 starts incoming monitoring; stage 2 stops it and starts call monitoring; stage 3
    // stops both. Each step runs only if its settings check passes, and other stage values do
    // nothing.
    switch (monitorId) {
      case 1:
        if (bPermission) {
          NetworkMonitor.Target.INCOMING.startMonitor(
            o,
            new NetworkMonitor.Listener() {
              @Override
              public void onQualityChanged(NetworkMonitor.Quality s) {
                TextView textInfo = (TextView) findView(ResourceIds.ViewIds.networkStatusText());
                switch (s) {
                  // Only BAD shows the warning text; any other quality clears it.
                  case BAD:
                    textInfo.setText(ResourceIds.StringIds.networkQualityBadMessage());
                    break;
                  default:
                    textInfo.setText(null);
                    break;
                }
              }
            });
        }
        break;

      case 2:
        if (bPermission) {
          NetworkMonitor.Target.INCOMING.stopMonitor(o);
          ((TextView) findView(ResourceIds.ViewIds.networkStatusText())).setText(null);
        }
        if (bTask) {
          NetworkMonitor.Target.CALL.startCallMonitor(
            o,
            new NetworkMonitor.Listener() {
              @Override
              public void onQualityChanged(NetworkMonitor.Quality s) {
                TextView textInfo = (TextView) findView(ResourceIds.ViewIds.networkStatusText());
                switch (s) {
                  case BAD:
                    textInfo.setText(ResourceIds.StringIds.networkQualityBadMessage());
                    break;
                  default:
                    textInfo.setText(null);
                    break;
                }

                // Only the call monitor passes each quality on to onNetworkState, which is empty
                // in this class.
                onNetworkState(s);
              }
            });
        }
        break;

      case 3:
        if (bPermission) {
          NetworkMonitor.Target.INCOMING.stopMonitor(o);
          ((TextView) findView(ResourceIds.ViewIds.networkStatusText())).setText(null);
        }
        if (bTask) {
          NetworkMonitor.Target.CALL.stopCallMonitor(o);
        }
        break;
    }
  }
}
