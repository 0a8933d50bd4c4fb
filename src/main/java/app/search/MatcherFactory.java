/*
 * Lazily created singleton that returns a new ContainsMatcher for labeled items and null
 * otherwise; fieldName is not used.
 */
package app.search;

import app.model2.Item;
import app.model2.Labeled;

public final class MatcherFactory {
	
	private static MatcherFactory instance;
	
	public static MatcherFactory getInstance()
	{
		if(instance == null)
			 instance = new MatcherFactory();
		return instance;
	}
	
	private MatcherFactory()
	{
		
	}
	
	public EntityMatcher createMatcher(Item item, String fieldName)
	{
		if(item instanceof Labeled)
		{
			return new ContainsMatcher();
		}
		return null;
	}
	
	

}
