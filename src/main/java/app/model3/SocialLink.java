/*
 * Pairs a social platform type with a url, where each type is looked up from a short label string
 * through fromLabel.
 */
package app.model3;

import app.util.UriUtils;

/**
 * Represents a link to a social platform (e. g. LinkedIn or Twitter).
 *
 *
 */
public final class SocialLink {

    public enum SocialType {

        INVALID(""),
        TRIPADVISOR("A"),
        BLOG("B"),
        FACEBOOK("F"),
        FLICKR("R"),
        TWITTER("T"),
        GOOGLEPLUS("G"),
        YOUTUBE("Y"),
        XING("X"),
        LINKEDIN("L"),
        TIKTOK("O"),
        PINTEREST("P"),
        INSTAGRAM("I"),
        KUNUNU("K"),
        SPOTIFY("S"),
        TUBMLR("U"),
        VIMEO("V");

        private final String label;

        SocialType(String label) {
            this.label = label;
        }

        /**
         * Matches the label against toString, which returns the short label, not the constant
         * name: "F" gives FACEBOOK, while "FACEBOOK" or null gives INVALID.
         */
        public static SocialType fromLabel(String label) {
            if (label == null || label.isEmpty()) {
                return INVALID;
            }
            for ( SocialType type : values() ) {
                if ( label.equals(type.toString()) ) {
                    return type;
                }
            }
            return INVALID;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private SocialType type;
    private String url;

    public SocialLink(SocialType type, String url) {
        this.type = type;
        this.url = url;
    }

    /**
     * Creates a link of type INVALID with an empty url.
     */
    public SocialLink() {
        this(SocialType.INVALID, "");
    }

    /**
     * Validity depends only on whether UriUtils reports the platform as installed for this type;
     * the url is not examined.
     */
    public boolean isValid() {
        return UriUtils.isPlatformInstalled(this.getType());
    }

    public SocialType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
