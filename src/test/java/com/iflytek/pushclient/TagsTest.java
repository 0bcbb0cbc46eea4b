/*
 * Tests tag calls through the tag server. setTags, appendTags, delTags and delAllTags each report
 * their result as a "tags" event and change the back end's USER_DEFINED set. Basic preset tags are
 * stored and sent after bind, and setInstallChannel sends a PRESET tag. Calls with no app id, an
 * empty list or an illegal tag send no method_tags broadcast.
 */
package com.iflytek.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.iflytek.pushclient.connection2.TagsUtil;
import com.iflytek.pushclient.stub.AndroidHost;
import com.iflytek.pushclient.util.PreferenceStore;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

public class TagsTest extends PushTestBase {

    /**
     * Clears events first so that awaitEvent returns this call's result and not an earlier one.
     */
    private String tagResult(Runnable call) {
        events.clear();
        call.run();
        return awaitEvent("tags ");
    }

    @Test
    public void userTagsAreSetAppendedAndDeletedAtTheTagServer() {
        bind();

        assertEquals("tags set sports,news 0", tagResult(() -> PushManager.setTags(app, "sports,news")));
        assertEquals("tags append music 0", tagResult(() -> PushManager.appendTags(app, "music")));
        assertEquals("tags del sports 0", tagResult(() -> PushManager.delTags(app, "sports")));
        // {sports, news}, then adding music and removing sports, leaves news and music in that
        // order.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("news", "music")), backend.tags(APP_ID, "USER_DEFINED"));

        // delAllTags is reported as a set with empty tags, hence the two spaces.
        assertEquals("tags set  0", tagResult(() -> PushManager.delAllTags(app)));
        assertEquals(Collections.emptySet(), backend.tags(APP_ID, "USER_DEFINED"));
    }

    @Test
    public void basicPresetTagsAreStoredAfterBindAndPresetTagsGoOnTopOfThem() {
        bind();
        String basic = TagsUtil.getPresetTags(app).toString();
        await(() -> basic.equals(PreferenceStore.getInstance().getString("com.iflytek.pushclient.basic_preset_tags")));
        // The whole basic preset text is stored as one BASIC_PRESET tag, not split at commas.
        assertEquals(Collections.singleton(basic), backend.tags(APP_ID, "BASIC_PRESET"));

        assertEquals("tags set {\"installChannel\":\"store_a\"} 0",
                tagResult(() -> PushManager.setInstallChannel(app, "store_a")));
        assertEquals(Collections.singleton("{\"installChannel\":\"store_a\"}"), backend.tags(APP_ID, "PRESET"));
    }

    @Test
    public void anEmptyOrIllegalTagOrNoAppIdSendsNothing() {
        // This call comes before startWork, so there is no app id yet.
        PushManager.setTags(app, "sports");
        PushManager.startWork(app, APP_ID);
        PushManager.setTags(app, "");
        PushManager.appendTags(app, "no spaces allowed");
        // "a," has an empty last tag.
        PushManager.delTags(app, "a,");
        PushManager.setGameServer(app, "s-1");
        AndroidHost.pump();

        // Bind itself sends BASIC_PRESET tags, so those broadcasts are left out of the check.
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "method_tags".equals(i.getStringExtra("method"))
                        && !"BASIC_PRESET".equals(i.getStringExtra("tags_type"))));
    }
}
