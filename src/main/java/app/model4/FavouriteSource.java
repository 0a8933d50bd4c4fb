/*
 * Exposes the current user's favourite people as repository items, taken from the profile ApiBase
 * returns for the app context. loadItems hands back that very list rather than a copy.
 */
package app.model4;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;

import app.matchmaking2.ApiBase;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.RepositoryBase;

public class FavouriteSource extends RepositoryBase {

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {
        UserProfile authUser = ApiBase.getCurrentUser(SymeVexCFApp.getInstance());
        return (ArrayList) authUser.favourites;
    }

    @Override
    public Item loadItem(LoadMode mode, String id) {
        return new Person();
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }
}
