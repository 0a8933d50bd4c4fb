/*
 * Holds an OAuth 2 access token with optional type, lifetime, refresh token and scope, and keeps
 * the raw response in Token. Each constructor leads to the six-argument one, which rejects a null
 * access token. equals and hashCode use the five token fields and ignore the raw response.
 */
package oauth;

import java.util.Objects;

import com.github.scribejava.core.utils.Preconditions;

public class OAuth2AccessToken extends Token {
    private String accessToken;
    private String tokenType;
    private Integer expiresIn;
    private String refreshToken;
    private String scope;
    
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o == null) {
            return false;
        } else if(this.getClass() != o.getClass()) {
            return false;
        } else {
            OAuth2AccessToken other = (OAuth2AccessToken)o;
            // Each field is compared with Objects.equals, so two null values match. The exact
            // class check means an instance of a subclass never equals an instance of this class.
            return !Objects.equals(this.accessToken, other.getAccessToken())?false:(!Objects.equals(this.tokenType, other.getTokenType())?false:(!Objects.equals(this.refreshToken, other.getRefreshToken())?false:(!Objects.equals(this.scope, other.getScope())?false:Objects.equals(this.expiresIn, other.getExpiresIn()))));
        }
    }
    
    public OAuth2AccessToken(String accessToken) {
        this(accessToken, (String)null);
    }
    
    @Override
    public int hashCode() {
        // Starts at 7 and folds in the five fields in equals' order with multiplier 41; a null
        // field adds 0. For example, with only accessToken set (hash h) the result is 41^4 * (287
        // + h), with int overflow wrapping.
        byte hash = 7;
        int hash1 = 41 * hash + Objects.hashCode(this.accessToken);
        hash1 = 41 * hash1 + Objects.hashCode(this.tokenType);
        hash1 = 41 * hash1 + Objects.hashCode(this.expiresIn);
        hash1 = 41 * hash1 + Objects.hashCode(this.refreshToken);
        hash1 = 41 * hash1 + Objects.hashCode(this.scope);
        return hash1;
    }
    
    public OAuth2AccessToken(String accessToken, String rawResponse) {
        this(accessToken, (String)null, (Integer)null, (String)null, (String)null, rawResponse);
    }
    
    public OAuth2AccessToken(String accessToken, String tokenType, Integer expiresIn, String refreshToken, String scope, String rawResponse) {
        super(rawResponse);
        // Only accessToken is required; every other field, including rawResponse, may be null.
        Preconditions.checkNotNull(accessToken, "access_token can\'t be null");
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }
    
    public String getAccessToken() {
        return this.accessToken;
    }
    
    public Integer getExpiresIn() {
        return this.expiresIn;
    }
    
    public String getRefreshToken() {
        return this.refreshToken;
    }
    
    public String getScope() {
        return this.scope;
    }
    
    public String getTokenType() {
        return this.tokenType;
    }
    
    @Override
    public String toString() {
        return "OAuth2AccessToken{access_token=" + this.accessToken + ", token_type=" + this.tokenType + ", expires_in=" + this.expiresIn + ", refresh_token=" + this.refreshToken + ", scope=" + this.scope + '}';
    }
}
