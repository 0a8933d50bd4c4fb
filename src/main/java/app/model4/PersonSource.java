/*
 * A favourites loader preset with networkersOnly true that reports Person as its entity class.
 */
package app.model4;

import symevex.person.PersonFavouritesLoader;

public class PersonSource extends PersonFavouritesLoader {

    public PersonSource() {
        super();

        networkersOnly = true;
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }
}
