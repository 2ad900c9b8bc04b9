package app.dialpad.skin;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialer.BaseDialerFragment;

/**
 * A dial pad that tells its host about the number typed on it.
 */
public abstract class DialPadFragment extends BaseDialerFragment {

    public interface DialListener {
        /** The raw number after each edit. */
        void onNumberChanged(String numbers);

        void onNumberSelected(String number, String name, long id);
    }

    private DialListener dialListener;

    public void setDialListener(DialListener listener) {
        this.dialListener = listener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every edit sets the raw number as the field's tag before its text, so the tag is
        // current when the text changes.
        getNumberField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dialListener != null) {
                    dialListener.onNumberChanged(getNumber());
                }
            }
        });
    }
}
