/*
 * Maps each entity class the guide lists to a type number from 0 to 18, and each type to a layout,
 * a view-tag key and a holder class. BaseItemAdapter.getView calls getItemType, then getLayoutRes
 * when it must inflate, then createViewHolder, which uses getTagId to cache one holder per row
 * view. The four switches must agree. A new type needs a layout, a tag id and a holder case, and
 * getItemTypeCount must cover it; otherwise getView inflates an invalid layout or throws on a null
 * holder.
 */
package app.listitem;

import android.view.View;

import app.model2.Item;
import app.model2.SimpleItem;
import app.model2.TextItem;
import app.exhibitor.Company;
import app.topics.Topic;
import app.vehicles.NoteItem;
import app.query.ProductItem;
import app.lecture.Talk;
import app.model.brand.Brand;
import app.provider.WordCountEntity;
import model.TitledEntity;
import symevex.person.Person;
import app.pressinfo.PressInfo;
import app.resource.EntityResource;
import app.jobs.Job;
import app.license.License;
import app.model.book.Book;
import app.poi.PoiItem;
import app.data.Stand2;

import de.teldatix.android.eyeguidecf.bauma16.R;

public class GuideListAdapter extends BaseItemAdapter {
	@Override
	public int getItemType(Item item) {
		// The instanceof chain is checked from top to bottom and the first match wins. An entity
		// that is an instance of several listed classes gets the earliest type, so reordering
		// branches can change an entity's row.
		int type = -1;
		
		if (item instanceof Company) {
			type = 0;
		} else if (item instanceof TextItem) {
			type = 1;
		} else if (item instanceof SimpleItem) {
			// Type numbers do not follow the chain order, e.g. SimpleItem is 16 and
			// app.model4.Person is 14. Only the number matters to the other switches.
			type = 16; // separator
		} else if (item instanceof Topic) {
			type = 2;
		} else if (item instanceof NoteItem) {
			type = 4;
		} else if(item instanceof ProductItem) {
			type = 3;
		} else if (item instanceof Talk) {
			type = 5;
		} else if (item instanceof Brand) {
			type = 6;
		} else if (item instanceof WordCountEntity) {
			type = 7;
		} else if (item instanceof TitledEntity) {
			type = 8;
		} else if (item instanceof app.model4.Person) {
			type = 14;
		} else if (item instanceof Person) {
			type = 9;
		} else if (item instanceof PressInfo) {
			type = 10;
		} else if (item instanceof EntityResource) {
			type = 11;
		} else if (item instanceof Job) {
			type = 12;
		} else if (item instanceof License) {
			type = 13;
		} else if (item instanceof PoiItem) {
			type = 15;
		} else if (item instanceof Book) {
			type = 17;
		} else if (item instanceof Stand2) {
			type = 18;
		}

		// stays -1 when the entity type has no list item
		return type;
	}

