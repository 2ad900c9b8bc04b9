/*
 * An abstract activity base that logs creation and start and, on each resume, hands the subclass's
 * getStateListener result to OssUtil.setScreenId before the parent resume runs. pauseBase and
 * resumeBase call the parent's onPause and onResume directly, so they skip the screen-id step in
 * this class and any override a subclass adds.
 */
package com.altaria.android.ims.call;

import android.os.Bundle;

import app.jaltatix.ConfigKeys;
import oss.OssUtil;
import app.util.Logger;

public abstract class BasicComActivity extends BaseActivity implements ConfigKeys {
	protected abstract ServiceCode getStateListener();

	public BasicComActivity() {
		super();
	}

	/**
	 * 親クラスの onPause のみを実行する
	 */
	protected void pauseBase() {
		super.onPause();
	}

	/**
	 * 親クラスの onResume のみを実行する
	 */
	protected void resumeBase() {
		super.onResume();
	}

	/**
	 * アクティビティ作成時の処理
	 *
	 * @param savedInstanceState 保存済みの条件
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		Logger.info("BasicComActivity","onCreate");
		super.onCreate(savedInstanceState);
	}

	/**
	 * アクティビティ一時停止時の処理
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * アクティビティ再開時の処理
	 */
	@Override
	protected void onResume() {
		OssUtil.setScreenId(this, getStateListener());
		super.onResume();
	}

	/**
	 * アクティビティ起動時の処理
	 */
	@Override
	protected void onStart() {
		Logger.info("BasicComActivity","onStart");
		super.onStart();
	}
}
