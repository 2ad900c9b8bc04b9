package oss;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.setting.OssEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 入力欄の検査とエラー表示。
 * <pre>
 * Each table row is {input view id, description view id, required message id, type message id,
 * size message id}. The rules come from the input view (OssEditText: required, minimum length,
 * character type; the maximum is the view's length filter). A message id of 0 means that check
 * is not made for the field. A description view id of 0 shows the field's errors in the screen
 * message instead.
 * </pre>
 */
public class FieldErrorDisplay {
    private int[][] table;
    private Activity activity;

    /** One error: the description view that shows it (0 for the screen message) and its text. */
    public class ValidationError {
        private int viewId;
        private String message;

        public ValidationError(int viewId, String message) {
            this.viewId = viewId;
            this.message = message;
        }

        public int getViewId() {
            return viewId;
        }

        public String getMessage() {
            return message;
        }
    }

    public FieldErrorDisplay(int[][] table, Activity activity) {
        this.table = table;
        this.activity = activity;
    }

    public FieldErrorDisplay(Activity activity) {
        this(new int[0][], activity);
    }

    /**
     * Checks every field of the table; at most one error per field, in table order.
     */
    public List<ValidationError> validate() {
        List<ValidationError> errors = new ArrayList<ValidationError>();
        for (int[] row : table) {
            EditText edit = (EditText) activity.findViewById(row[0]);
            String text = edit.getText().toString();
            boolean required = false;
            int minLength = 0;
            FieldKinds.FieldKind kind = FieldKinds.FieldKind.ANY;
            if (edit instanceof OssEditText) {
                OssEditText ossEdit = (OssEditText) edit;
                required = ossEdit.isRequired();
                minLength = ossEdit.getMinLength();
                kind = ossEdit.getCharType();
                if (ossEdit.isIgnoreLineSeparator()) {
                    text = text.replace("\r", "").replace("\n", "");
                }
            }
            int messageId = 0;
            if (text.length() == 0) {
                if (required) {
                    messageId = row[2];
                }
            } else if (!kind.matches(text)) {
                messageId = row[3];
            } else if (text.length() < minLength || getMaxLength(edit) < text.length()) {
                messageId = row[4];
            }
            if (messageId != 0) {
                errors.add(new ValidationError(row[1], activity.getString(messageId)));
            }
        }
        return errors;
    }

    private int getMaxLength(EditText edit) {
        for (InputFilter filter : edit.getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Hides the description views of the table and the screen message.
     */
    public void clearErrors(int messageViewId) {
        for (int[] row : table) {
            if (row[1] != 0) {
                activity.findViewById(row[1]).setVisibility(View.GONE);
            }
        }
        TextView messageView = (TextView) activity.findViewById(messageViewId);
        messageView.setText("");
        messageView.setVisibility(View.GONE);
    }

    public void showError(ValidationError error, int rootViewId, int messageViewId) {
        List<ValidationError> errors = new ArrayList<ValidationError>(1);
        errors.add(error);
        showErrors(errors, rootViewId, messageViewId);
    }

    /**
     * Clears the description views of the table, shows each error under its field (or in the
     * screen message) and scrolls the screen to the top.
     */
    public void showErrors(List<ValidationError> errors, int rootViewId, int messageViewId) {
        for (int[] row : table) {
            if (row[1] != 0) {
                activity.findViewById(row[1]).setVisibility(View.GONE);
            }
        }
        TextView messageView = (TextView) activity.findViewById(messageViewId);
        StringBuilder screenMessage = new StringBuilder();
        for (ValidationError error : errors) {
            if (error.getViewId() == 0) {
                if (screenMessage.length() != 0) {
                    screenMessage.append('\n');
                }
                screenMessage.append(error.getMessage());
            } else {
                TextView view = (TextView) activity.findViewById(error.getViewId());
                view.setText(error.getMessage());
                view.setVisibility(View.VISIBLE);
            }
        }
        messageView.setText(screenMessage);
        messageView.setVisibility(screenMessage.length() != 0 ? View.VISIBLE : View.GONE);
        View root = activity.findViewById(rootViewId);
        if (root != null) {
            root.scrollTo(0, 0);
        }
    }
}
