/*
 * Checks that a UserProfile keeps every field when toVCard's card is written to text with
 * ez-vcard, parsed back and read into a new profile with readVCard. The test also checks that the
 * formatted name joins the first and last name with one space.
 */
package app.model4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * The matchmaking profile goes out as a vCard (digital business card, contact export) and is
 * read back from one.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileVCardTest {

    @Test
    public void profileSurvivesAVCardRoundTrip() {
        UserProfile profile = new UserProfile();
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        profile.setCompany("ACME");
        profile.setEmail("ann@example.org");
        profile.setPosition("Engineer");
        profile.setWeb("http://localhost/ann");
        profile.setPhone("+49 1");
        profile.setLinkedin("http://localhost/in/ann");
        profile.setHeadline("Cranes");

        // Going through text and parsing again, rather than reusing the VCard object, proves the
        // fields survive the vCard format itself.
        String text = Ezvcard.write(profile.toVCard()).go();
        VCard card = Ezvcard.parse(text).first();
        assertEquals("Ann Lee", card.getFormattedName().getValue());

        UserProfile read = new UserProfile();
        read.readVCard(card);
        assertEquals("Ann", read.getFirstName());
        assertEquals("Lee", read.getLastName());
        assertEquals("ACME", read.getCompany());
        assertEquals("ann@example.org", read.getEmail());
        assertEquals("Engineer", read.getPosition());
        assertEquals("http://localhost/ann", read.getWeb());
        assertEquals("+49 1", read.getPhone());
        assertEquals("http://localhost/in/ann", read.getLinkedin());
        assertEquals("Cranes", read.getHeadline());
    }
}
