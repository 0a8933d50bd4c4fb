/*
 * Shared id, key and sort-order fields, all null until a subclass constructor sets them.
 */
package app.model3;

public abstract class BaseItem implements Identifiable {

    protected String id = null;
	protected String key = null;
	protected String sortOrder;

	@Override
    public String getId() {
		return id;
	}

    @Override
	public String getKey() {
		return key;
	}
}
