/*
 * Wraps a ShapeModelDrawable and forwards bounds, view state, alpha, color filter, tint and shape
 * appearance to it. It draws the wrapped drawable only while the current view state passes
 * ShapeStateUtils.shouldDraw. The wrapped drawable and that matched flag live in a ShapeState,
 * which also serves as the ConstantState. Copies made through newDrawable or mutate therefore get
 * their own clone of the inner drawable and keep the matched flag. Because isStateful returns
 * true, state changes reach onStateChange, which is what switches drawing on.
 */
package app.shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.graphics.drawable.TintAwareDrawable;

import shapes.ShapeAppearanceModel;
import shapes.ShapeModelDrawable;
import shapes.Shapeable;

/**
 * 外形外観を利用するためのDrawable
 * 
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ShapeAppearanceDrawable extends Drawable implements Shapeable, TintAwareDrawable {
    /**
     * シェイプ状態
     */
    private ShapeState state;

    /**
     * コンストラクタ
     *
     * @param state 元となるシェイプ状態
     */
    private ShapeAppearanceDrawable(ShapeState state) {
        this.state = state;
    }

    /**
     * コンストラクタ
     *
     * @param shapeAppearanceModel シェイプ外観
     */
    public ShapeAppearanceDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        // Starts from a fresh state whose matched flag is false, so nothing is drawn until a
        // matching view state arrives.
        this(new ShapeState(new ShapeModelDrawable(shapeAppearanceModel)));
    }

    /**
     * 状態を複製して、このDrawableを変更可能にする
     */
    @NonNull
    @Override
    public ShapeAppearanceDrawable mutate() {
        // Replacing the state with a copy detaches this drawable from others built from the same
        // ConstantState; the current bounds are then set on the copy's new inner drawable so it
        // keeps drawing in the same rectangle.
        state = new ShapeState(this.state);
        state.shapeDrawable.setBounds(getBounds());
        return this;
    }

    /**
     * 描画する。
     *
     * @param canvas The canvas to draw into
     */
    @Override
    public void draw(Canvas canvas) {
        // Skips drawing entirely until onStateChange has seen a state for which shouldDraw
        // returned true.
        if (this.state.stateMatched) {
            this.state.shapeDrawable.draw(canvas);
        }
    }

    /**
     * Drawableの状態を取得する
     * 
     * @return Drawableの状態
     */
    @Nullable
    @Override
    public ConstantState getConstantState() {
        return state;
    }

    /**
     * 透過・不透過のオプアシティステータスを返す。
     */
    @Override
    public int getOpacity() {
        // Opacity is whatever the inner drawable reports, even while drawing is suppressed.
        return this.state.shapeDrawable.getOpacity();
    }

    /**
     * Stateを利用可能かどうか判定する
     * 
     * @return true:利用可能 false:利用不能
     */
    @Override
    public boolean isStateful() {
        // Reporting stateful makes setState reach onStateChange, so the draw gate can follow the
        // view state.
        return true;
    }

    /**
     * 境界の変更を内部のシェイプDrawableに反映する
     *
     * @param bounds 新しい境界
     */
    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Keeps the inner drawable's bounds equal to this drawable's, so the shape is drawn in the
        // same rectangle.
        this.state.shapeDrawable.setBounds(bounds);
    }

    /**
     * Stateの状態を反映する
     *
     * @param state View状態
     * @return true:変更あり false:変更なし
     */
    @Override
    protected boolean onStateChange(@NonNull int[] state) {
        // A change is reported if the base class, the inner drawable or the draw gate changed; the
        // inner drawable's setState always runs, so it always sees the latest state.
        boolean changed = super.onStateChange(state);
        if (this.state.shapeDrawable.setState(state)) {
            changed = true;
        }
        boolean enableCompatShadow = ShapeStateUtils.shouldDraw(state);
        // For example, moving from a state where shouldDraw is false to one where it is true flips
        // stateMatched and returns true, telling the caller the appearance changed.
        if (this.state.stateMatched != enableCompatShadow) {
            this.state.stateMatched = enableCompatShadow;
            changed = true;
        }
        return changed;
    }

    /**
     * View全体のアルファ値を指定する
     * 
     * @param alpha アルファ値
     */
    @Override
    public void setAlpha(int alpha) {
        this.state.shapeDrawable.setAlpha(alpha);
    }

    /**
     * フィルターを設定する
     * 
     * @param colorFilter カラーフィルター
     */
    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.state.shapeDrawable.setColorFilter(colorFilter);
    }

    /**
     * シェイプ外観を設定する
     * 
     * @param shapeAppearanceModel シェイプ外観
     */
    @Override
    public void setShapeAppearanceModel(@NonNull ShapeAppearanceModel shapeAppearanceModel) {
        this.state.shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
    }

    /**
     * カラーを設定する
     * 
     * @param tintColor カラー
     */
    @Override
    public void setTint(@ColorInt int tintColor) {
        this.state.shapeDrawable.setTint(tintColor);
    }

    /**
     * カラーStateListを設定する
     * 
     * @param tint カラーStateList
     */
    @Override
    public void setTintList(@Nullable ColorStateList tint) {
        this.state.shapeDrawable.setTintList(tint);
    }

    /**
     * カラーモードを設定する
     * 
     * @param tintMode カラーモード
     */
    @Override
    public void setTintMode(@Nullable PorterDuff.Mode tintMode) {
        this.state.shapeDrawable.setTintMode(tintMode);
    }

    /**
     * シェイプの状態を表すクラス
     */
    static final class ShapeState extends ConstantState {
        /**
         * 描画を委譲するシェイプDrawable
         */
        @NonNull
        ShapeModelDrawable shapeDrawable;
        /**
         * 状態の一致判定
         */
        boolean stateMatched;

        /**
         * コンストラクタ
         *
         * @param orig オリジナルの状態
         */
        public ShapeState(@NonNull ShapeState orig) {
            // Clones the inner drawable through its own constant state, so the copy does not share
            // it with the original.
            this.shapeDrawable = (ShapeModelDrawable) orig.shapeDrawable.getConstantState().newDrawable();
            this.stateMatched = orig.stateMatched;
        }

        /**
         * コンストラクタ
         *
         * @param shapeDrawable shapeDrawable
         */
        public ShapeState(ShapeModelDrawable shapeDrawable) {
            this.shapeDrawable = shapeDrawable;
            // New states start unmatched, which hides the shape until the first qualifying state
            // change.
            this.stateMatched = false;
        }

        /**
         * Drawableを複製して返す
         * 
         * @return 複製されたDrawable
         */
        @NonNull
        @Override
        public ShapeAppearanceDrawable newDrawable() {
            return new ShapeAppearanceDrawable(new ShapeState(this));
        }

        /**
         * 変更設定（個々の変更可否）を返す
         */
        @Override
        public int getChangingConfigurations() {
            // Reports no configuration-dependent changes.
            return 0;
        }
    }
}
