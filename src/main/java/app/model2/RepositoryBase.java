/*
 * Base for repositories that handle a single entity class; the reported class list holds just that
 * class.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Collection;

public abstract class RepositoryBase implements ItemRepository {


    @Override
    public Collection<Class> getClasses() {
        // A new list is built on each call, so changing it does not affect the repository.
        ArrayList<Class> lst = new ArrayList<>();
        lst.add(this.getEntityClass());
        return lst;
    }
}
