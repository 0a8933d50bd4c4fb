/*
 * Names two places for client credentials: a header or the query string.
 */
package oauth2;

public enum ClientCredentialLocation {
    Header,
    QueryString
}