	@Override
	protected ItemViewHolder createViewHolder(int type, View view) {
		// Each type stores its holder on the row view under its own tag key. A view tagged by
		// another type therefore yields nothing here, and a fresh holder is built and stored.
		final int tag_id = getTagId(type);
        ItemViewHolder item = null;

        Object tv = view.getTag(tag_id);
        switch (type) {
		// Each case reuses the cached holder when its class matches. Otherwise it builds one over
		// the given view and caches it, so the holder's view lookups run once per row view.
		case 0:
			if (tv instanceof CompanyViewHolder) {
				item = (CompanyViewHolder) tv;
			} else {
                item = new CompanyViewHolder(view);
				view.setTag(tag_id, item);
			}
			break;
		// Type 1 is the TextItem row. It is drawn with the category separator layout and is
		// reported as a separator by isSeparator.
		case 1: // separator
			if (tv instanceof SeparatorViewHolder) {
				item = (SeparatorViewHolder) tv;
			} else {
                item = new SeparatorViewHolder(view);
				view.setTag(tag_id, item);
			}
			break;
		case 2:
			if (tv instanceof ThemeItemHolder) {
				item = (ThemeItemHolder) tv;
			} else {
                item = new ThemeItemHolder(view);
                view.setTag(tag_id, item);
			}
			break;
		case 3:
			// Types 3 and 4 compare the exact class rather than using instanceof, so a subclass
			// instance found under the tag is replaced by a new holder of the named class.
			if (tv == null || tv.getClass() != ProductItemHolder.class) {
                item = new ProductItemHolder(view);
				view.setTag(tag_id, item);
			} else {
                item = (ProductItemHolder) tv;
			}
			break;
		case 4:
			// NoteItem rows use VehicleViewHolder with the product layout of type 3, but keep a
			// separate tag key.
			if (tv == null || tv.getClass() != VehicleViewHolder.class) {
                item = new VehicleViewHolder(view);
				view.setTag(tag_id, item);
			} else {
                item = (VehicleViewHolder) tv;
			}
			break;	
		case 5:
			if (tv instanceof TalkItemHolder) {
				item = (TalkItemHolder) tv;
			}else {
                item = new TalkItemHolder(view);
				view.setTag(tag_id, item);
			}
			break;
		case 6: // brand
			if (tv instanceof BrandViewHolder) {
				item = (BrandViewHolder) tv;
			}
			else {
                item = new BrandViewHolder(view);
				view.setTag(tag_id, item);
			}
			break;
		case 7: // search suggestion
			if (tv instanceof SearchSuggestionItemHolder) {
				item = (SearchSuggestionItemHolder) tv;
			} else {
                item = new SearchSuggestionItemHolder(view);
				view.setTag(tag_id, item);
			}
			break;
		case 8:
			if (tv instanceof HtmlPageViewHolder) {
				item = (HtmlPageViewHolder) tv;
			}
			else {
                item = new HtmlPageViewHolder(view);
				view.setTag(tag_id, item);
			}
			break;
		case 9:
			if (tv instanceof ContactItemHolder) {
				item = (ContactItemHolder) tv;
			}
			else {
                item = new ContactItemHolder(view);
				view.setTag(tag_id, item);
			}
			break;
		case 14:
			if (tv instanceof PersonItemHolder) {
				item = (PersonItemHolder) tv;
			}
			else {
                item = new PersonItemHolder(view);
				view.setTag(tag_id, item);
			}
			break;
        case 18:
            if (tv instanceof NameItemHolder) {
                item = (NameItemHolder) tv;
            }
            else {
                item = new NameItemHolder(view);
                view.setTag(tag_id, item);
            }
            break;
        case 10: // press info
            if (tv instanceof PressItemHolder) {
                item = (PressItemHolder) tv;
            } else {
                item = new PressItemHolder(view);
                view.setTag(tag_id, item);
            }
            break;
        case 11:
            if (tv instanceof DownloadViewHolder) {
                item = (DownloadViewHolder) tv;
            } else {
                item = new DownloadViewHolder(view);
                view.setTag(tag_id, item);
            }
            break;
        case 12:
            if (tv instanceof JobViewHolder) {
                item = (JobViewHolder) tv;
            } else {
                item = new JobViewHolder(view);
                view.setTag(tag_id, item);
            }
            break;
        case 13:
            if (tv instanceof LicenseViewHolder) {
                item = (LicenseViewHolder) tv;
            } else {
                item = new LicenseViewHolder(view);
                view.setTag(tag_id, item);
            }
            break;
        case 15: // poi search result
            if (tv instanceof PoiItemHolder) {
                item = (PoiItemHolder) tv;
            } else {
                item = new PoiItemHolder(view);
                view.setTag(tag_id, item);
            }
            break;
        // Type 16 is the SimpleItem row, the second type isSeparator reports.
        case 16: // separator
            if (tv instanceof SeparatorItemHolder) {
                item = (SeparatorItemHolder) tv;
            } else {
                item = new SeparatorItemHolder(view);
                view.setTag(tag_id, item);
            }
            break;
        case 17: // book item
            if (tv instanceof BookViewHolder) {
                item = (BookViewHolder) tv;
            } else {
                item = new BookViewHolder(view);
                view.setTag(tag_id, item);
            }
            break;
		}
		
		// Stays null for a type with no case, which makes getView throw.
		return item;
	}

