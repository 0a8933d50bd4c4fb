/*
 * Ties each kind of favourited item to its model class and to the short key string written into
 * the ENTITY_TYPE column of the favourites tables. Callers turn a class into a constant with
 * fromClass and use toString as the stored key, and fromName maps a key read back from the
 * database to its constant. getTableName names the content table whose flagged IDs FavouritesDb
 * excludes. isPrivateEntity reports a flag fixed when each constant is declared.
 */
package app.favourites;

import app.exhibitor.Company;
import app.lecture.Appointment;
import app.lecture.PrivateTalk;
import app.lecture.Talk;
import app.model.brand.Brand;
import app.model.book.Book;
import app.query.ProductItem;
import app.resource.EntityResource;
import app.jobs.Job;
import app.topics.Topic;
import app.pressinfo.PressInfo;
import app.vehicles.NoteItem;
import app.license.License;
import model.TitledEntity;
import symevex.person.Person;
import symevex.person.PersonWithImage;

public enum EntityType {
    BRAND(Brand.class),
    PRODUCT(ProductItem.class),
    VEHICLE(NoteItem.class),
    COMPANY(Company.class),
    HTML(TitledEntity.class),
    PERSON(Person.class),
    PRIVATE_CONTACT(PersonWithImage.class,true),
    PRESSINFO(PressInfo.class),
    TALK(Talk.class),
    THEME(Topic.class),
    PRIVATE_TALK(PrivateTalk.class,true),
    DOWNLOAD(EntityResource.class),
    BOOK(Book.class),
    COMPANY_APPOINTMENT(Appointment.class,true),
    JOB(Job.class),
    LICENSE(License.class),
    /**
     * These two use app.model4 classes whose simple names match the imported Person and
     * Appointment, so they are written fully qualified; toString and fromClass tell them apart by
     * class equality.
     */
    NETWORKER(app.model4.Person.class, true),
    NETWORKER_APPOINTMENT(app.model4.Appointment.class, true);
    private final boolean privateEntity;
    private final Class entityClass;
    /**
     * Constants declared with one argument come here with privateEntity false; only
     * PRIVATE_CONTACT, PRIVATE_TALK, COMPANY_APPOINTMENT, NETWORKER and NETWORKER_APPOINTMENT pass
     * true.
     */
    EntityType(Class entityClass) {
        this(entityClass, false);
    }
    EntityType(Class entityClass, boolean privateEntity) {
        this.entityClass = entityClass;
        this.privateEntity = privateEntity;

    }
    /**
     * Maps the constant's class, not the constant, to the key stored in ENTITY_TYPE, so renaming a
     * key would leave rows already saved under the old key unmatched by every query that filters
     * on it. Each declared class has a branch, so the exception is reached only if a constant with
     * a new class is added without one. Example: TALK holds Talk.class and yields "lecture", while
     * THEME yields "theme".
     */
    @Override
    public String toString() {
        String result;
        if (entityClass.equals(Company.class)) {
            result = "company";
        } else if (entityClass.equals(Topic.class)) {
            result = "theme";
        } else if (entityClass.equals(Talk.class)) {
            result = "lecture";
        } else if (entityClass.equals(ProductItem.class)) {
            result = "product";
        } else if (entityClass.equals(NoteItem.class)) {
            result = "vehicle";
        } else if (entityClass.equals(Job.class)) {
            result = "job";
        } else if (entityClass.equals(License.class)) {
            result = "license";
        } else if (entityClass.equals(Brand.class)) {
            result = "brand";
        } else if (entityClass.equals(TitledEntity.class)) {
            result = "bookmark";
        } else if (entityClass.equals(PressInfo.class)) {
            result = "info";
        } else if (entityClass.equals(Person.class)) {
            result = "person";
        } else if (entityClass.equals(PersonWithImage.class)) {
            result = "contact";
        } else if (entityClass.equals(app.model4.Person.class)) {
            result = "networker";
        } else if (entityClass.equals(app.model4.Appointment.class)) {
            result = "ma";
        } else if (entityClass.equals(PrivateTalk.class)) {
            result = "privatetalk";
        } else if (entityClass.equals(Appointment.class)) {
            result = "ca";
        } else if (entityClass.equals(EntityResource.class)) {
            result = "download";
        } else if (entityClass.equals(Book.class)) {
            result = "book";
        } else {
            throw new RuntimeException("Undefined entity class" + entityClass.toString());
        }
        return result;
    }
    /**
     * Calls toString on each constant in declaration order. An unknown key throws rather than
     * returning null.
     */
    public static EntityType fromName(String key) {
        // Each candidate's key comes from its toString, so a lookup runs that comparison chain
        // once per constant; "lecture" returns TALK, while "talk" throws.
        EntityType[] values = EntityType.values();
        for (EntityType value: values) {
            if (value.toString().equals(key)) {
                return value;
            }
        }
        throw new RuntimeException("Undefined entity class" + key);

    }
    /**
     * Matches by exact class equality, so a subclass of a listed class is not found and throws;
     * each class is declared once, so the first match is the only one.
     */
    public static EntityType fromClass(Class entityClass) {
        EntityType[] values = EntityType.values();
        for (EntityType value: values) {
            if (value.entityClass.equals(entityClass)) {
                return value;
            }
        }
        throw new RuntimeException("Undefined entity class " + entityClass.toString());
    }
    /**
     * Gives the content table whose FLAGS column FavouritesDb.appendIdSubquery reads. Only ten
     * constants have a table; HTML, PRIVATE_CONTACT, PRIVATE_TALK, DOWNLOAD, BOOK,
     * COMPANY_APPOINTMENT, NETWORKER and NETWORKER_APPOINTMENT fall to the default and throw.
     */
    public String getTableName() {
        String tableName;
        switch (this) {
            case COMPANY:
                tableName = "FIRMEN";
                break;
            case BRAND:
                tableName = "MARKEN";
                break;
            case PRESSINFO:
                tableName = "PRESSEINFOS";
                break;
            case TALK:
                tableName = "VORTRAEGE";
                break;
            case THEME:
                tableName = "THEMEN";
                break;
            case PRODUCT:
                tableName = "PRODUKTE";
                break;
            case VEHICLE:
                tableName = "FAHRZEUGE";
                break;
            case PERSON:
                tableName = "PERSONEN";
                break;
            case JOB:
                tableName = "JOBS";
                break;
            case LICENSE:
                tableName = "LIZENZEN";
                break;
            default:
                throw new RuntimeException("unsupported entity class" + entityClass.toString());

        }
        return tableName;
    }
    public Class getEntityClass() {
        return entityClass;
    }
    public boolean isPrivateEntity() {
        return privateEntity;
    }

}
