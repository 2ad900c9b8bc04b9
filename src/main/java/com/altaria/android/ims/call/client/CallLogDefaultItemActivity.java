/*
 * Default call log screen: its adapter reuses the shared CallLogAdapter binding, then makes each
 * row's photo and icon views clickable. Both clicks reach the activity's handleItemClick with that
 * row's cursor and _id.
 */
package com.altaria.android.ims.call.client;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;

import com.garrebex.voip.android.client.CommonCallLogItemActivity;

/**
 * ディフォルトの発着信履歴画面のActivity。
 *
 */
public class CallLogDefaultItemActivity extends CommonCallLogItemActivity {

	/**
	 * ディフォルトのアダプタを生成する。
	 */
	@Override
	protected CursorAdapter createAdapter(Cursor c) {
		return new CallLogDefaultCursorAdapter(c);
	}

	/**
	 * 通話ログ項目用のディフォルトアダプタ。
	 */
	protected class CallLogDefaultCursorAdapter extends CallLogItemActivity.CallLogAdapter {
		/**
		 * コンストラクタ。
		 */
		public CallLogDefaultCursorAdapter(Cursor c) {
			super(c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			final CallLogItemActivity.ViewHolder holder = (CallLogItemActivity.ViewHolder) view.getTag();
			// Position and _id are captured at bind time because the cursor moves as other rows
			// bind; the click reads its cursor back from the list at that position.
			final int position = cursor.getPosition();
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));

			holder.photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Cursor c = (Cursor) CallLogDefaultItemActivity.this.getListView().getItemAtPosition(position);
					CallLogDefaultItemActivity.this.handleItemClick(c, id);
				}
			});
			holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Cursor c = (Cursor) CallLogDefaultItemActivity.this.getListView().getItemAtPosition(position);
					CallLogDefaultItemActivity.this.handleItemClick(c, id);
				}
			});
		}
	}
}
