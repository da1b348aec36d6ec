/*
 * Holds a token parsed from a JSON response with access_token, token_type, refresh_token,
 * expires_in and scope fields, along with the caller's roles and the creation time used to compute
 * the remaining lifetime. The constructor and copyToken that take createdTime write it into the
 * JSON under CREATEDTIME. getJsonString can then be stored and later passed to the two-argument
 * constructor, which reads the creation time back.
 */
package com.pelnenor.commonutils.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {
    /**
     * Key under which the creation time, in epoch milliseconds, is kept inside the JSON.
     */
    private static final String CREATED_TIME = "CREATEDTIME";
    private static final String TAG = Token.class.getSimpleName();
    private String accessToken;
    private TokenType tokenType;
    private String refreshToken;
    private int expireInSeconds;
    private List<TokenScope> tokenScopes;
    private long createdTime;
    /**
     * The JSON the token was built from; after the three-argument constructor or copyToken it also
     * holds CREATEDTIME, and getJsonString returns it.
     */
    private JSONObject jsonObject;
    /**
     * Roles
     */
    private Set<Role> roles;

    /**
     * Requires CREATEDTIME in the JSON, so it accepts only JSON that already had a creation time
     * stored; a missing key or field throws JSONException, which is printed and rethrown.
     */
    public Token(JSONObject jsonObject, Set<Role> roles) throws JSONException {
        this.roles = roles;
        this.jsonObject = jsonObject;
        tokenScopes = new ArrayList<>();
        try {
            createdTime = jsonObject.getLong(CREATED_TIME);
            accessToken = jsonObject.getString("access_token");
            // token_type must match bearer exactly; any other value leaves tokenType null.
            tokenType = TokenType.getType(jsonObject.getString("token_type"));
            refreshToken = jsonObject.getString("refresh_token");
            expireInSeconds = jsonObject.getInt("expires_in");

            String tokenScope = jsonObject.getString("scope");
            // Scopes are split on single spaces, and an unknown name adds a null entry, so the
            // list may contain nulls.
            String[] scopeList = tokenScope.split(" ");
            for (String str : scopeList) {
                tokenScopes.add(TokenScope.getScope(str));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Adds CREATEDTIME to the given JSON object, so the caller's object changes too.
     */
    public Token(JSONObject jsonObject, Set<Role> roles, long createdTime) throws JSONException {
        this.roles = roles;
        this.jsonObject = jsonObject;
        try {
            jsonObject.put(CREATED_TIME, createdTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tokenScopes = new ArrayList<>();
        try {
            this.createdTime = createdTime;
            accessToken = jsonObject.getString("access_token");
            tokenType = TokenType.getType(jsonObject.getString("token_type"));
            refreshToken = jsonObject.getString("refresh_token");
            expireInSeconds = jsonObject.getInt("expires_in");
            String tokenScope = jsonObject.getString("scope");
            String[] scopeList = tokenScope.split(" ");
            for (String str : scopeList) {
                tokenScopes.add(TokenScope.getScope(str));
            }
        } catch (JSONException e) {
            LoggerUtil.log(TAG, "Failed to serialize token", e);
            throw e;
        }
    }

    /**
     * Replaces this instance's JSON, creation time and parsed fields in place. Roles are set only
     * after parsing succeeds, so on a JSONException the new JSON and any fields parsed so far stay
     * paired with the old roles.
     */
    public void copyToken(JSONObject jsonObject, Set<Role> roles, long createdTime) throws JSONException {
        this.jsonObject = jsonObject;
        try {
            jsonObject.put(CREATED_TIME, createdTime);
        } catch (JSONException e) {
            LoggerUtil.log(TAG, "Failed to serialize token", e);
        }
        tokenScopes = new ArrayList<>();
        try {
            this.createdTime = createdTime;
            accessToken = jsonObject.getString("access_token");
            tokenType = TokenType.getType(jsonObject.getString("token_type"));
            refreshToken = jsonObject.getString("refresh_token");
            expireInSeconds = jsonObject.getInt("expires_in");
            String tokenScope = jsonObject.getString("scope");
            String[] scopeList = tokenScope.split(" ");
            for (String str : scopeList) {
                tokenScopes.add(TokenScope.getScope(str));
            }
        } catch (JSONException e) {
            LoggerUtil.log(TAG, "Failed to serialize token", e);
            throw e;
        }
        this.roles = roles;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return The expire time of a token in seconds.
     */
    public int getExpireInSeconds() {
        // Remaining lifetime from createdTime and the current epoch time: a token created 10000 ms
        // ago with expires_in 60 gives (60000 - 10000) / 1000 = 50, and once the interval exceeds
        // expires_in the result is 0.
        long tokenCreation = createdTime;
        // The GMT calendar does not change the value, since getTimeInMillis is epoch milliseconds
        // in any zone.
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        long interval = currentTime - tokenCreation;
        // check if token is expired
        if (interval > expireInSeconds * 1000L) {
            return 0;
        }
        return (int) ((expireInSeconds * 1000L - interval) / 1000);
    }

    public String getJsonString() {
        return jsonObject.toString();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public List<TokenScope> getTokenScopes() {
        return tokenScopes;
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public String toString() {
        return "Token:" + accessToken + "\nTokenType: " + tokenType + "\nRefreshToken:" + refreshToken + "\nExpireIn: " + expireInSeconds + " Seconds";
    }

    public enum TokenType {
        BEARER("bearer");
        private String tokenType;

        TokenType(String tokenType) {
            this.tokenType = tokenType;
        }

        /**
         * Case-sensitive match that returns null for any other name; a null typeName throws
         * NullPointerException.
         */
        public static TokenType getType(String typeName) {
            if (typeName.equals(BEARER.getName())) {
                return TokenType.BEARER;
            } else {
                // Unsupported token type.
                return null;
            }
        }

        public String getName() {
            return tokenType;
        }
    }

    public enum TokenScope {
        READ("read"), WRITE("write"), TRUST("trust");
        private String scopeType;

        TokenScope(String scopeType) {
            this.scopeType = scopeType;
        }

        /**
         * Linear search over the three scopes by exact name; it returns null when none matches.
         */
        public static TokenScope getScope(String scope) {
            for (TokenScope tokenScope : TokenScope.values()) {
                if (tokenScope.getName().equals(scope)) {
                    return tokenScope;
                }
            }
            return null;
        }

        public String getName() {
            return scopeType;
        }
    }
}
