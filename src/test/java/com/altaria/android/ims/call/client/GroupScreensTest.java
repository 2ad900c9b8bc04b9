package com.altaria.android.ims.call.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Groups;
import android.widget.EditText;

import app.call.resolver.CallServiceResolver;
import app.device.ObjectCache;
import app.sound.CallControl;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import java.util.List;

import net.oblafen.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sip.core.SipAddress;
import sip.core.SipRequest;

/**
 * The add-group screen writes a new contacts group under the account it was opened for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class GroupScreensTest {

    /** Stands in for the IMS service part's resolver, which is not in the build yet. */
    static class Resolver extends CallServiceResolver {
        public SipUri resolveCallee(String protocol, SipUri domain, SipUri contact) {
            return null;
        }
        public String normalizeNumber(String number) {
            return number;
        }
        public Uri buildDialUri(String number, Context context) {
            return null;
        }
        public void dialCall(Context context, CallControl call, SipAddress remote, CallLogRecord history,
                SipRequest signature) {
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ObjectCache.put(2, new Resolver());
    }

    private AddGroupActivity openAddGroup() {
        Intent intent = new Intent(context, AddGroupActivity.class).putExtra("account_name", "0501234567");
        AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void savedGroupIsWrittenUnderTheAccount() {
        AddGroupActivity screen = openAddGroup();
        ((EditText) screen.findViewById(ResourceIds.ViewIds.addGroupNameEdit())).setText("  Family  ");
        screen.findViewById(ResourceIds.ViewIds.addGroupSaveButton()).performClick();

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(Groups.CONTENT_URI, inserts.get(0).getUri());
        // Leading and trailing blanks are dropped from the name.
        assertEquals("Family", inserts.get(0).getContentValues().getAsString(Groups.TITLE));
        assertEquals("0501234567", inserts.get(0).getContentValues().getAsString(Groups.ACCOUNT_NAME));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blankNameIsRefused() {
        AddGroupActivity screen = openAddGroup();
        ((EditText) screen.findViewById(ResourceIds.ViewIds.addGroupNameEdit())).setText(" \u3000 ");
        screen.findViewById(ResourceIds.ViewIds.addGroupSaveButton()).performClick();

        assertEquals(0, shadowOf(context.getContentResolver()).getInsertStatements().size());
        assertEquals(context.getString(ResourceIds.StringIds.groupNameRequired()), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }
}
