package app.dialpad.skin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;

import app.call.SipUriParser;

/**
 * The plain dial pad, shown when the skin dial is off: the dial pad views without the skin's
 * background image and colours.
 */
public class FakeDialFragment extends DialPadFragment {
    /** In DIAL_KEYS order. */
    private static final int[] KEY_IDS = {
            R.id.sp21_btn_num_1, R.id.sp21_btn_num_2, R.id.sp21_btn_num_3,
            R.id.sp21_btn_num_4, R.id.sp21_btn_num_5, R.id.sp21_btn_num_6,
            R.id.sp21_btn_num_7, R.id.sp21_btn_num_8, R.id.sp21_btn_num_9,
            R.id.sp21_btn_num_star, R.id.sp21_btn_num_0, R.id.sp21_btn_num_pound,
    };
    private static final String[] KEY_LETTERS = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""};

    private View root;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.act_sp21_skin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        root = view;
        for (int i = 0; i < KEY_IDS.length; i++) {
            SkinButton key = view.findViewById(KEY_IDS[i]);
            key.setMainText(String.valueOf(DIAL_KEYS[i][0]));
            key.setSubText(KEY_LETTERS[i]);
        }
        ((TextView) view.findViewById(R.id.sp21_btn_tel)).setText(R.string.sp21_tel);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String extractNumber(String raw) {
        return SipUriParser.extractNumber(raw);
    }

    @Override
    protected View getDialKeyView(char digit) {
        for (int i = 0; i < DIAL_KEYS.length; i++) {
            if (DIAL_KEYS[i][0] == digit) {
                return root.findViewById(KEY_IDS[i]);
            }
        }
        return null;
    }

    @Override
    protected TextView getNumberField() {
        return root.findViewById(R.id.sp21_dial_field);
    }

    @Override
    protected TextView getNameField() {
        return root.findViewById(R.id.sp21_contactname);
    }

    @Override
    protected View getBackgroundView() {
        return root.findViewById(R.id.sp21_linear_number);
    }

    @Override
    protected TextView getToggleButton() {
        return root.findViewById(R.id.sp21_text_call);
    }

    @Override
    protected View getCallButton() {
        return root.findViewById(R.id.sp21_btn_tel);
    }

    @Override
    protected View getVoipView() {
        return root.findViewById(R.id.sp21_btn_call);
    }

    @Override
    protected View getDeleteButton() {
        return root.findViewById(R.id.sp21_btn_delete);
    }

    @Override
    protected View getAddContactView() {
        return root.findViewById(R.id.sp21_btn_plus);
    }

    /** The same rules as the skin dial pad's buttons. */
    @Override
    public void updateButtons() {
        String number = getNumber();
        boolean empty = TextUtils.isEmpty(number);
        getAddContactView().setEnabled(!empty);
        getCallButton().setEnabled(getCallHelper().canStartCall(getActivity()) && !empty && !isMicAllowed());
        getVoipView().setEnabled(!(empty || getCallHelper().isLocked(getActivity()) && !isDialAllowed()
                && !getCallHelper().isEmergencyNumber(number)));
    }
}
