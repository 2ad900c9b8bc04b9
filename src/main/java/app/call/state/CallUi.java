/*
 * Builds and runs the in-call screen inside the given Activity: it installs the call layout, wires
 * the accept, reject, cancel, terminate and in-call toggle buttons, and turns each tap into a
 * numeric CallAction for the ScreenListener, which later re-enables buttons through the
 * set...Enabled and set...Checked methods. updateScreen moves between four status panels, indexed
 * 0 to 3, fills in caller number, name and photo from the contacts provider, and calls
 * CallServiceResolver hooks for each phase. A keypad drawer sends DTMF digits to the current Call
 * session and plays a local tone, while createDialog builds error, redial and hang-up dialogs by
 * key. Notifications for hold, mute and speaker go through the CallContext, and a Timer-driven SDT
 * schedule hands off to DelayedPlayTask and PlayRunnable. All collaborators come from the
 * CallContext given to the constructor, and views are looked up in the layout that setupViews
 * installs, so it must run before anything that touches views.
 */
package app.call.state;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.call.CallLabelLookup;
import app.call.ContactHelper;
import app.call.PhoneNumberFormat;
import app.notification.NotificationHelper;
import app.call.resolver.CallServiceResolver;
import app.call.resolver.ResolverHelper;
import sip.session.CauseText;
import sip.core2.ProfileRegistry;
import app.sound.Call;
import app.sound.CallControl;
import app.util.AppUtils;
import app.util.DeviceProfile;
import app.util.DialogHelper;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import app.util.WakeLockManager;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.TurnScreenOnActivity;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;
import com.altaria.android.ims.call.util.SlidingDrawer;

import java.text.MessageFormat;
import java.util.Timer;

public class CallUi implements PermissionConstants {
	/**
	 * Pending SDT timer. startDelayedSdt sets it and stopSdt clears it, and PlayRunnable checks it
	 * for null on the handler thread, so clearing it also stops a playback that is already posted.
	 */
	Timer sdtTimer;
    /**
     * When true, a hold notification keeps the hold button usable and, if a hold icon view exists,
     * switches that icon to the hold-on image even when the toggle is not checked.
     */
    protected boolean bluetoothActive;
	/**
	 * Only tested for null by isProximityRegistered. Entering screen 2 while it is null logs that
	 * the screen may turn off.
	 */
	private Sensor proximitySensor;
	private final SensorManager sensorManager;
	/**
	 * Receives every CallAction built by dispatchAction and dispatchActionWithFlag. While it is
	 * null, actions are dropped without notice.
	 */
	protected ScreenListener screenListener;
	protected Activity activity;
	protected Handler handler;
	/**
	 * Source of the handler, audio controller, resolver, current call record, call sessions and
	 * notification calls used throughout this class.
	 */
	protected CallContext host;
    protected CallServiceResolver callManager;
    protected final KeypadControl keypad;
	protected CallControl config;

	public interface ScreenListener {
		void onAction(CallAction action);
	}

	/**
	 * Current button references. The accept, reject, cancel and terminate entries are filled in
	 * setupViews. The toggle entries stay null until their first click, a setter call or
	 * initHoldButton, which is why every setter checks for null.
	 */
	protected ButtonHolder controls = new ButtonHolder();
	public class ButtonHolder {
		public View cancelButton;
		public ImageButton acceptButton;
		public ImageButton rejectButton;
		public View terminateButton;
		public ImageButton keypadButton;
		public ToggleButton muteButton;
		public ToggleButton holdButton;
		public ToggleButton speakerButton;
		public ToggleButton bluetoothButton;

		protected ButtonHolder() {
		}
	}

	/**
	 * Wires the screen in a fixed order: collaborators from the context, then the views, then the
	 * resolver, then the keypad.
	 */
	public CallUi(Activity activity, CallContext context, ScreenListener listener) {
		Logger.debug("", "CallUi create. version_code=["+Build.VERSION.SDK_INT+"]");

		host = context;
        screenListener = listener;
        this.activity = activity;
        handler = host.getHandler();
        config = host.getAudioController();

		// Must run before createKeypad, because KeypadBase looks up its drawer, display and key
		// buttons in the layout that setupViews installs with setContentView.
		setupViews();

        callManager = host.getCallIntentFactory();

        sensorManager = null;
        // Runs last, so any override of createKeypad can already rely on the views and on the
        // resolver.
        keypad = createKeypad();
	}

