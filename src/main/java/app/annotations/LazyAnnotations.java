/*
 * Holds an annotation set whose entries come from a producer that the constructor registers with a
 * value store as a lazy value. Every read of the entries goes through CachedValues.get, with the
 * reflection handle of the annotations property, so emptiness and iteration both use the list that
 * the lazy value holds. Lookup by qualified name is handed to Defaults, with this set as the
 * argument.
 */
package app.annotations;

import annotation.AnnotationEntry;
import annotation.AnnotationSet;
import functions.Producer;
import naming.QualifiedName;
import reflection.PropertyHandle;
import runtime.Checks;
import runtime.PropertyRef;
import runtime.Refs;
import storage.CachedValue;
import storage.CachedValues;
import storage.ValueStore;

import java.util.Iterator;
import java.util.List;

public class LazyAnnotations implements AnnotationSet {

    // Reflection handle of the lazily computed "annotations" property
    static final PropertyHandle<Object>[] properties = new PropertyHandle[]{
            Refs.property(new PropertyRef(Refs.classOf(LazyAnnotations.class), "annotations", "getAnnotations()Ljava/util/List;"))
    };


    /**
     * The only state of the set, created once in the constructor from the producer.
     */
    private final CachedValue annotationsLazy;

    /**
     * Both arguments go through Checks.requireNonNullParam before the store is asked for the lazy
     * value.
     */
    public LazyAnnotations(ValueStore storageManager, Producer<? extends List<? extends AnnotationEntry>> compute) {
        Checks.requireNonNullParam(storageManager, "storageManager");
        Checks.requireNonNullParam(compute, "compute");
        this.annotationsLazy = storageManager.lazyValue(compute);
    }

    private final List<AnnotationEntry> getAnnotations2() {
        // properties[0] names the annotations property for CachedValues.get, and the raw List cast
        // drops the wildcard element type of the producer's list.
        return (List) CachedValues.get(this.annotationsLazy, this, properties[0]);
    }

    @Override
    public boolean hasAnnotation(QualifiedName fqName) {
        // Delegated to Defaults with this instance, as is findAnnotation below.
        return Defaults.has(this, fqName);
    }

    @Override
    public AnnotationEntry findAnnotation(QualifiedName fqName) {
        return Defaults.find(this, fqName);
    }

    @Override
    public boolean isEmpty() {
        return this.getAnnotations2().isEmpty();
    }

    @Override
    public Iterator<AnnotationEntry> iterator() {
        return this.getAnnotations2().iterator();
    }
}
