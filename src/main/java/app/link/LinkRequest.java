/*
 * Carries a link ID and target URI fixed at construction, plus an optional NavPoint listener;
 * setListener returns this so it can be chained.
 */
package app.link;

import android.net.Uri;

import app.api.RouteMapManager;

public class LinkRequest {

  private RouteMapManager.NavPoint listener;
  private String label;
  private int id;
  private final Uri uri;

  public LinkRequest(int linkId, Uri targetUri) {
    this.id = linkId;
    this.uri = targetUri;
  }

  public RouteMapManager.NavPoint getListener() {
    return listener;
  }

  public String getLabel() {
    return label;
  }

  public int getId() {
    return id;
  }

  public Uri getUri() {
    return uri;
  }

  public LinkRequest setListener(RouteMapManager.NavPoint listener) {
    this.listener = listener;
    return this;
  }

}
