/*
 * Contract for types that expose a list of social media links.
 */
package app.model3;

import java.util.List;

public interface HasMedia {

    List<SocialLink> getMedia();
}
