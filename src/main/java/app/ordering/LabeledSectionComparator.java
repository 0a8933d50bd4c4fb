/*
 * Orders stands by hall, then stand name, and labels each section with the whole hall string
 * rather than a single letter; any pair that is not two Stand2 goes to the title ordering of
 * SectionedTitleComparator.
 */
package app.ordering;

import android.text.TextUtils;

import app.data.Stand2;
import app.model2.Item;
import app.model2.Named;

/**
 * Compares two Stand2 via {@link Stand2#getHall()} and {@link Stand2#getName3()}.
 *
 *
 */
@SuppressWarnings("rawtypes")
public class LabeledSectionComparator extends SectionedTitleComparator {

	public LabeledSectionComparator(boolean numericsFirst) {
		super(numericsFirst);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Item lhs, Item rhs) {
		if(lhs instanceof Stand2 && rhs instanceof Stand2){
			Stand2 s1 = (Stand2) lhs;
			Stand2 s2 = (Stand2) rhs;
			
			int mod = 1;
			

			// When numerics do not come first, a hall starting with a non-letter such as a digit
			// sorts after halls starting with a letter.
			if (!this.numericsFirst){
				// Handle punctuation
				if (!hasSymbolTitle(lhs) && hasSymbolTitle(rhs)) {
					return (-1 * mod);
				}
				if (hasSymbolTitle(lhs) && !hasSymbolTitle(rhs)) {
					return (1 * mod);
				}
			}
			
			int ret = collator.compare(s1.getHall(), s2.getHall());
			if(ret == 0){
				ret = collator.compare(s1.getStandName(), s2.getStandName());
			}
			return ret;
			
		}else{
			return super.compare(lhs, rhs);
		}
	}

	@Override
	protected String firstLetter(Item stand2) {
		if (stand2 instanceof Stand2) {
			String hall = ((Stand2) stand2).getHall();
			if (hall != null) {
				return hall;
			}
		}
		// Non-stand items and stands without a hall share the empty section key.
		return "";
	}
	
	

	@Override
	protected boolean hasSymbolTitle(Item i) {
		String title;
		if(i instanceof Stand2){
			// For stands the symbol test looks at the hall, matching the compare order above.
			title = ((Stand2)i).getHall();
		}else{
			title = (i instanceof Named ? ((Named)i).getName() : i.getTitle());
		}
		return !TextUtils.isEmpty(title) && isSymbol(title.charAt(0)); 
	}

}
