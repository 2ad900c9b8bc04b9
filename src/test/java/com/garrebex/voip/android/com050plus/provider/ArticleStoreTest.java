package com.garrebex.voip.android.com050plus.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.article.Article;

import org.junit.Before;
import com.altaria.android.ims.call.FreshProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * Notices kept by the push provider: listed newest first, one opened by its number with its
 * detail written back, and the notice title falling back to the default one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleStoreTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        FreshProcess.begin();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    private void insert(String number, String titleEn) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("title_en", titleEn);
        v.put("date", 1000L);
        resolver.insert(PushContract.NotificationsTable.NOTIFICATIONS_URI, v);
    }

    @Test
    public void noticesAreListedAndOneIsOpenedAndUpdated() {
        insert("N1", "First");
        insert("N2", "Second");
        try (Cursor c = resolver.query(PushContract.NotificationsTable.NOTIFICATIONS_URI, null, null, null,
                PushContract.NotificationsTable._ID + " DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Second", ArticleStore.cursorToContents(c).getTitleFor(Locale.US));
        }

        ArticleStore store = new ArticleStore(context);
        Article opened = store.loadContent("N1");
        assertEquals("N1", opened.getArticleNumber());
        assertEquals("First", opened.getTitleFor(Locale.US));

        // the detail is written onto the row with that number only; an unknown number changes none
        assertEquals(1, ArticleStore.writeContent(context, "N1", store.loadContent("N2")));
        assertEquals("Second", store.loadContent("N1").getTitleFor(Locale.US));
        assertEquals(0, ArticleStore.writeContent(context, "N9", opened));
    }

    @Test
    public void unknownNoticeOpensEmptyWithTheDefaultTitle() {
        Article missing = new ArticleStore(context).loadContent("X");
        assertNull(missing.getInfo(Locale.US));
        assertEquals(context.getString(com.garrebex.voip.android.com050plus.R.string.push_notify_title),
                missing.getNotificationTitle(context));
        assertEquals(30, ArticleStore.getMaxArticleCount(context));
    }
}
