/*
 * Drives the call screen: updateScreen takes a screen code, records the one it replaces and resets
 * the shared views. Then, per code, it sets the state text and image, enables or disables the
 * keypad, speaker, mute, hold and bluetooth controls, and inflates the outgoing, incoming or
 * connected layout into sp50_frame. User input comes back through onClick and onCheckedChanged,
 * which turn presses into control event codes for sendControlEvent or UI action codes for
 * onUiAction. initLayout must run first: it sets the content view, then initControlView inflates
 * the control layout once and fills the button fields the other methods use, and that layout
 * becomes the single page of a ViewPager.
 */
package call.service;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.garrebex.voip.android.com050plus.R;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import app.util.Logger;

import app.outgoingcall.OutgoingCallUtils;

import app.call.ArrowPagerAdapter;

import app.call.state.CallResult;
import app.call.state.CallScreenManager;

import callui.CallUi;

public class CallScreen extends CallUi implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Inflated once in initControlView and reused as the only pager page, so every toggle field
     * below points into this one tree.
     */
    private ViewGroup controlLayout;

    private ImageButton keypadButton;

    private ToggleButton speakerToggle;
    private ToggleButton muteToggle;
    private ToggleButton holdToggle;
    private ToggleButton bluetoothToggle;

    /**
     * Screen code that was current before the latest updateScreen call; it stays -1 until the
     * first call, so an ended screen shown straight away takes the default branch and inflates the
     * connected view.
     */
    private int screenState = -1;

    /**
     * コンストラクタ
     */
    public CallScreen(final Activity activity, final CallController callContext, final CallScreenManager.ScreenListener listener) {
        super(activity, callContext, listener);
    }

    /**
     * Replaces whatever sp50_frame held with the connected layout, then copies the enabled state
     * of the hangup button held in callButtons after initConnectedView onto the view found by the
     * hangup id, so a disabled hangup stays disabled across re-inflation.
     */
    private void showConnectedView() {
        ViewGroup frame = (ViewGroup) findView(R.id.sp50_frame);
        frame.removeAllViews();
        activity.getLayoutInflater().inflate(R.layout.sub_sp50_connected, frame);
        initConnectedView();
        if (callButtons.hangupButton != null) {
            findView(ResourceIds.ViewIds.hangupButton()).setEnabled(callButtons.hangupButton.isEnabled());
        }
    }

    /**
     * Swaps in the incoming layout; both listeners clear the turn-screen-on and show-when-locked
     * flags that the incoming case set, then pass action 2 (accept) or 3 (reject) to onUiAction,
     * and both buttons are kept in callButtons.
     */
    private void showIncomingView() {
        ViewGroup frame = (ViewGroup) findView(R.id.sp50_frame);
        frame.removeAllViews();
        activity.getLayoutInflater().inflate(R.layout.sub_sp50_incoming, frame);
        ImageButton acceptButton = (ImageButton) findView(ResourceIds.ViewIds.acceptButton());
        acceptButton.setOnClickListener(v -> {
            Logger.debug("CallActivity#CallUi", "onClick: accept");
            setTurnScreenOn(false);
            setShowWhenLocked(false);
            onUiAction(2);
        });
        callButtons.acceptButton = acceptButton;
        ImageButton rejectButton = (ImageButton) findView(ResourceIds.ViewIds.rejectButton());
        rejectButton.setOnClickListener(v -> {
            Logger.debug("CallActivity#CallUi", "onClick: reject");
            setTurnScreenOn(false);
            setShowWhenLocked(false);
            onUiAction(3);
        });
        callButtons.rejectButton = rejectButton;
    }

    private void showOutgoingView() {
        ViewGroup frame = (ViewGroup) findView(R.id.sp50_frame);
        frame.removeAllViews();
        activity.getLayoutInflater().inflate(R.layout.sub_sp50_outgoing, frame);
        initOutgoingView();
    }

    /**
     * Resets the shared views to a baseline on every screen update: control area, state text and
     * state image shown; control bar, connected indicator and progress hidden. Each screen case
     * then re-shows only what it needs.
     */
    private void updateControlVisibility() {
        findView(R.id.sp50_layout_control).setVisibility(View.VISIBLE);
        findView(R.id.sp50_control).setVisibility(View.GONE);
        findView(ResourceIds.ViewIds.callStateImage()).setVisibility(View.VISIBLE);
        findView(ResourceIds.ViewIds.callStateText()).setVisibility(View.VISIBLE);
        findView(ResourceIds.ViewIds.connectedIndicator()).setVisibility(View.GONE);
        findView(R.id.sp50_progress).setVisibility(View.GONE);
    }

    /**
     * Syncs the speaker and bluetooth toggles with uiState; with the feature flag on it also sends
     * a routing event, 11 when bluetooth is both available and connected and 10 otherwise, and it
     * forces the speaker checked when bluetooth is unavailable. Example: flag on, bluetooth
     * available but not connected, so the speaker mirrors isSpeakerOn, bluetooth is enabled and
     * unchecked, and event 10 is sent with true. With the flag off only the toggles change and no
     * event is sent.
     */
    private void updateToggleStates() {
        if (getFeatureEnabled()) {
            if (uiState.isBluetoothAvailable() && uiState.isBluetoothConnected()) {
                speakerToggle.setEnabled(true);
                speakerToggle.setChecked(uiState.isSpeakerOn());
                bluetoothToggle.setEnabled(uiState.isBluetoothAvailable());
                bluetoothToggle.setChecked(uiState.isBluetoothConnected());
                sendControlEvent(11, true);
            } else {
                if (uiState.isBluetoothAvailable() && !uiState.isBluetoothConnected()) {
                    speakerToggle.setEnabled(true);
                    speakerToggle.setChecked(uiState.isSpeakerOn());
                } else {
                    speakerToggle.setEnabled(true);
                    speakerToggle.setChecked(true);
                }
                bluetoothToggle.setEnabled(uiState.isBluetoothAvailable());
                bluetoothToggle.setChecked(uiState.isBluetoothConnected());
                sendControlEvent(10, true);
            }
        } else {
            speakerToggle.setEnabled(true);
            speakerToggle.setChecked(uiState.isSpeakerOn());
            bluetoothToggle.setEnabled(uiState.isBluetoothAvailable());
            bluetoothToggle.setChecked(uiState.isBluetoothConnected());
        }
    }

    /**
     * Only the sp50_control bar is reported as a control view.
     */
    @Override
    protected int[] getControlViewIds() {
        return new int[]{R.id.sp50_control};
    }

    /**
     * コントロール部のボタンがクリックされたときの処理を設定します。
     */
    @Override
    protected void initControlView() {
        // Inflated without a parent because the pager adapter attaches it later; the content view
        // must already be set, as the arrows and pager are looked up through findView.
        controlLayout = (ViewGroup)View.inflate(activity, R.layout.sub_sp50_control, null);

        keypadButton = controlLayout.findViewById(R.id.sp50_btn_keypad);
        speakerToggle = controlLayout.findViewById(R.id.sp50_btn_speaker);
        muteToggle = controlLayout.findViewById(R.id.sp50_btn_mute);
        holdToggle = controlLayout.findViewById(R.id.sp50_btn_hold);
        keypadButton.setOnClickListener(this);
        // Speaker and bluetooth use click listeners so onClick can lock the pair during a request,
        // while mute and hold use check listeners, which also fire on programmatic setChecked.
        speakerToggle.setOnClickListener(this);
        muteToggle.setOnCheckedChangeListener(this);
        holdToggle.setOnCheckedChangeListener(this);
        bluetoothToggle = controlLayout.findViewById(R.id.sp50_btn_bluetooth);
        bluetoothToggle.setOnClickListener(this);
        setSpeakerButton(speakerToggle);
        setMuteButton(muteToggle);
        setHoldButton(holdToggle);
        setBluetoothButton(bluetoothToggle);

        findView(R.id.com0123_button_back).setOnClickListener(this);
        findView(R.id.com0123_button_forward).setOnClickListener(this);

        // The adapter receives the back and forward arrow views before it is attached to the
        // pager.
        CallPagerAdapter adapter = new CallPagerAdapter();
        adapter.setArrows(findView(R.id.com0123_button_back), findView(R.id.com0123_button_forward));

        ViewPager pager = (ViewPager) findView(R.id.com0123_button_pager);
        pager.setAdapter(adapter);
    }

    @Override
    protected void initLayout() {
        // Content view first, because initControlView looks up the pager and arrows inside it.
        activity.setContentView(ResourceIds.LayoutIds.callScreen());
        initControlView();
    }

    @Override
    public void onCallPaused(int callIndex) {
        // The index is not used; the active call of the shared call control is paused, and
        // onCallResumed resumes it the same way.
        getCallContext().getCallControl().getActiveCall().pause();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
        Logger.debug("CallActivity#CallUi",
                "onMultiWindowModeChanged isInMultiWindowMode: " + isInMultiWindowMode);
        // Up to Android 10 (API 29), leaving multi-window mode calls layoutChanged at once and
        // skips watchLayoutChange; every other case goes through watchLayoutChange.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !isInMultiWindowMode) {
            layoutChanged();
            return;
        }
        watchLayoutChange();
    }

    @Override
    public void onCallResumed(int callIndex) {
        getCallContext().getCallControl().getActiveCall().resume();
    }

    @Override
    public void updateScreen(final int p_screen) {
        Logger.info("CallActivity#CallUi", "update SCREEN (" + p_screen + ")");
        // The old screen is saved in screenState before uiState is overwritten, because the ready
        // callback below and the ended case both branch on it.
        screenState = uiState.getScreen();
        uiState.setScreen(p_screen);
        View view = findView(ResourceIds.ViewIds.callStateText());
        TextView _txtTelNumber = (TextView)view;
        View viewImage = findView(ResourceIds.ViewIds.callStateImage());
        ImageView _imgCallState = (ImageView)viewImage;
        updateControlVisibility();
        // Leaving screen 1 runs onCallReady before the new screen is drawn.
        if (1 == screenState) {
            onCallReady();
        }
        switch (p_screen) {
            // Screen 0: outgoing text and image, keypad and mute usable, hold disabled, then the
            // outgoing layout and control bar.
            case 0:
                applyScreen(p_screen);
                _txtTelNumber.setText(ResourceIds.StringIds.outgoingMessage());
                _imgCallState.setImageResource(ResourceIds.DrawableIds.outgoingImage());
                keypadButton.setEnabled(true);
                muteToggle.setEnabled(true);
                holdToggle.setEnabled(false);
                updateToggleStates();
                setOutgoing(true);
                showOutgoingView();
                findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                break;
            case 1:
                applyScreen(p_screen);
                _txtTelNumber.setText(ResourceIds.StringIds.incomingMessage());
                _imgCallState.setImageResource(ResourceIds.DrawableIds.incomingImage());
                // The incoming screen may wake the device and show over the lock screen; the
                // accept and reject handlers turn both flags off again.
                setTurnScreenOn(true);
                setShowWhenLocked(true);
                showIncomingView();
                break;
            case 2:
                applyScreen(p_screen);
                _txtTelNumber.setText("");
                _imgCallState.setImageResource(ResourceIds.DrawableIds.connectedImage());
                // The call timer is only started when it is not already running.
                if (!isCallTimerRunning()) {
                    setCallTimerRunning(true);
                }
                keypadButton.setEnabled(true);
                muteToggle.setEnabled(true);
                holdToggle.setEnabled(true);
                updateToggleStates();
                setConnected(true);
                showConnectedView();
                findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                // Reverses the baseline from updateControlVisibility: the state text is hidden and
                // the connected indicator shown.
                findView(ResourceIds.ViewIds.callStateText()).setVisibility(View.GONE);
                findView(ResourceIds.ViewIds.connectedIndicator()).setVisibility(View.VISIBLE);
                break;
            case 3:
                CallLogRecord record = getCallContext().getCallRecord();
                CallResult info = getCallContext().getCallResult();
                applyScreen(p_screen);
                // A null title from buildCallTitle falls back to the generic call-ended string.
                String message = callMessages.buildCallTitle(activity, record.isOutgoing(), info.getCause(), info.getReason());
                if (null == message) {
                    _txtTelNumber.setText(ResourceIds.StringIds.callEndedMessage());
                } else {
                    _txtTelNumber.setText(message);
                }
                setCallTimerRunning(false);
                setCallEnded(true);

                keypadButton.setEnabled(false);
                speakerToggle.setEnabled(false);
                // Mute and hold are unchecked while still enabled, so if they were checked,
                // onCheckedChanged passes its enabled guard and sends events 7 and 8 with false
                // before they are disabled; reversing these steps would drop those events.
                muteToggle.setChecked(false);
                muteToggle.setEnabled(false);
                holdToggle.setChecked(false);
                holdToggle.setEnabled(false);
                bluetoothToggle.setEnabled(false);
                // Chooses by the previous screen: from 1 the control bar stays hidden as reset
                // above; from 0, 2 or 7 it is shown; from any other code, including -1 on a first
                // update, the connected view is inflated first.
                switch (screenState) {
                    case 0:
                        findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        break;
                    case 2:
                    case 7:
                        findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                        break;
                    default:
                        showConnectedView();
                        findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                        break;
                }
                /*打上画像非表示*/
                findView(ResourceIds.ViewIds.callStateImage()).setVisibility(View.GONE);
                break;
            case 7:
                // Screen 7 shows the outgoing layout like screen 0 but with every control
                // disabled.
                applyScreen(p_screen);
                _txtTelNumber.setText(ResourceIds.StringIds.outgoingMessage());
                _imgCallState.setImageResource(ResourceIds.DrawableIds.outgoingImage());
                keypadButton.setEnabled(false);
                speakerToggle.setEnabled(false);
                muteToggle.setEnabled(false);
                holdToggle.setEnabled(false);
                bluetoothToggle.setEnabled(false);
                setOutgoing(true);
                showOutgoingView();
                findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Runs for every code, including unhandled ones that fall to default.
        updateNetworkMonitor(p_screen);
        watchLayoutChange();
    }

    @Override
    protected void placeCall(Activity activity, String phoneNumber) {
        super.placeCall(activity, phoneNumber);
        // After the base placement, the activity is flagged through OutgoingCallUtils as having
        // placed the call itself.
        OutgoingCallUtils.setActionCallByApp(activity, true);
    }

    @Override
    protected void onMultiWindowChanged(boolean isInMultiWindowMode) {
        Logger.debug("CallActivity#CallUi", "adjustLayoutOnMultiWindowModeChange");
        View contentView = findView(android.R.id.content);
        View layImage = findView(R.id.sp50_layout_image);
        View lContent = findView(R.id.sp50_call_content);
        View lControl = findView(R.id.sp50_layout_control);

        // Any missing view or missing layout params leaves the layout untouched.
        if (layImage == null || lContent == null || lControl == null || contentView == null) {
            return;
        }

        ViewGroup.LayoutParams prm = layImage.getLayoutParams();
        if (prm == null) {
            return;
        }
        // The image area takes the height left by the call content and control areas, or 0 in
        // multi-window mode. Example: content 2000 px, call content 900 px, control 600 px gives
        // 500 px.
        prm.height = isInMultiWindowMode ? 0 : contentView.getHeight() - lContent.getHeight() - lControl.getHeight();

        layImage.setLayoutParams(prm);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Mute maps to event 7 and hold to 8 after clearing the matching busy flag; a disabled
        // toggle returns early so state changes on disabled buttons send nothing, and any other
        // view is ignored.
        int id = view.getId();
        switch (id) {
            case R.id.sp50_btn_mute:
                Logger.debug("CallActivity#CallUi", "onChecked: mute " + isChecked);
                // 無効の場合処理しない
                if (!muteToggle.isEnabled()) {
                    return;
                }
                setMuteButtonBusy(false);
                id = 7;
                break;
            case R.id.sp50_btn_hold:
                Logger.debug("CallActivity#CallUi",
                        "onChecked: hold " + isChecked);
                // 無効の場合処理しない
                if (!holdToggle.isEnabled()) {
                    return;
                }
                setHoldButtonBusy(false);
                id = 8;
                break;
            default:
                return;
        }

       sendControlEvent(id, isChecked);
    }

    @Override
    public void onClick(View view){
        // The speaker or bluetooth toggle disables itself and makes the other one unclickable,
        // blocking a second routing request. With the feature flag on, speaker always sends 10
        // with true whatever its state and bluetooth sends 11; with it off they send 6 and 9 with
        // their checked state. Keypad only triggers UI action 5 and sends no control event.
        int id = view.getId();
        ToggleButton button;
        boolean isChecked;
        switch (id) {
            case R.id.sp50_btn_speaker:
                button = (ToggleButton)view;
                Logger.debug("CallActivity#CallUi", "onClick: speaker=" + button.isChecked());
                view.setEnabled(false);
                bluetoothToggle.setClickable(false);
                if (getFeatureEnabled()) {
                    id = 10;
                    isChecked = true;
                } else {
                    id = 6;
                    isChecked = button.isChecked();
                }
                break;
            case R.id.sp50_btn_bluetooth:
                button = (ToggleButton)view;
                Logger.debug("CallActivity#CallUi", "onClick: bluetooth=" + button.isChecked());
                view.setEnabled(false);
                speakerToggle.setClickable(false);
                if (getFeatureEnabled()) {
                    id = 11;
                } else {
                    id = 9;
                }
                isChecked = button.isChecked();
                break;
            case R.id.sp50_btn_keypad:
                Logger.debug("CallActivity#CallUi", "onClick: keypad");
                onUiAction(5);
                return;
            default:
                return;
        }

       sendControlEvent(id, isChecked);
    }

    /**
     * Pager adapter whose count of 1 makes controlLayout the only page; instantiateItem attaches
     * that same view each time, so it must have no parent when called.
     */
    private class CallPagerAdapter extends ArrowPagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ((ViewPager) container).addView(CallScreen.this.controlLayout);

            return CallScreen.this.controlLayout;
        }
    }
}
