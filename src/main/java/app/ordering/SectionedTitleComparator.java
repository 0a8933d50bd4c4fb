package app.ordering;

import android.text.TextUtils;

import app.model2.Item;
import java.util.List;
import sections.SectionLabeler;

/**
 * Sorts items by title and labels sections by the first letter of the title. Unless numerics come first,
 * titles starting with a symbol go after all others.
 */

@SuppressWarnings("rawtypes")
public class SectionedTitleComparator extends TitleComparator implements SectionLabeler {

	/**
	 * When false, firstLetter returns an empty string for every item, so every item gets the same
	 * empty label.
	 */
	protected boolean byFirstLetter=true;
	
	public SectionedTitleComparator(boolean numericsFirst) {
		super(numericsFirst);
	}
	
	public SectionedTitleComparator(boolean numericsFirst, boolean byFirstLetter) {
		super(numericsFirst);
		this.byFirstLetter = byFirstLetter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Item o1, Item o2) {
		int mod = 1;
		
		if (!this.numericsFirst){
			//Handle punctuation
			if (!hasSymbolTitle(o1) && hasSymbolTitle(o2)) {
				return (-1 * mod);
			}
			if (hasSymbolTitle(o1) && !hasSymbolTitle(o2)) {
				return (1 * mod);
			}
		}
		
		//Else just compare the titles...
		return collator.compare(o1.getTitle(), o2.getTitle());
	}

	@Override
	public String getSectionTitle(List categoryItems, Item item) {
		return firstLetter(item);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getKey(List companyItems, Item item) {
		return firstLetter(item);
	}


	protected String firstLetter(Item companyItem) {
		// Keeps the raw first character, so "apple" and "Apple" get different labels. A null or
		// empty title gives an empty label.
		return (byFirstLetter && !TextUtils.isEmpty(companyItem.getTitle()) ? String.valueOf(companyItem.getTitle().charAt(0)) : "");
	}
	
	

	@SuppressWarnings("unchecked")
	@Override
	public String getDescription(List companyItems, Item item) {
		return firstLetter(item);
	}
	
	protected boolean hasSymbolTitle(Item i){
		return !TextUtils.isEmpty(i.getTitle()) && isSymbol(i.getTitle().charAt(0)); 
	}
	
}
