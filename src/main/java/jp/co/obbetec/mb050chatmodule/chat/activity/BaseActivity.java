package jp.co.obbetec.mb050chatmodule.chat.activity;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the chat module's screens; fragment support for the photo and video pagers.
 */
public class BaseActivity extends FragmentActivity {
}