	/**
	 * Replaces the Activity's content with the call layout. The other setup methods then search
	 * that layout, so calling it twice rebuilds every view and listener.
	 */
	protected void setupViews() {		
		Logger.debug("", "setupViews");

		activity.setContentView(LayoutIds.callLayoutId());

		ImageButton acceptBtn = (ImageButton)activity.findViewById(ViewIds.acceptButtonId());
		acceptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug("", "onClick: accept");
				// Disables both answer buttons so that a single incoming call cannot receive both
				// accept and reject. They come back through setAcceptEnabled, setRejectEnabled or
				// updateScreen's case 1.
				controls.acceptButton.setEnabled(false);
				controls.rejectButton.setEnabled(false);
                dispatchAction(2);
			}
		});
		controls.acceptButton = acceptBtn;

		ImageButton rejectBtn = (ImageButton)activity.findViewById(ViewIds.rejectButtonId());
		rejectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug("", "onClick: reject");
				controls.acceptButton.setEnabled(false);
				controls.rejectButton.setEnabled(false);
                dispatchAction(3);
			}
		});
		controls.rejectButton = rejectBtn;

		setupCancelButton();

		setupTerminateButton();

		setupInCallButtons();
	}

	protected void setupCancelButton() {

		// ViewStub.inflate may be called only once, so setupCancelButton must not run twice on the
		// same layout.
		ViewStub viewsub = (ViewStub)activity.findViewById(ViewIds.cancelButtonId());
		viewsub.inflate();

		// The lookup reuses the stub id, so the inflated view must carry that same id. Otherwise
		// findViewById returns null and setting the listener throws.
		View cancel = activity.findViewById(ViewIds.cancelButtonId());
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug("", "onClick: cancel");
				// Disabled immediately so repeated taps send action 1 only once. setCancelEnabled
				// or updateScreen's case 0 enables it again.
				controls.cancelButton.setEnabled(false);
                dispatchAction(1);
			}
		});
		controls.cancelButton = cancel;

	}

	protected void setupTerminateButton() {

		ViewStub viewsub = (ViewStub)activity.findViewById(ViewIds.terminateButtonId());
		// Same single-inflate rule as the cancel stub. The terminate view must also carry the
		// stub's id.
		viewsub.inflate();

		View terminate = activity.findViewById(ViewIds.terminateButtonId());
		terminate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug("", "onClick: terminate");
				controls.terminateButton.setEnabled(false);
                dispatchAction(4);
			}
		});
		controls.terminateButton = terminate;

	}

	/**
	 * Row container ids searched for in-call buttons. Subclasses may return zero or a negative id
	 * for a row, and setupInCallButtons then skips it.
	 */
	protected int[] getButtonIds() {
		return new int[] {
                ViewIds.rowAId(), ViewIds.rowBId(),
                ViewIds.rowCId(), ViewIds.rowDId()
		};
	}

	/**
	 * Binds listeners in every listed row for each button type whose id is positive. Each row is
	 * expected to hold every such button, because the lookup result is used without a null check.
	 */
	protected void setupInCallButtons() {

		int[] ids = getButtonIds();

		for (int i = 0; i < ids.length; i++) {
			int rowId = ids[i];
			if (rowId <= 0) {
				continue;
			}
			LinearLayout rowLayout = (LinearLayout)activity.findViewById(rowId);

			if (ViewIds.keypadButtonId() > 0) {
				ImageButton keypadBtn = (ImageButton)rowLayout.findViewById(ViewIds.keypadButtonId());
				keypadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Logger.debug("", "onClick: keypad");
                        dispatchAction(5);
					}
				});
			}
			if (ViewIds.speakerButtonId() > 0) {
				ToggleButton speakerBtn = (ToggleButton)rowLayout.findViewById(ViewIds.speakerButtonId());
				speakerBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Logger.debug("", "onClick: speaker=" + ((ToggleButton)view).isChecked());
						// The toggle references are captured from the clicked view here, so
						// setSpeakerEnabled and the related setters have no effect before the
						// first tap unless setSpeakerButton was called.
						controls.speakerButton = (ToggleButton)view;
						view.setEnabled(false);
						// The button stays disabled and unclickable until the listener has
						// switched audio and calls setSpeakerEnabled and setSpeakerClickable, so a
						// second tap cannot send a conflicting request.
						setSpeakerClickable(false);
                        dispatchActionWithFlag(6, ((ToggleButton)view).isChecked());
					}
				});
			}
			if (ViewIds.muteButtonId() > 0) {
				ToggleButton muteBtn = (ToggleButton)rowLayout.findViewById(ViewIds.muteButtonId());
				// Uses a checked-change listener, so it also fires on programmatic setChecked. The
				// isEnabled guard means changes made while the button is disabled are not
				// dispatched.
				muteBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton view, boolean checked) {
						Logger.debug("", "onClick: mute=" + checked);
						controls.muteButton = (ToggleButton)view;
						if (controls.muteButton.isEnabled()) {
							// Disabling before dispatch also blocks re-entry if the listener
							// changes the checked state in response.
							setMuteEnabled(false);
                            dispatchActionWithFlag(7, checked);
						}
					}
				});
			}
			if (ViewIds.holdButtonId() > 0) {
                int holdBtnId = ViewIds.holdButtonId();
                ToggleButton holdBtn = (ToggleButton) rowLayout.findViewById(holdBtnId);
                // Like mute, this fires on setChecked too. Calling setHoldChecked while the button
                // is enabled therefore dispatches action 8 again.
                holdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean checked) {
                        Logger.debug("", "onClick: hold=" + checked);
                        controls.holdButton = (ToggleButton) view;
                        if (controls.holdButton.isEnabled()) {
                            setHoldEnabled(false);
                            dispatchActionWithFlag(8, checked);
                        }
                    }
                });
            }
			if (ViewIds.bluetoothButtonId() > 0) {
				ToggleButton mBluetoothBtn = (ToggleButton)rowLayout.findViewById(ViewIds.bluetoothButtonId());
				mBluetoothBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Logger.debug("", "onClick: bluetooth=" + ((ToggleButton)view).isChecked());
						controls.bluetoothButton = (ToggleButton)view;
						view.setEnabled(false);
						setBluetoothClickable(false);
						// Same disable-then-dispatch pattern as the speaker button;
						// setBluetoothEnabled and setBluetoothClickable restore it.
						dispatchActionWithFlag(9, ((ToggleButton) view).isChecked());
					}
				});
			}
		}
	}

	public void setAcceptEnabled(boolean enabled) {
		if (controls.acceptButton != null) {
			controls.acceptButton.setEnabled(enabled);
        }
	}

	public void setRejectEnabled(boolean enabled) {
		if (controls.rejectButton != null) {
			controls.rejectButton.setEnabled(enabled);
		}
	}

	public void setCancelEnabled(boolean enabled) {
		if (controls.cancelButton != null) {
			controls.cancelButton.setEnabled(enabled);
		}
	}

	public void setTerminateEnabled(boolean enabled) {
		if (controls.terminateButton != null) {
			controls.terminateButton.setEnabled(enabled);
		}
	}

	/**
	 * Replaces the reference that setMuteEnabled acts on. The mute listener also overwrites it
	 * with the view that was toggled.
	 */
	public void setMuteButton(ToggleButton muteBtn) {
		controls.muteButton = muteBtn;
	}

	public void setMuteEnabled(boolean enabled) {
		if (controls.muteButton != null) {
			controls.muteButton.setEnabled(enabled);
        }
	}

	public void setHoldButton(ToggleButton holdBtn) {
		controls.holdButton = holdBtn;
	}

	public void setHoldEnabled(boolean enabled) {
		if (controls.holdButton != null) {
			controls.holdButton.setEnabled(enabled);
        }
	}

	public void setHoldChecked(boolean checked) {
		if (controls.holdButton != null) {
			controls.holdButton.setChecked(checked);
		}
	}

	public void setSpeakerButton(ToggleButton speakerButton) {
		controls.speakerButton = speakerButton;
	}

	public void setSpeakerEnabled(boolean enabled) {
		if (controls.speakerButton != null) {
			controls.speakerButton.setEnabled(enabled);
        }
	}

	/**
	 * Clickable and enabled are set separately. The speaker listener clears both, so both must be
	 * restored for the button to accept taps again.
	 */
	public void setSpeakerClickable(boolean clickable) {
		if (controls.speakerButton != null) {
			controls.speakerButton.setClickable(clickable);
        }
	}

	public void setSpeakerChecked(boolean checked) {
		if (controls.speakerButton != null) {
			controls.speakerButton.setChecked(checked);
		}
	}

	public void setBluetoothButton(ToggleButton bluetoothButton) {
		controls.bluetoothButton = bluetoothButton;
	}
	
	public void setBluetoothEnabled(boolean enabled) {
		if (controls.bluetoothButton != null) {
			controls.bluetoothButton.setEnabled(enabled);
        }
	}

	public void setBluetoothClickable(boolean clickable) {
		if (controls.bluetoothButton != null) {
			controls.bluetoothButton.setClickable(clickable);
        }
	}
	public void setBluetoothChecked(boolean checked) {
		if (controls.bluetoothButton != null) {
			controls.bluetoothButton.setChecked(checked);
		}
	}
	/**
	 * True once startKeyGuard has obtained a WakeLockManager. keyGuard is never set back to null,
	 * so this stays true after stopKeyGuard releases the lock.
	 */
	protected boolean isKeyGuardActive() {
		return (keyGuard != null);
	}
	private boolean started = false;
	private int lastValue = -1000;

    /**
     * Factory hook for the keypad. It is called from the CallUi constructor, so an override in a
     * subclass runs before that subclass's own field initialisers.
     */
    protected KeypadControl createKeypad() {
        return new KeypadControl();
    }

	/**
	 * Keypad bound to the configured drawer and display ids. It sends digits to the session of
	 * host's current call and opens the drawer from a separate toggle view.
	 */
	protected class KeypadControl extends KeypadBase {

        public KeypadControl(){
            // The superclass constructor calls getButtonId and binds every key before this body
            // runs. That works only because getButtonId reads no fields of this class.
            super(ViewIds.keypadDrawerId(), ViewIds.keypadDisplayId());
            View toggleButton = findKeypadToggle();
            // The toggle view is optional. Without it, the drawer can still be opened through
            // openDrawer.
            if (toggleButton != null) {
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onKeypadClick(view);
                    }
                });
            }
        }

        /**
         * Tone type that sendDtmfTone passes to playTone for any character it does not map
         * explicitly.
         */
        private static final int DTMF_DIALING = 21;

        protected View findKeypadToggle() {
            return activity.findViewById(ViewIds.keypadToggleId());
        }

        protected void onKeypadClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            openDrawer();
        }

        /**
         * Returns false when the current call id has no session, so appendDigit then neither plays
         * the local tone nor changes the display.
         */
        @Override
        public boolean sendTone(char tone) {
            Call call = host.getCallSession(host.getCurrentCallId());
            if (call != null) {
                Logger.debug("", "sendTone:"+tone);
                return call.sendDtmf(tone);
            }
            return false;
        }
        @Override
        public int getButtonId(char c) {
            switch (c) {
                case '0':
                    return ViewIds.key0Id();
                case '1':
                    return ViewIds.key1Id();
                case '2':
                    return ViewIds.key2Id();
                case '3':
                    return ViewIds.key3Id();
                case '4':
                    return ViewIds.key4Id();
                case '5':
                    return ViewIds.key5Id();
                case '6':
                    return ViewIds.key6Id();
                case '7':
                    return ViewIds.key7Id();
                case '8':
                    return ViewIds.key8Id();
                case '9':
                    return ViewIds.key9Id();
                case '*':
                    return ViewIds.keyStarId();
                case '#':
                    return ViewIds.keyHashId();
            }
            return -1;
        }
    }
    /**
     * Shared keypad logic. Subclasses supply the key-to-view mapping and the way a digit reaches
     * the call, and this class handles display, key binding, local tones and the drawer.
     */
    protected abstract class KeypadBase {
        private final TextView displayText;
        private final SlidingDrawer keypadDrawer;
        /**
         * Null when construction failed or after release. playTone then only logs.
         */
        private ToneGenerator toneGenerator;

        public KeypadBase(int slidingDrawerId, int textViewId) {
            keypadDrawer = (SlidingDrawer) activity.findViewById(slidingDrawerId);
            displayText = findTextView(textViewId);

            bindKey(getButtonId('1'), new char[] {'1'});
            bindKey(getButtonId('2'), new char[] {'2'});
            bindKey(getButtonId('3'), new char[] {'3'});
            bindKey(getButtonId('4'), new char[] {'4'});
            bindKey(getButtonId('5'), new char[] {'5'});
            bindKey(getButtonId('6'), new char[] {'6'});
            bindKey(getButtonId('7'), new char[] {'7'});
            bindKey(getButtonId('8'), new char[] {'8'});
            bindKey(getButtonId('9'), new char[] {'9'});
            bindKey(getButtonId('*'), new char[] {'*'});
            bindKey(getButtonId('0'), new char[] {'0'});
            bindKey(getButtonId('#'), new char[] {'#'});

            try {
                // Plays on the music stream at volume 80 of ToneGenerator's 0 to 100 range. The
                // constructor can throw when audio resources are unavailable, and the keypad then
                // works without local tones.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                Logger.info("", "construct toneGen: " + toneGenerator.hashCode());
            } catch (Exception e) {
                Logger.error("", "ToneGenerator create failed...", e);
            }

            // The drawer is optional. isOpen, openDrawer and closeDrawer all tolerate its absence.
            if (keypadDrawer != null) {
                keypadDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                    @Override
                    public void onDrawerOpened() {
                        Logger.info("", "KeypadControl: opened");
                        keypadDrawer.setOpenedState();
                    }
                });
                keypadDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                    @Override
                    public void onDrawerClosed() {
                        Logger.info("", "KeypadControl: closed");
                        keypadDrawer.setClosedState();
                    }
                });
            }
        }

        // Keeps at most 15 digits on display, dropping the oldest one.
        private void appendDigit(char digit) {
            // The tag, not the visible text, holds the digit string. setText mirrors the tag after
            // each update.
            String current = (String)displayText.getTag();
            String updated = null;

            // A digit is only played locally and shown once sendTone reports that the session
            // accepted it.
            if (sendTone(digit)) {
                if (current != null && current.length() >= 15) {
                    // Example: with current "123456789012345" (15 chars) and digit '6', the first
                    // character is dropped, giving "234567890123456".
                    updated = current.substring(1)+String.valueOf(digit);
                } else if (TextUtils.isEmpty(current)) {
                    updated = String.valueOf(digit);
                } else {
                    updated = current + String.valueOf(digit);
                }

                sendDtmfTone(digit);
                displayText.setTag(updated);
                displayText.setText(updated);
            }
        }

        /**
         * Plays a short local key tone only when the relevant system setting is non-zero and the
         * session is not already playing a tone.
         */
        private void playTone(int tone) {
            if (toneGenerator == null) {
                Logger.error("", "ToneGenerator is null.");
                return;
            }
            PackageManager pm = activity.getPackageManager();
            boolean hasFeature = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            int vaild;
            try {
				Logger.verbose("", "FEATURE_TELEPHONY == " + hasFeature + " : " + (hasFeature? "Settings.System.DTMF_TONE_WHEN_DIALING" : "Settings.System.SOUND_EFFECTS_ENABLED"));
				// The setting that is read depends on whether the device reports
				// FEATURE_TELEPHONY. Devices without it follow SOUND_EFFECTS_ENABLED.
				if (hasFeature) {
	                vaild = Settings.System.getInt(activity.getContentResolver(), "");
				} else {
					vaild = Settings.System.getInt(activity.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
				}
            } catch (Settings.SettingNotFoundException e) {
				Logger.warn("", "SettingNotFoundException=["+e.getMessage()+"]");
				// A missing setting counts as disabled, so the key stays silent.
				vaild = 0;
            }

            if (vaild == 0) {
				Logger.verbose("", "Settings.System.DTMF_TONE_WHEN_DIALING or SOUND_EFFECTS_ENABLED=[false]");
				return;
			}
			Call call = host.getCallSession(host.getCurrentCallId());
			// Skips the local tone while the session plays its own tone, so the two do not
			// overlap.
			if (call != null && call.isPlayingTone()) {
				return;
			}
            // Each key press plays the tone for 150 ms.
            toneGenerator.startTone(tone, 150);
        }

        /**
         * Stores the key's characters in the view tag. A short press sends index 0, and a
         * long-press listener for index 1 is added only when more than one character is given.
         * Every binding in this class passes one character, so no key gets a long press.
         */
        private void bindKey(int viewId, char[] values) {
            View keyButton = findButton(viewId);
            keyButton.setTag(values);
            keyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    char[] dialChars = (char[])((ImageButton)view).getTag();
                    char value = dialChars[0];
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    appendDigit(value);
                }
            });

            if (values.length > 1) {
                keyButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        char[] dialChars = (char[])((ImageButton)v).getTag();
                        char value = dialChars[1];
                        appendDigit(value);
                        return true;
                    }
                });
            }
        }

        public boolean isOpen() {
            // Reports false when no drawer exists.
            return keypadDrawer != null ? keypadDrawer.isOpened() : false;
        }

        /**
         * Stops and frees the native tone generator and sets it to null, so later calls are no-ops
         * and playTone stays silent from then on.
         */
        public void release() {
            if (toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                Logger.info("", "release toneGen: "+toneGenerator.hashCode());
                toneGenerator = null;
            }
        }

        protected TextView findTextView(int id) {
            return ((TextView)activity.findViewById(id));
        }
        protected ImageButton findButton(int id) {
            return (ImageButton)activity.findViewById(id);
        }

        public void openDrawer() {
            if(keypadDrawer != null){
                keypadDrawer.open();
            }
        }
        public void closeDrawer() {
            if(keypadDrawer != null){
                keypadDrawer.close();
            }
        }
        public abstract int getButtonId(char c);
        public abstract boolean sendTone(char c);

        /**
         * Maps the character to the tone type passed to ToneGenerator.startTone: digits map to
         * their own value (for example '7' to 7), '*' to 10, '#' to 11, '+' to 12 and anything
         * else to DTMF_DIALING.
         */
        public void sendDtmfTone(char tone) {
            int toneType = -1;
            switch(tone){
                case '0':   toneType = 0;   break;
                case '1':   toneType = 1;   break;
                case '2':   toneType = 2;   break;
                case '3':   toneType = 3;   break;
                case '4':   toneType = 4;   break;
                case '5':   toneType = 5;   break;
                case '6':   toneType = 6;   break;
                case '7':   toneType = 7;   break;
                case '8':   toneType = 8;   break;
                case '9':   toneType = 9;   break;
                case '*':   toneType = 10;   break;
                case '#':   toneType = 11;   break;
                case '+':   toneType = 12;   break;
                default: toneType = KeypadControl.DTMF_DIALING;
            }
            playTone(toneType);
        }
    }

	/**
	 * Frees the keypad's ToneGenerator. Call it when the screen goes away, because the generator
	 * holds native audio resources.
	 */
	public void releaseKeypad() {
		keypad.release();
	}
	protected void closeKeypad() {
		keypad.closeDrawer();
	}

	/**
	 * Adds the keypad item hidden. addMenuItem skips it entirely when the string id is not
	 * positive, and setMenuItemVisible then finds nothing.
	 */
	public boolean createOptionsMenu(Menu menu) {

		addMenuItem(menu, StringIds.menuKeypadId(), DrawableIds.keypadMenuIcon());

		setMenuItemVisible(menu, StringIds.menuKeypadId(), false);

		return true;
	}
	
	/**
	 * Wraps the code in a CallAction. The click handlers in this class send 1 for cancel, 2 for
	 * accept, 3 for reject, 4 for terminate and 5 for the keypad button.
	 */
	protected void dispatchAction(int code){
		if (screenListener != null) {
			CallAction action = new CallAction(code);
			screenListener.onAction(action);
		}
	}

	protected void dispatchActionWithFlag(int code, boolean switchValue){
		if (screenListener != null) {
			// The second value is 1 for checked and 2 for unchecked. This class uses it for 6
			// speaker, 7 mute, 8 hold and 9 bluetooth.
			CallAction action = new CallAction(code, switchValue ? 1 : 2);
			screenListener.onAction(action);
		}
	}

	public CallServiceResolver getCallManager(){
        return callManager;
    }

	public void updateCauseText(CallResult result,
			CallLogRecord call) {
        int causeViewId = ViewIds.causeTextId();
        // Does nothing when the layout defines no cause text view.
        if (causeViewId > 0) {
            TextView causeText = (TextView) activity.findViewById(causeViewId);
            causeText.setText(getCauseLongText(result, call));
        }
	}

    /**
     * Chooses a user message from the resolved result code and the SIP or internal cause. An empty
     * string means nothing to show. Example: code 4 on an outgoing call with cause 486 gives the
     * busy message, while code 4 on an incoming call gives the SIP error text formatted with its
     * cause.
     */
    protected String getCauseLongText(CallResult result, CallLogRecord call) {

        int resultCode = result.resolveResult(call);
        int cause = result.getCause();

        int textId = -1;
        if (resultCode == 1) {
        	Logger.verbose("", "getCauseLongText: result=[CONNECTED]");
        	// A connected call shows text only for cause -3. Any other cause returns an empty
        	// string without touching resources.
        	if (cause == -3) {
        		Logger.verbose("", "getCauseLongText: result=[CONNECTED], cause=[NOT_REG]");
        		textId = StringIds.notRegisteredMessageId();
        	} else {
                return "";
            }
        } else if (resultCode == 2) {
        	Logger.verbose("", "getCauseLongText: result=[MISSED]");
            textId = StringIds.missedMessageId();
        } else if (resultCode == 3) {
        	Logger.verbose("", "getCauseLongText: result=[CANCELED]");
            textId = StringIds.canceledMessageId();
        } else if (resultCode == 6) {
        	Logger.verbose("", "getCauseLongText: result=[REJECTED]");
            textId = StringIds.canceledMessageId();
        } else if (resultCode == 4) {
        	// The outgoing checks are tried in order and the first match wins. Every incoming
        	// failure, and any outgoing cause not listed, ends in the final else.
        	if (call.isOutgoing() && cause == 487) {
        		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[CANCELED]");
        		textId = StringIds.canceledMessageId();
        	} else if (call.isOutgoing() && cause == -2) {
        		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[NETWORK]");
        		textId = StringIds.networkErrorMessageId();
        	} else if (call.isOutgoing() && cause == -3) {
        		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[NOT_REG]");
        		textId = StringIds.notRegisteredMessageId();
        	} else if (call.isOutgoing() && (cause == 486 || cause == 600)) {
        		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[BUSY]");
        		textId = StringIds.busyMessageId();
        	} else if (call.isOutgoing() && cause == 603) {
        		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[REJECT]");
        		textId = StringIds.rejectMessageId();
        	} else if (call.isOutgoing() && (cause == 400 || cause == 500)) {
        		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[SIP_ERROR]");
        		textId = StringIds.sipErrorMessageId();
        	} else {
        		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=["+(call.isOutgoing()?"OUT":"")+"], cause=[" + CauseText.describeCause(cause) + "]");
        		textId = StringIds.sipErrorMessageId();
        	}
        } else if (resultCode == 5) {
       		Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[SIP_ERROR]");
    		textId = StringIds.sipErrorMessageId();
        } else {
            // Result codes other than 1 to 6 show no text.
            return "";
        }
        // The SIP error text takes the cause as its argument, as CallServiceResolver formats it.
        return textId == StringIds.sipErrorMessageId()
                ? MessageFormat.format(activity.getString(textId), cause) : activity.getString(textId);
	}

    /**
     * Hook for subclasses. Returning false reports that the key event was not consumed.
     */
    protected boolean onKeyEvent(CallContext c, KeyEvent event) {
        return false;
    }

    public void refreshOptionsMenu() {
        activity.invalidateOptionsMenu();
    }

    public boolean canDecline() {
        // Delegates to callManager.canCallOut for the current call record.
        return callManager.canCallOut(activity, host.getCurrentCall());
    }

    public boolean canAnswer() {
    	// Delegates to callManager.shouldShowCall for the current call record.
    	return callManager.shouldShowCall(activity, host.getCurrentCall());
    }

    /**
     * The cast and launch sit inside the try, so a ClassCastException from a non-BaseActivity host
     * is swallowed along with any other failure.
     */
    public void launchActivity(int callCode) {
        try {
            DialogHelper.launchDialog((BaseActivity) activity, callCode);
        } catch (Exception e) {
            // nop
        }
    }

	protected void addMenuItem(Menu menu, int id, int iconId) {
        if (id > 0) {
    	    // The same id serves as the menu item id and as the title string resource.
    	    // Non-positive ids add nothing.
    	    menu.add(Menu.NONE, id, Menu.NONE, id).setIcon(iconId);
        }
	}

	protected void setMenuItemVisible(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	public void setRingStream(){
        Logger.debug("", "setAudioStream: STREAM_RING");
        // Makes the hardware volume keys adjust the ring stream while the call is ringing.
        activity.setVolumeControlStream(AudioManager.STREAM_RING);
    }

    public void setVoiceCallStream(){
        Logger.debug("", "setAudioStream: STREAM_VOICE_CALL");
        // Makes the volume keys adjust the in-call voice stream.
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    public boolean isCallInProgress() {
        // Returns callManager.isRoaming for this Activity.
        return callManager.isRoaming(activity);
    }

	public void showDialog(int key) {
		// Requires the Activity to be a BaseActivity; otherwise the cast throws.
		DialogHelper.showDialog((BaseActivity)activity, key, null);
	}
	public void dismissDialog(int key) {
		DialogHelper.dismissDialog((BaseActivity)activity, key);
	}
	public void onDialogPrepared(int key, Dialog dialog, DialogHelper helper) {
	}

	/**
	 * Builds the dialog for a key: 1 SIP error, 2 info, 3 redial, 4 hang-up, 5 blank, 6 to 8 cause
	 * dialogs for -3, -2 and -1, and 9 the resolver's alert. Unknown keys return null. Keys 4 and
	 * 5 return directly, so they keep the screen-on flag.
	 */
	public Dialog createDialog(int key, Bundle bundle, DialogHelper helper) {
        Dialog dialog;
		switch (key) {
		case 1:
            dialog = createSipErrorDialog(helper);
			break;
        case 2:
            dialog = createInfoDialog(helper);
            break;
        case 3:
            dialog = createRedialDialog(helper);
            break;
        case 4:
            return createHangupDialog(helper);
        case 5:
            return new BlankDialog(activity);
        case 6:
            dialog = createCauseDialog(-3, helper);
            break;
        case 7:
            dialog = createCauseDialog(-2, helper);
            break;
        case 8:
            dialog = createCauseDialog(-1, helper);
            break;
        case 9:
            dialog = createAlertDialog(helper);
            break;
		default:
			return null;
		}

        // Applied when the dialog is shown, so the window can sleep while an ending dialog waits
        // for input.
        clearKeepScreenOn(dialog);

        return dialog;
	}

    protected void clearKeepScreenOn(Dialog dialog) {
        if (dialog != null) {
            // Clears FLAG_KEEP_SCREEN_ON on the dialog's own window once it appears. The activity
            // window's flags are left unchanged.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((Dialog) dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    protected Dialog createAlertDialog(DialogHelper helper) {
        return callManager.createDialog(activity, host.getCurrentCall(), helper);
    }
	/**
	 * Shows the current result's cause followed by its reason. Both the OK button and cancelling
	 * end the call activity.
	 */
	protected Dialog createSipErrorDialog(DialogHelper helper) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("SIP Error");
		CallResult result = host.getCallResult();
		builder.setMessage(result.getCause() + " " + result.getReason());
		builder.setPositiveButton(StringIds.okButtonId(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				host.finishActivity();
			}
		});
		// The cancel listener goes through the helper rather than the builder, so DialogHelper is
		// expected to attach it to the dialog it shows.
		helper.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				host.finishActivity();
			}
		});
		return builder.create();
	}
	/**
	 * Builds a fresh CallResult with cause equal to type and asks the resolver for a title. When
	 * the resolver returns null, it falls back to a message chosen by type: -3 gives not
	 * registered, -2 gives network error and anything else gives the SIP error text.
	 */
	protected Dialog createCauseDialog(int type, DialogHelper helper) {

		CallResult result = new CallResult();
        // The last cause comes from the audio controller's int config, read fresh each time the
        // dialog is built.
        result.setLastCause(config.getIntConfig(65554));
        result.setCause(type);
		
		int causeId;
		String causeText = callManager.buildCallTitle(activity, true, result.getCause(), result.getReason());
    	if (causeText == null) {
			switch(type){
			case -3:
	            causeId = StringIds.notRegisteredMessageId();
				break;
			case -2:
				causeId = StringIds.networkErrorMessageId();
				break;
			default:
				causeId = StringIds.sipErrorMessageId();
				break;
			}
			// The type is the format argument. For example, type -2 with no resolver title formats
			// the network error text with -2.
			causeText = MessageFormat.format(activity.getString(causeId), type);
    	}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(causeText);
		builder.setPositiveButton(StringIds.okButtonId(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				host.finishActivity();
			}
		});
		helper.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {			
				host.finishActivity();
			}
		});
		
		return builder.create();
	}
	/**
	 * A fixed information message. OK and cancel both end the call activity.
	 */
	protected Dialog createInfoDialog(DialogHelper helper) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(StringIds.infoMessageId()));
		builder.setPositiveButton(StringIds.okButtonId(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				host.finishActivity();
			}
		});
		helper.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				host.finishActivity();
			}
		});
		return builder.create();
	}
	protected Dialog createRedialDialog(DialogHelper helper) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// When the resolver is disabled, only the no-network message and the negative button
		// appear, so redial cannot be chosen.
		if (callManager.isEnabled()) {
			builder.setMessage(activity.getString(StringIds.redialMessageId()));
			builder.setPositiveButton(activity.getString(StringIds.redialYesId()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Drops every '+' and percent-encodes '#' before parsing. For example,
					// "+81#12" becomes "81%2312".
					String number = host.getCurrentCall().getNumber().replace("+", "").replace("#", "%23");
					dialNumber(activity, ""+number);
					host.finishActivity();
				}
			});
		} else {
			builder.setMessage(activity.getString(StringIds.noNetworkMessageId()));
		}
		builder.setNegativeButton(activity.getString(StringIds.redialNoId()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				host.finishActivity();
			}
		});
		helper.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				host.finishActivity();
			}
		});
		return builder.create();
	}
    protected void dialNumber(Activity activity, String number) {
        // Sends ACTION_CALL with the number string parsed as a Uri, as the redial dialog prepares
        // it.
        AppUtils.startActivitySafely(activity, new Intent(Intent.ACTION_CALL, Uri.parse(number)));
    }
	protected Dialog createHangupDialog(DialogHelper helper) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(StringIds.hangupMessageId()));
		builder.setPositiveButton(activity.getString(StringIds.hangupYesId()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes calls callManager.onStart before closing. No and cancel only close the call
				// activity.
				callManager.onStart(activity);
                host.finishActivity();
			}
		});
		builder.setNegativeButton(activity.getString(StringIds.hangupNoId()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				host.finishActivity();
			}
		});
		helper.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				host.finishActivity();
			}
		});
		return builder.create();
	}

	protected void closeKeypadIfOpen(){
        // Closes the drawer only when it is open.
        if (keypad.isOpen()) {
            keypad.closeDrawer();
        }
	}

	protected View findView(int id)
    {
        return activity.findViewById(id);
    }

    /**
     * Fills the number, name and photo views for the current call. The intent extras phone.name
     * and phone.id, when present, override the contact's display name and select the photo.
     */
    public void updateCallInfo(int screen){
        CallLogRecord call = host.getCurrentCall();
        String cachedName = host.getIntent().getStringExtra("phone.name");
        long phoneId = host.getIntent().getLongExtra("phone.id", -1L);
        
        TextView numberText = (TextView)findView(ViewIds.numberTextId());
        String rawNumber = call.getNumber();

        // The placeholder numbers "-1", "-2" and "-3" are never formatted. The call's cached name
        // is shown in their place.
        String number = isErrorNumber(rawNumber)
                ? call.getCachedName()
                : PhoneNumberFormat.formatPhoneNumber(rawNumber, null); 
        if (callManager.isVideoCall()) {
        	// For video calls, the resolver's caller name is prepended to the shown number.
        	number = callManager.getCallerName(host.getParent(), call.getIncomingCallType())+number;
        	numberText.setText(number);
        }else{
        	numberText.setText(number);
            if (rawNumber.equals("-1")) {
                // The "-1" placeholder gets a fixed 25dip text size. Real numbers are passed to
                // the resolver's setStatusText instead.
                numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
            }
            else {
            	callManager.setStatusText(numberText, rawNumber);
			}
        }

        TextView nameText = (TextView)findView(ViewIds.nameTextId());
        
        Cursor contact = queryContactByNumber(rawNumber);                    
        long contactId = -1;
        long matchedPhoneId = -1;
        if (contact != null && contact.moveToFirst()) {
        	// The name passed in the intent wins over the contact's display name. Whichever is
        	// used is cached on the call record.
        	String name = cachedName !=null? cachedName : contact.getString(contact.getColumnIndex(ContactHelper.displayNameColumn));
        	nameText.setText(name);
        	call.setCachedName(name);
	        contactId = contact.getLong(contact.getColumnIndex(ContactHelper.contactIdColumn));
	        // The phone id is reported only when a contact matched. Otherwise both ids sent to
	        // onCallRecordUpdated stay -1.
	        matchedPhoneId = phoneId;
        } else {
            nameText.setText(null);
        }                    
        callManager.onCallRecordUpdated(call, matchedPhoneId, contactId);
        
        // loadPhoto reads the same cursor, so it is closed only afterwards.
        loadPhoto(screen, contact, phoneId);
        if (contact != null) {
            contact.close();
        }
    }

    protected void releaseCallResources() {
        callManager.onActivityResumed(activity);
    }

    protected void stopCountUp(){
        Logger.info("", "stopCountUp");
        // Removes every pending copy of the ticker, so the duration stops updating.
        handler.removeCallbacks(countUpTicker);
    }

    /**
     * Reschedules itself before updating, giving one tick per second until stopCountUp. Each post
     * starts its own chain, so posting again without stopCountUp doubles the tick rate.
     */
    private final Runnable countUpTicker = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            host.getCurrentCall().updateDuration();
            updateElapsedTime();
        }
    };
    /**
     * Formats the current call record's duration through CallLabelLookup and shows it in the
     * duration view.
     */
    protected void updateElapsedTime() {
    	TextView duration = (TextView)findView(ViewIds.durationTextId());
        duration.setText(CallLabelLookup.getLocalizedCallLabel(activity, host.getCurrentCall().getDuration()));
    }

    /**
     * Returns the photo blob for a photo row id, or null when the query throws or the blob cannot
     * be read. The cursor is always closed once it has been obtained.
     */
    private byte[] loadPhotoData(long id) {
        Uri uri = ContentUris.withAppendedId(ContactHelper.photoUri, id);
        byte[] photoData = null;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[]{ContactHelper.photoDataColumn}, null, null, null);
        } catch (Exception e) {
        	Logger.error("", "getPhotoDataQuery:Exception = "+e);
            return null;
        }                        
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                photoData = cursor.getBlob(0);
            } catch (Exception e) {
            } finally {
                cursor.close();                        
            }
        }
        return photoData;
    }

    /**
     * Returns the photo id of the row whose contact id equals the given id, or 0 when no row
     * matches. loadPhoto treats 0 as no photo.
     */
    private long lookupPhotoId(long phoneId) {
        Cursor cursor = activity.getContentResolver().query(
                ContactHelper.contactsUri,
                new String[]{ContactHelper.photoIdColumn},
                ContactHelper.contactIdColumn + "=" + phoneId,
                null,
                null);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(cursor.getColumnIndex(ContactHelper.photoIdColumn));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null without the READ_CONTACTS permission. Otherwise it matches rows whose lookup
     * column equals the formatted number, or whose value with '-', ' ', '(' and ')' removed equals
     * the raw number. For example, a stored "(03) 1234-5678" becomes "0312345678", which matches
     * that raw number. Results are sorted by display name, callers use the first row, and the
     * caller must close the cursor.
     */
    protected Cursor queryContactByNumber(String number) {
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor contact = null;

        if (hasContactPermission(activity)) {
            String formattedNumber = PhoneNumberFormat.formatNumber(activity, number);
            contact =   contentResolver.query(
                    ContactHelper.contactsUri,
                    new String[]{
                            ContactHelper.contactIdColumn,
                            ContactHelper.photoIdColumn,
                            ContactHelper.displayNameColumn,
                            ContactHelper.ringtoneColumn
                    },
                    ContactHelper.lookupKeyColumn + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + ContactHelper.lookupKeyColumn + ",'-',''),' ',''),'(',''),')','')=?",
                    new String[] {formattedNumber, number},
                    "display_name COLLATE LOCALIZED ASC");
        }
        return contact;
    }
	private boolean hasContactPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * An intent phone id other than -1 takes precedence over the contact row's photo id. A photo
	 * id of 0, an unreadable blob or no contact gives the default photo resource.
	 */
	protected void loadPhoto(int screen, Cursor contact, long phoneId) {
		Bitmap bitmap;
		// moveToFirst rewinds the cursor that updateCallInfo already read, so it works regardless
		// of where the cursor was left.
		if (contact != null && contact.moveToFirst()) {
            long photoId = phoneId != -1
                    ? lookupPhotoId(phoneId)
                    : contact.getLong(contact.getColumnIndex(ContactHelper.photoIdColumn));
            Logger.info("", "photoid:"+photoId);                       
            if (photoId != 0) {
                byte[] photoData = loadPhotoData(photoId);
                bitmap = photoData != null
                        ? decodeBitmap(photoData)
                        : decodeBitmapResource(activity.getResources(), DrawableIds.defaultPhotoResource());
            }
            else {
                bitmap = decodeBitmapResource(activity.getResources(), DrawableIds.defaultPhotoResource());
            }
        }
        else {
            bitmap = decodeBitmapResource(activity.getResources(), DrawableIds.defaultPhotoResource()); 
        }
		
		setPhoto(bitmap);
	}

    protected Bitmap decodeBitmapResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    protected Bitmap decodeBitmap(byte[] data) {
        // BitmapFactory returns null for data it cannot decode, and setPhoto then clears the
        // image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    protected void setPhoto(Bitmap bitmap) {
    	((ImageView)activity.findViewById(ViewIds.photoViewId())).setImageBitmap(bitmap);
	}

	private boolean isErrorNumber(String number) {
		// Placeholder values that updateCallInfo shows as a name instead of formatting as a
		// number.
		return "-2".equals(number) || "-3".equals(number) || "-1".equals(number);
	}

    /**
     * Shows the counter views, resets the call's duration to zero, draws it once and starts the
     * ticker. restartCountUp does the same without the reset.
     */
    public void startCountUp() {
    	Logger.info("", "startCountUp");
        int viewId = ViewIds.countUpLabelId();
        if (viewId > 0) {
        	View countUpLabel = activity.findViewById(viewId);
        	countUpLabel.setVisibility(View.VISIBLE);
        }
    	viewId = ViewIds.durationTextId();
        if (viewId > 0) {
        	View duration = activity.findViewById(viewId);
        	duration.setVisibility(View.VISIBLE);
        }
        host.getCurrentCall().setDuration(0L);
        updateElapsedTime();
        handler.post(countUpTicker);
    }

    protected void restoreCountUpIfAnswered() {
        // Resumes the ticker, keeping the elapsed duration, only when getCallCount returns 2, the
        // same value updateScreen's case 2 checks for.
        if (host.getCallCount() == 2) {
    		restartCountUp();
    	}
    }
	protected void restartCountUp() {
    	Logger.info("", "restartCountUp");
        int viewId = ViewIds.countUpLabelId();
        if (viewId > 0) {
        	View countUpLabel = activity.findViewById(viewId);
        	countUpLabel.setVisibility(View.VISIBLE);
        }
    	viewId = ViewIds.durationTextId();
        if (viewId > 0) {
        	View duration = activity.findViewById(viewId);
        	duration.setVisibility(View.VISIBLE);
        }
        handler.post(countUpTicker);
    }

    /**
     * When state is true, posts the notification for id 4099 (hold icon and text), 4100 (mute) or
     * 4101 (speaker), and ignores other ids. When state is false, cancels it and, for 4099 outside
     * isNcomFmc profiles, re-enables the hold button and shows the hold-off icon.
     */
    public void updateNotification(int id, boolean state) {
		if (state) {

			int iconId = -1;
			int textId = -1;
			switch (id) {
			case 4099:
				iconId = DrawableIds.holdNotifyIcon();
				textId = StringIds.holdNotifyTextId();
				if (!ProfileRegistry.isNcomFmc(ResolverHelper.getLabel(activity)) && ViewIds.holdButtonId() > 0) {
					LinearLayout rowLayout = (LinearLayout) activity.findViewById(ViewIds.rowCId());
					ToggleButton holdBtn = (ToggleButton) rowLayout.findViewById(ViewIds.holdButtonId());
					// A hold notification while the toggle is unchecked and bluetooth is not
					// active disables the button and drops its reference. Later setHold* calls
					// then do nothing until initHoldButton restores it.
					if (holdBtn.isChecked() || bluetoothActive) {
						if (bluetoothActive && ViewIds.holdIconId() > 0) {
							// Posted to the handler, so the icon change happens after the current
							// event finishes.
							handler.post(new Runnable() {
								@Override
								public void run() {
									LinearLayout rowLayout = (LinearLayout) activity.findViewById(ViewIds.rowCId());
									ImageView icon = (ImageView) rowLayout.findViewById(ViewIds.holdIconId());
									icon.setImageResource(DrawableIds.holdOnImage());
								}
							});
						}
					}else{
						controls.holdButton = null;
						holdBtn.setEnabled(false);
					}
				}
				break;
			case 4100:
				iconId = DrawableIds.muteNotifyIcon();
				textId = StringIds.muteNotifyTextId();
				break;
			case 4101:
				iconId = DrawableIds.speakerNotifyIcon();
				textId = StringIds.speakerNotifyTextId();
				break;
			default:
				return;
			}
			// Guards against resource ids that are not configured, which these lookups report as
			// negative.
			if (iconId < 0 || textId < 0) {
				return;
			}
			String appName = activity.getString(StringIds.notifyTitleId());
			String text = activity.getString(textId);
			Intent intent = new Intent(activity, CallActivity.class);

			// Request code 0 with the same intent makes all three notification ids share one
			// PendingIntent, which opens CallActivity. Its mutability is given explicitly, as
			// newer Android versions require.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = NotificationHelper.createForegroundNotification(activity, iconId, text, appName, text, pendingIntent);
			// Cancelled before showing, so each call reposts the notification instead of updating
			// it in place.
			host.cancelNotification(id);
			host.showNotification(id, notification);
		} else {
			host.cancelNotification(id);
			if (!ProfileRegistry.isNcomFmc(ResolverHelper.getLabel(activity))) {
				switch (id) {
				case 4099:
					if (ViewIds.holdButtonId() > 0) {
						LinearLayout rowLayout = (LinearLayout) activity.findViewById(ViewIds.rowCId());
						ToggleButton holdBtn = (ToggleButton) rowLayout.findViewById(ViewIds.holdButtonId());
						// The reference in controls is not restored here. initHoldButton does that
						// when needed.
						if (!holdBtn.isEnabled()) {
							holdBtn.setEnabled(true);
						}
						if (ViewIds.holdIconId() > 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									LinearLayout rowLayout = (LinearLayout) activity.findViewById(ViewIds.rowCId());
									ImageView icon = (ImageView) rowLayout.findViewById(ViewIds.holdIconId());
									icon.setImageResource(DrawableIds.holdOffImage());
								}
							});
						}
					}
					break;
				}
			}
		}
	}

    protected void allowTurnOffScreen() {
        Logger.debug("", "allowTurnOffScreen: "+activity.getWindow().getAttributes().flags);
        // Delegates to the resolver, which clears flags on the activity window so the screen may
        // turn off.
        getCallManager().clearWindowFlags("", activity.getWindow(), activity);
    }

    protected void setTouchEnabled(boolean enabled) {
        Logger.info("", "enableTouch: enabled=["+enabled+"]");
    }

    public boolean isScreenOff() {
    	return screenOff;
    }
    private boolean screenOff = false;
    protected void onScreenOn() {
        screenOff = false;

        // On devices where isProximityMethodCall is false, turning the screen on releases the
        // keyguard lock.
        if (!DeviceProfile.isProximityMethodCall(activity)) {
            stopKeyGuard();
        }
    }

    protected void onScreenOff() {
        screenOff = true;

        // Re-acquires the lock only when startKeyGuard has run at least once before, because that
        // first call creates the WakeLockManager.
        if (isKeyGuardActive()) {
            startKeyGuard();
        }
    }
    
    protected void onIntent(Intent i) {
    }
    private WakeLockManager keyGuard = null;

    public void setScreenAwake(boolean enabled) {
    	Logger.debug("", "wakeupScreen: "+enabled);
    }

    /**
     * true starts the host's wake control, and false only stops its refresh.
     */
    public void setCpuAwake(boolean enabled){
        Logger.debug("", "wakeupCpu: "+enabled);

        if (enabled) {
            host.getWakeControl().start();
        } else {
            host.getWakeControl().stopRefresh();
        }
    }

    protected void bringToFront() {
        Logger.debug("", "toFront");
        // Window flags are applied on every call. TurnScreenOnActivity is started only when
        // isAndroid10OrLater is false, and FLAG_ACTIVITY_NEW_TASK lets it start from the parent
        // context even if that context is not an Activity.
        getCallManager().applyWindowFlags("", this.activity.getWindow(), this.activity, false);
        Intent i = new Intent(host.getParent(), TurnScreenOnActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!DeviceProfile.isAndroid10OrLater(host.getParent())) {
            host.getParent().startActivity(i);
        }
    }

    public void onConfigurationChanged(boolean landscape, @NonNull Configuration config){}

    protected void onKeyguardChanged(boolean unlocked) {
        // On proximity-method devices, a keyguard that is not unlocked releases the lock this
        // screen holds.
        if (DeviceProfile.isProximityMethodCall(activity) && !unlocked) {
            stopKeyGuard();
        }
    }
    
    /**
     * Restores the hold reference from row C when updateNotification has cleared it. An existing
     * reference is kept.
     */
    public void initHoldButton() {
        int viewId = ViewIds.holdButtonId();
        if (controls.holdButton == null && viewId > 0) {
            LinearLayout rowLayout = (LinearLayout) activity.findViewById(ViewIds.rowCId());
            ToggleButton holdBtn = (ToggleButton) rowLayout.findViewById(viewId);
            controls.holdButton = holdBtn;
        }
    }

    protected void onSuspend(){}

    public void clickCancelButton() {
        if (controls.cancelButton != null) {
            // performClick runs the same listener as a tap, so the button is disabled and action 1
            // is dispatched.
            controls.cancelButton.performClick();
        }
	}
    
    public void clickTerminateButton() {
        if (controls.terminateButton != null) {
            controls.terminateButton.performClick();
        }
	}

    /**
     * Cleared when screen 2 is entered and set by the delayed runnable from enableButtonDelayed.
     */
    private boolean terminateEnabled = false;
    /**
     * After the configured delay, marks the terminate button as enabled, but only if getCallCount
     * still equals the value captured when the runnable was posted. If the state has moved on, the
     * runnable does nothing.
     */
    private void enableButtonDelayed(
            final int currentCallId,
            final View button)
    {
        long delay = getTerminateDelay();
        Logger.debug("", "setDelayedButtonEnabler, delay=["+delay+"]");

        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                if ((currentCallId == host.getCallCount())) {
                    if (button == controls.terminateButton) {
                        Logger.info("", "enables terminate button.");
                        terminateEnabled = true;
                    }
                }
            }
        }, delay);
    }

    // Delay in milliseconds read from a string resource; falls back to 1000.
    private long getTerminateDelay() {
        int resId = StringIds.delayTerminateKeyId();
        if (resId > 0) {
            // The resource value is decrypted before parsing. Example: "2500" gives 2500, while
            // "0" or a negative number gives 1000. Text that is not a number, including a null
            // result, throws NumberFormatException, which is logged, and 1000 is used.
            String delayTime = SecureSettingsUtils.decrypt(activity.getString(resId));
            long delay = 1000;
        	try{
                long buffer = Long.valueOf(delayTime);
                return (buffer <= 0
                            ? delay
                            : buffer);
        	}catch(NumberFormatException e){
        		Logger.error("", "failed to get defval_delay_to_enable_terminate_button", e);
        	}
        }
        return 1000;
    }

    /**
     * Runs only for profiles where isNcomFmc is true. Any earlier timer is stopped first, so at
     * most one SDT is pending. The delay in milliseconds comes from the audio controller's int
     * config.
     */
    public void startDelayedSdt(int currentCallId) {
        if (!ProfileRegistry.isNcomFmc(ResolverHelper.getLabel(activity))) {
            return;
        }
        
    	stopSdt(currentCallId);
    	Logger.info("", "Start SDT");
    	this.sdtTimer = new Timer();
    	// The task runs on the Timer's own thread and only posts PlayRunnable to the handler, so
    	// the session is used on the handler thread.
    	this.sdtTimer.schedule(new DelayedPlayTask(this, currentCallId), config.getIntConfig(65585));
    }

    public void stopSdt(int currentCallId) {
    	// Does nothing when no timer is pending.
    	if (this.sdtTimer != null) {
        	Logger.info("", "");
        	Call session = host.getCallSession(currentCallId);
        	
        	this.sdtTimer.cancel();
        	// Clearing the field also makes an already posted PlayRunnable skip playback, since
        	// cancelling the Timer cannot withdraw work handed to the handler.
        	this.sdtTimer = null;
        	session.stopSdt();
    	}
    }

    /**
     * Re-applies the flow controller's screen state for the current getCallCount value, then
     * resumes the duration ticker if that value is 2.
     */
    public void syncScreen() {
        Logger.verbose("", "syncCurrentScreen");
        int currentCallId = host.getCallCount();
        host.getFlowController().setScreenState(host, currentCallId);

        restoreCountUpIfAnswered();
    }

	/**
	 * The screen must be 0 to 3, since it indexes the four-entry panel array before the switch.
	 * Other values throw ArrayIndexOutOfBoundsException. Each case updates the status text and
	 * calls the resolver hooks for that phase. The chosen panel is then shown on top, and the
	 * screen is recorded with setCallFlag.
	 */
	public void updateScreen(int screen) {
        CallLogRecord call = host.getCurrentCall();
		CallResult result = host.getCallResult();
    	int[] viewIds = new int[] {
        		ViewIds.screenSp51Id(),
        		ViewIds.screenSp52Id(),
        		ViewIds.screenSp53Id(),
        		ViewIds.screenSp54Id()
        	};
    	// Screen 2 keeps the caller info already shown instead of querying contacts again.
    	if (screen != 2) {
    		updateCallInfo(screen);
		}
    	
    	FrameLayout statusLayout = (FrameLayout)activity.findViewById(ViewIds.screenContainerId());
    	
    	TextView statusText = (TextView)activity.findViewById(ViewIds.statusTextId());

    	// Hides all four panels only when the target panel exists. Otherwise the current panels
    	// stay as they are.
    	if (viewIds[screen] > 0) {
    		for(int i = 0; i < 4; i++){
            	View v = activity.findViewById(viewIds[i]);
            	if (v != null) {
               		v.setVisibility(View.GONE);
            	}
        	}
    	}
    	
    	View view;
    	switch (screen) {
        case 0:
        	Logger.info("", "update SCREEN_SP51 ("+screen+")");
            statusText.setText(StringIds.sp51MessageId());
            callManager.onServiceBound(host);
            releaseCallResources();
            // Screen 0 re-enables cancel, which a previous tap may have disabled.
            controls.cancelButton.setEnabled(true);
            break;
        case 1:
        	Logger.info("", "update SCREEN_SP52 ("+screen+")");
            statusText.setText(StringIds.sp52MessageId());
			callManager.onServiceUnbound(host);
        	releaseCallResources();
        	// Screen 1 re-enables both answer buttons that a previous tap disabled.
        	controls.acceptButton.setEnabled(true);
        	controls.rejectButton.setEnabled(true);
            break;
        case 2:
        	Logger.info("", "update SCREEN_SP53 ("+screen+")");
        	statusText.setText("");
            callManager.onServiceStarted(host);

			if (ProfileRegistry.isNcomFmc(ResolverHelper.getLabel(activity))) {
				int intervalInt = config.getIntConfig(65597);
        		Logger.info("", "R-factor calc interval=["+intervalInt+"]");
        		// For isNcomFmc profiles, the configured interval is in seconds and is converted
        		// to milliseconds. For example, 5 becomes 5000.
        		callManager.onCallAnswered(activity, config.getAudio(), handler, intervalInt * 1000);
        	}
            if(!isProximityRegistered()){
            	logScreenOff(true);
            }
            
            // Cleared before scheduling, so the flag turns true again only after the delay and
            // only while getCallCount still returns 2.
            terminateEnabled = false;
        	enableButtonDelayed(2, controls.terminateButton);
            break;
        case 3:
        	Logger.info("", "update SCREEN_SP54 ("+screen+")");
            // Uses the resolver's title when it supplies one, and the default screen 3 message
            // when it returns null.
            String title = callManager.buildCallTitle(activity, call.isOutgoing(), result.getCause(), result.getReason());
            if (title == null) {
                statusText.setText(StringIds.sp54MessageId());
            } else {
                statusText.setText(title);
            }
            callManager.onServiceState(host, host.getCallCount());
        	callManager.onServiceStopped(host);
            logScreenOff(false);
            setTouchEnabled(true);
            break;
        default:
            Logger.info("", "update SCREEN_??? ("+screen+")");
            break;
        }

    	// Shows the chosen panel and brings it to the front of the status container so it covers
    	// the others.
    	if (viewIds[screen] > 0) {
    		view = activity.findViewById(viewIds[screen]);
            view.setVisibility(View.VISIBLE);
        	statusLayout.bringChildToFront(view);
    	}
        
        this.host.setCallFlag(screen);
	}

    public void logScreenOff(boolean enabled) {
    	Logger.info("", "screenTurnsOff: turnoff=["+enabled+"]");
    }

    /**
     * Plays the first matching contact's custom ringtone, or the default ringtone URI when there
     * is no match or the ringtone column is empty. Returns the session's playRingtone result, and
     * the contact cursor is closed in every case.
     */
    public boolean checkRingtone(int currentCallId) {
        final Call session = host.getCallSession(currentCallId);
        
        CallLogRecord call = host.getCurrentCall();
        boolean result;
        Cursor localCursor = queryContactByNumber(call.getNumber());

       	try {
        	if ((localCursor != null) && (localCursor.moveToFirst())) {
	            String contactRingtone = localCursor.getString(localCursor.getColumnIndex(ContactHelper.ringtoneColumn));
	
                if ((contactRingtone == null) || (contactRingtone.length() == 0)) {
                    Uri result2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    result = session.playRingtone(result2.toString());
                }
                else {
                    result = session.playRingtone(contactRingtone);
                }
            }
            else {
                Uri result2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                result = session.playRingtone(result2.toString());
            }
        }
		finally {
	        if (localCursor != null) {
		        localCursor.close();
			}
		}
       	
       	return result;
	}
	protected boolean isProximityRegistered(){
		// True only when proximitySensor has been assigned.
		return (proximitySensor != null);
	}
	public void stopKeyGuard() {
		Logger.debug("", "stopKeyGuard");
		// Releases only a lock that is actually held, so repeated calls do not over-release.
		if (isKeyGuardActive() && keyGuard.isHeld("", 1)) {
            keyGuard.release("", 1);
        }
	}
	public void startKeyGuard() {
        Logger.debug("", "startKeyGuard");
        // Obtains the WakeLockManager on first use. Acquiring only when not held keeps repeated
        // calls from stacking acquisitions.
        if (!isKeyGuardActive()) {
        	keyGuard = WakeLockManager.getInstance(getActivity());
        }
        if (!keyGuard.isHeld("", 1)) {
            keyGuard.acquire("", 1);
        }
	}
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Switches the volume keys to the voice stream and takes the keyguard lock. This is also the
	 * first call that makes onScreenOff able to re-acquire it.
	 */
	public void enableAudioAndKeyGuard() {
		setVoiceCallStream();
		startKeyGuard();
	}

	public boolean isKeypadOpen(){
		return keypad.isOpen();
	}

	protected CallContext getHost() {
		return host;
	}
}
