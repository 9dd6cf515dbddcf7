package standin;

import android.net.Uri;

import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Branch's API servers (api.branch.io, not reachable here), plugged in as the SDK's
 * network layer: answers the SDK's install/open request with the link data of the link the app
 * was opened with (its query parameters, +clicked_branch_link true), or +clicked_branch_link false
 * when it was opened without one; other calls answer an empty object.
 */
public class BranchApiStandIn extends BranchRemoteInterface {
    @Override
    public BranchResponse doRestfulGet(String url) {
        return new BranchResponse("{}", 200);
    }

    @Override
    public BranchResponse doRestfulPost(String url, JSONObject payload) {
        StandIns.log("branch: " + url);
        if (!url.endsWith("v1/install") && !url.endsWith("v1/open")) return new BranchResponse("{}", 200);
        try {
            JSONObject data = new JSONObject();
            String link = payload.optString("external_intent_uri", null);
            data.put("+clicked_branch_link", link != null);
            if (link != null) {
                Uri uri = Uri.parse(link);
                for (String name : uri.getQueryParameterNames()) data.put(name, uri.getQueryParameter(name));
            }
            JSONObject ans = new JSONObject().put("session_id", String.valueOf(System.nanoTime()))
                    .put("identity_id", payload.optString("identity_id", "standin"))
                    .put("device_fingerprint_id", "standin").put("link", "").put("data", data.toString());
            return new BranchResponse(ans.toString(), 200);
        } catch (JSONException e) {
            return new BranchResponse("{}", 400);
        }
    }
}
