package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.matchmaking.MatchmakingTestSupport;
import oauth.OAuthConfig;

/**
 * J18: the sign-in providers build their authorize URLs from their configs: the flow's state and response type
 * go into the URL, and the state is not taken for the User-Agent of the provider's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthProvidersTest {

    @Test
    public void authorizeUrlsCarryStateAndResponseType() throws Exception {
        MatchmakingTestSupport.loadSampleConfigs();

        Uri bookfair = Uri.parse(MatchmakingClient.getInstance().createRequest(MatchmakingClient.getConfig()).getUrl());
        assertEquals("code", bookfair.getQueryParameter("response_type"));
        assertEquals("egcf-state", bookfair.getQueryParameter("state"));
        assertEquals("*", bookfair.getQueryParameter("scope"));
        assertEquals("false", bookfair.getQueryParameter("popup"));

        OAuthConfig sync = VmpAuthProvider.getSyncConfig();
        assertEquals("sync", sync.getState());
        assertNull(sync.getUserAgent());
        Uri vmp = Uri.parse(VmpAuthProvider.getInstance().createRequest(sync).getUrl());
        assertEquals("token", vmp.getQueryParameter("response_type"));
        assertEquals("sync", vmp.getQueryParameter("state"));
        assertEquals("/oauth/authorize", vmp.getPath());
    }
}