	@Override
	public int getLayoutRes(int type) {
		// -1 is returned for a type outside 0 to 18. getView throws on type -1 before calling
		// this, so through getView only known types arrive.
		int layout = -1;
		
		switch (type) {
		case 0:
			layout = R.layout.list_item_company;
			break;
		case 1: // separator
			layout = R.layout.list_item_catergory_separator;
			break;

		case 2: // theme
			layout = R.layout.list_item_theme;
			break;

		// Product and vehicle rows share one layout, as do types 9 and 14 below, so a change to
		// such a layout affects both row types.
		case 3: // product
		case 4: // vehicle
			layout = R.layout.list_item_product;
			break;
		case 5: // lecture
			layout = R.layout.list_item_talk;
			break;
		case 6: // brand
			layout = R.layout.list_item_brand;
			break;
		case 7: // search suggestion item
			layout = R.layout.list_item_search_suggestion;
			break;
		case 8: // normal html page
			layout = R.layout.list_item_html_page;
			break;
		case 9:
		case 14:
			layout = R.layout.list_item_person;
			break;
        case 10: // press info
            layout = R.layout.list_item_press_info;
            break;
        case 11:
            layout = R.layout.list_item_download;
            break;
        case 12:
            layout = R.layout.list_item_job;
            break;
        case 13:
            layout = R.layout.list_item_license;
            break;
        case 15:
            layout = R.layout.list_item_poi_search;
            break;
        case 16: // separator
            layout = R.layout.list_item_now_next_separator;
            break;
        case 17:
            layout = R.layout.list_item_book;
            break;
        case 18:
            layout = R.layout.list_item_stand;
            break;
		default:
			break;
		}
		
		return layout;
	}

	@Override
	public int getItemTypeCount() {
		// The interface requires every type to be below this count. Types 0 through 18 give 19, so
		// adding type 19 means returning 20.
		return 19; // keep this number equal to the number of item type values
	}

	@Override
	public boolean isSeparator(int type) {
		// True for the two separator rows, TextItem (1) and SimpleItem (16).
		return type == 1 || type == 16;
	}
	
	/**
	 * Returns -1 for an unknown type. Types that share a layout (3 and 4, 9 and 14) still get
	 * distinct ids, so their holders never overwrite each other's tag.
	 */
	public int getTagId(int itemType) {
		int res = -1;
		
		switch (itemType) {
			case 0:
				res = R.id.list_item_company_tag_id;
				break;
			case 1: // separator
				res = R.id.list_item_category_separator_tag_id;
				break;
			case 2:
				res = R.id.list_item_theme_tag_id;
				break;
			case 3:
				res = R.id.list_item_product_tag_id;
				break;
			case 4:
				res = R.id.list_item_vehicle_tag_id;
				break;
			case 5:
				res = R.id.list_item_talk_tag_id;
				break;
			case 6:
				res = R.id.list_item_brand_tag_id;
				break;
			case 7:
				res = R.id.list_item_search_suggestion_tag_id;
				break;
			case 8:
				res = R.id.list_item_html_page_tag_id;
				break;
			case 9:
				res = R.id.list_item_person_tag_id;
				break;
			case 10:
				res = R.id.list_item_press_info_tag_id;
				break;
			case 11:
				res = R.id.list_item_download_tag_id;
				break;
			case 12:
				res = R.id.list_item_job_tag_id;
				break;
			case 13:
				res = R.id.list_item_license_tag_id;
				break;
			case 14:
				res = R.id.list_item_matchmaking_person_tag_id;
				break;
			case 15:
				res = R.id.list_item_poi_tag_id;
				break;
			case 16: // separator
				res = R.id.list_item_now_next_tag_id;
				break;
			case 17: // book item
				res = R.id.list_item_book_tag_id;
				break;
            case 18:
                res = R.id.list_item_stand_tag_id;
                break;
		}
		
		return res;
	}
}
