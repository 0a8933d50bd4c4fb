/*
 * Runs a free-text search over exactly one of twelve entity types. It turns the search term into a
 * SQL WHERE clause against that type's table and reads each result row back as a list item. The
 * constructor fixes the entity type and splits the term into words. buildListQuery and readItem
 * both branch on that same type, so a query's columns and its row reader always belong together.
 * Companies bypass the generic load: loadItems runs up to three company queries in turn and merges
 * them without duplicates, earlier passes first. Loading a single item is not supported.
 */
package app.provider;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import app.favourites.FavouritesDb;
import app.jobs.Job;
import app.jobs.JobQueryBase;
import app.lecture.Talk;
import app.lecture.TalkProvider;
import app.license.License;
import app.license.LicenseQuery;
import app.model.brand.Brand;
import app.model.brand.BrandQuery;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;
import app.vehicles.NoteItem;
import symevex.person.Person;
import symevex.person.PersonQuery;
import app.poi.PoiItem;
import app.poi.StandListQuery;
import app.pressinfo.PressInfo;
import app.pressinfo.PressInfoQuery;
import app.query.BaseProductQuery;
import app.query.ProductItem;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import model.TitledEntity;

import java.util.ArrayList;
import java.util.List;

public class EntityQueryProvider extends CursorRepository {

	/**
	 * The whole trimmed term; only appendWordMatch uses it, to match a complete entry in a
	 * delimited list.
	 */
	final String searchTerm;
	
	/**
	 * The term split into words; every LIKE search and each notes subquery requires all of these
	 * words.
	 */
	final String[] searchWords;
	
	/**
	 * Decides which query builder and which cursor reader run; fixed at construction.
	 */
	final Class entityType;
	
	/**
	 * Throws a RuntimeException for any type outside the twelve accepted here. A null entityType
	 * fails on toString and a null searchTerm fails on trim, both with a NullPointerException.
	 */
	public EntityQueryProvider(Class entityType, String searchTerm)
	{
		if(!(Company.class.equals(entityType) || Talk.class.equals(entityType) 
				|| Topic.class.equals(entityType) || ProductItem.class.equals(entityType) || NoteItem.class.equals(entityType)
				|| Brand.class.equals(entityType) || TitledEntity.class.equals(entityType) || Person.class.equals(entityType)
				|| PressInfo.class.equals(entityType) || Job.class.equals(entityType) || PoiItem.class.equals(entityType) || 
				License.class.equals(entityType)))
				throw new RuntimeException("Unsupported entity type " + entityType.toString());
		this.entityType = entityType;
		this.searchTerm = searchTerm.trim();
		// Only runs of spaces collapse, not tabs. Example: "  red   car " trims to "red   car",
		// collapses to "red car" and splits into ["red", "car"]. An empty term yields one empty
		// word, and LIKE '%%' then matches any non-null column value.
		this.searchWords = searchTerm.trim().replaceAll(" +", " ").split(" ");
	}
	
	/**
	 * Appends company rows from sql to items, skipping any whose id is in exclude, and marks each
	 * kept row by the pass it came from. Ad-word hits get flag 4 and selected; name hits get
	 * expanded. Does nothing when mode, items or sql is null.
	 */
	private void loadRows(LoadMode mode, SqlStatement sql, List<Item> items, List<Item> exclude, boolean adWord, boolean name)
	{
		if(mode == null || items == null || sql == null)
			return;
		Cursor c = SqlDatabase.getInstance().rawQuery(sql.getSql(), sql.getArgs());
		if(c != null)
		{
			while(c.moveToNext())
			{
				// The cast holds because loadRows is only called from the Company branch of
				// loadItems, where readItem builds Company objects.
				Company company = (Company)readItem(mode, c);
				if(!containsEntity(company, exclude))
				{
					// A leading space on ad-word and name hits makes their sort key compare lower,
					// in plain character ordering, than names starting with a letter or digit.
					company.setSortOrder((adWord || name ? " " : "") + company.getName());
					if(adWord)
						company.addFlag(4);
					company.setSelected(adWord);
					company.setExpanded(name);
					items.add(company);
				}
			}
			c.close();
		}
	}
	
	/**
	 * Compares ids with equals in one linear pass; a null item or a null list counts as not
	 * contained. The de-duplication in loadItems therefore costs time proportional to the product
	 * of the list sizes.
	 */
	public static boolean containsEntity(Item item, List<Item> others)
	{
		if(item == null || others == null)
			return false;
		int len = others.size();
		for(int i = 0; i < len; i++)
		{
			if(others.get(i).getId().equals(item.getId()))
				return true;
		}
		return false;
	}
	
	/**
	 * For companies, builds the result in three groups: ad-word matches first, then name matches
	 * when top results are enabled, then the general search. Each later group drops ids already
	 * present in an earlier one, so a company matching both its ad words and its name appears
	 * once, in the ad-word group. Other types defer to the base repository.
	 */
	@Override
	public ArrayList<Item> loadItems(LoadMode mode)
	{
		if(Company.class.equals(entityType))
		{
			boolean topResults = AppSettings.isTopResultsEnabled();
			ArrayList<Item> adWordCompanies = new ArrayList<Item>();
			ArrayList<Item> nameCompanies = new ArrayList<Item>();

			ArrayList<Item> items = new ArrayList<Item>();
			loadRows(mode, adWordsQuery(), adWordCompanies, null, true, false);
			if(adWordCompanies.size() > 0)
				items.addAll(adWordCompanies);
			if(topResults)
			{
				// Passing adWordCompanies as the exclude list keeps ad-word hits out of the name
				// group.
				loadRows(mode, companyNameQuery(), nameCompanies, adWordCompanies, false, true);
				if(nameCompanies.size() > 0)
					items.addAll(nameCompanies);
			}
			// Rows from the general query are added untagged; both earlier lists are checked so
			// nothing is listed twice.
			SqlStatement sql = companyQuery();
			Cursor c = SqlDatabase.getInstance().rawQuery(sql.getSql(), sql.getArgs());
			if(c != null)
			{
				while(c.moveToNext())
				{
					Item item = readItem(mode, c);
					if(!containsEntity(item, nameCompanies) && !containsEntity(item, adWordCompanies))
						items.add(item);
				}
				c.close();
			}
			return items;
		}
		else
			return super.loadItems(mode);
	}
	
	/**
	 * Creates an empty instance of the configured type and fills it from the current cursor row
	 * with that type's own reader. Each reader must fit the columns selected by the matching query
	 * below.
	 */
	@Override
	protected Item readItem(LoadMode mode, Cursor c) {
		if(Company.class.equals(entityType))
		{
			Company res = new Company();
			return res.loadListFromCursor(c);
		}
		else if(Topic.class.equals(entityType))
		{
			Topic res = new Topic();
			return res.readFromCursor(c);
		}
		else if(Talk.class.equals(entityType))
		{
			return new Talk().readCommon(c);
		}
		else if(ProductItem.class.equals(entityType))
		{
			return new ProductItem().loadSummary(c);
		}
		else if(NoteItem.class.equals(entityType))
		{
			return new NoteItem().loadSummary(c);
		}
		else if(Brand.class.equals(entityType))
		{
			return new Brand().readSummary(c);
		}
		else if(TitledEntity.class.equals(entityType))
		{
			TitledEntity item = new TitledEntity();
			return item.readFromCursorWithColumns(c);
		}
		else if(Person.class.equals(entityType))
		{
			Person item = new Person();
			return item.readFromCursor(c);
		}
		else if(PressInfo.class.equals(entityType))
		{
			PressInfo item = new PressInfo();
			return item.readList(c);
		}
		else if(Job.class.equals(entityType))
		{
			Job item = new Job();
			return item.fromListCursor(c);
		}
		else if(License.class.equals(entityType))
		{
			License item = new License();
			return item.readFromCursor(c);
		}
		else if(PoiItem.class.equals(entityType))
		{
			PoiItem item = new PoiItem();
			return item.readFromCursor(c);
		}
		// Unreachable for any instance built through the constructor, which accepts exactly the
		// twelve types handled above.
		return null;
	}

	/**
	 * Maps the entity type to its search query for the base repository; loadItems builds its
	 * company queries directly instead.
	 */
	@Override
	protected SqlStatement buildListQuery(LoadMode mode) {
		if(Company.class.equals(entityType))
		{
			return companyQuery();
		}
		else if(Topic.class.equals(entityType))
		{
			return themesQuery();
		}
		else if(Talk.class.equals(entityType))
		{
			return lecturesQuery();
		}
		else if(ProductItem.class.equals(entityType))
		{
			return productsQuery();
		}
		else if(NoteItem.class.equals(entityType))
		{
			return vehiclesQuery();
		}
		else if(Brand.class.equals(entityType))
		{
			return brandsQuery();
		}
		else if(TitledEntity.class.equals(entityType))
		{
			return htmlPagesQuery();
		}
		else if(Person.class.equals(entityType))
		{
			return personsQuery();
		}
		else if(PressInfo.class.equals(entityType))
		{
			return pressQuery();
		}
		else if(Job.class.equals(entityType))
		{
			return jobsQuery();
		}
		else if(License.class.equals(entityType))
		{
			return licensesQuery();
		}
		else if(PoiItem.class.equals(entityType))
		{
			return poiTypesQuery();
		}
		return null;
	}
	
	/**
	 * Matches the whole search term as one complete entry of a pipe-separated list in each column.
	 * The four patterns cover the entry alone, first, last and in the middle. Example: "bike"
	 * matches "car|bike|boat" and "bike", but not "motorbike" or "bikes|car". The surrounding
	 * parentheses keep the OR chain grouped when callers join it with AND.
	 */
	SqlBuilder appendWordMatch(SqlBuilder sql, String table, String[] columns)
	{
		sql.appendToken("(");
		for(int i = 0; i < columns.length; i++)
		{
			sql.whereLike(table, columns[i], searchTerm).or();
			sql.whereLike(table, columns[i], searchTerm + "|%").or();
			sql.whereLike(table, columns[i], "%|" + searchTerm).or();
			sql.whereLike(table, columns[i], "%|" + searchTerm + "|%");
			if(i < columns.length - 1)
				sql.or();
		}
		sql.appendToken(")");
		return sql;
	}

	/**
	 * Builds one parenthesised OR group per search word across all columns and joins the groups
	 * with AND, so each word must appear as a substring of at least one column. Example: words red
	 * and car with columns NAME and INFO give (NAME LIKE '%red%' OR INFO LIKE '%red%') AND (NAME
	 * LIKE '%car%' OR INFO LIKE '%car%'). Callers supply any outer parentheses.
	 */
	SqlBuilder appendLikeClauses(SqlBuilder sql, String table, String[] columns)
	{
		for(int i = 0; i < searchWords.length; i++)
		{
			sql.appendToken("(");
			for(int j = 0; j < columns.length; j++)
			{
				sql.whereLike(table, columns[j], "%" + searchWords[i] + "%");
				if(j < columns.length - 1)
					sql.or();
			}
			sql.appendToken(")");
			if(i < searchWords.length - 1)
				sql.and();
		}
		return sql;
	}
	
	/**
	 * Matches brands by text in their own columns or by a note containing the words. The notes
	 * subquery is joined with OR outside the parentheses, so either path is enough. Results follow
	 * S_ORDER.
	 */
	SqlStatement brandsQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(BrandQuery.LIST_COLUMNS).fromTable("MARKEN").
				whereClause().appendToken("(");
		appendLikeClauses(sql, "MARKEN", new String[] { "NAME", "LAND",
				"STADT", "FIRMA", "INFO", "S_ORDER" }).appendToken(")");
		sql.or().appendToken(CursorHelper.qualifyColumn("MARKEN", "ID")).inOperator().appendToken("(");
		FavouritesDb.Notes.appendTextSearch(sql, Brand.class, searchWords).appendToken(")");
		sql.orderByColumn("MARKEN", "S_ORDER");
		return sql.build();
	}
	
	/**
	 * The three wrappers select the company passes used by loadItems: ad-word list, general column
	 * search, and name only.
	 */
	SqlStatement adWordsQuery()
	{
		return companiesQuery(false, true);
	}
	
	SqlStatement companyQuery()
	{
		return companiesQuery(false, false);
	}
	
	SqlStatement companyNameQuery()
	{
		return companiesQuery(true, false);
	}
	
	/**
	 * Builds WHERE ((PARENT_ID = -1 OR PARENT_ID IS NULL OR FLAGS has bit 2) AND match) OR ID IN
	 * notes-search. nameOnly takes precedence if both flags are set. The notes subquery is
	 * appended in every mode, so each of the three company passes also returns companies whose
	 * notes contain the words.
	 */
	SqlStatement companiesQuery(boolean nameOnly, boolean adWordsOnly)
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(FirmListQuery.LIST_COLUMNS).fromTable("FIRMEN").whereClause()
				.appendToken("((").whereColumnEquals("FIRMEN", "PARENT_ID", "-1").or().whereIsNull("FIRMEN", "PARENT_ID").or()
				.whereColumnBitMask("FIRMEN", "FLAGS", 2)
				.appendToken(")").and();
		if(nameOnly)
			appendLikeClauses(sql, "FIRMEN", new String[] { "NAME" });
		else if(adWordsOnly)
			appendWordMatch(sql, "FIRMEN",  new String[] { "ADWORDLISTE" });
		else
		{
			appendLikeClauses(sql, "FIRMEN", new String[] { "NAME", "S_ORDER",
				"STADT", "INFO",  "PROFIL", "LAND", "SUCHWORTLISTE" });
		}
		// Since AND binds tighter than OR, the added clause forms its own alternative. It admits
		// any company with PARENT_ID other than -1 whose INFO contains every word, whatever the
		// conditions before it.
		if(!(nameOnly || adWordsOnly) && AppSettings.isMerchandiseInfoSearchEnabled())
		{
			// also search the INFO column of sub-companies
			sql.or().whereNotEquals("FIRMEN", "PARENT_ID",  "-1").and();
			appendLikeClauses(sql, "FIRMEN",  new String[] { 
				"INFO" });
		}
		// Closes the parenthesis still open from the leading "((", so the notes alternative
		// applies to the whole expression.
		sql.appendToken(")");
		
		sql.or().appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID")).inOperator().appendToken("(");
		FavouritesDb.Notes.appendTextSearch(sql, Company.class, searchWords).appendToken(")");
		return sql.build();
	}
	
	/**
	 * Finds pages through a word index rather than page text. For each search word, the page id
	 * must be among the HTMLPAGE_ID values linked to a WORDLIST entry whose WORD contains that
	 * word, and these per-word conditions are joined with AND. All page columns are selected and
	 * no ordering applies.
	 */
	SqlStatement htmlPagesQuery()
	{
	   SqlBuilder sql = new SqlBuilder().selectColumn("*").fromTable("HTMLPAGES").whereClause();
	   for(int i = 0; i < searchWords.length; i++)
	   {
	   	sql.appendToken(CursorHelper.qualifyColumn("HTMLPAGES", TitledEntity.Columns.idColumn)).inOperator().appendToken("(").select().
	   	appendToken(CursorHelper.qualifyColumn("HTMLPAGES_WORDLIST_REL", "HTMLPAGE_ID")).fromTable("HTMLPAGES_WORDLIST_REL").
	   	whereClause().appendToken(CursorHelper.qualifyColumn("HTMLPAGES_WORDLIST_REL", "WORDLIST_ID")).inOperator().appendToken("(").
	   	select().appendToken(CursorHelper.qualifyColumn("WORDLIST", "ID")).fromTable("WORDLIST").whereClause().
	   	whereLike("WORDLIST", "WORD", "%" + searchWords[i] + "%").appendToken("))");
	   	if(i < searchWords.length - 1)
				sql.and();
	   }
	   return sql.build();
	}
	
	/**
	 * Jobs, licences and persons are matched only on their own columns, with no notes subquery,
	 * and each is ordered by a single column.
	 */
	SqlStatement jobsQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(JobQueryBase.LIST_COLUMNS).fromTable("JOBS").whereClause()
				.appendToken("(");
		appendLikeClauses(sql, "JOBS", new String[] { "TITEL", "ORT", "INFO" });
		sql.appendToken(")").orderByColumn("JOBS", "S_ORDER");
		return sql.build();
	}
	
	SqlStatement licensesQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(LicenseQuery.LIST_COLUMNS).fromTable("LIZENZEN").whereClause()
				.appendToken("(");
		appendLikeClauses(sql, "LIZENZEN", new String[] { "NAME", "INFO" });
		sql.appendToken(")").orderByColumn("LIZENZEN", "S_ORDER");
		return sql.build();
	}
	
	SqlStatement personsQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(PersonQuery.LIST_COLUMNS).fromTable("PERSONEN").whereClause()
				.appendToken("(");
		appendLikeClauses(sql, "PERSONEN", new String[] { "ANZEIGENAME", "FIRMA", "INFO", "STADT", "LAND" });
		sql.appendToken(")").orderByColumn("PERSONEN", "ANZEIGENAME");
		return sql.build();
	}
	
	/**
	 * Besides the text match, keeps only POITYPEN rows whose TYPE occurs at least once in
	 * KARTENELEMENTE. The GROUP BY reduces that table's types to a distinct list for the IN test.
	 */
	SqlStatement poiTypesQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(StandListQuery.COLUMNS).fromTable("POITYPEN").whereClause()
			   .appendToken("(");
		appendLikeClauses(sql, "POITYPEN",  new String[]  { "NAME", "SUCHWORTLISTE" });
		sql.appendToken(")").and().appendToken(CursorHelper.qualifyColumn("POITYPEN", "TYPE")).inOperator().appendToken("(").
			selectColumn(CursorHelper.qualifyColumn("KARTENELEMENTE", "TYPE")).fromTable("KARTENELEMENTE").
			appendToken("GROUP BY " + CursorHelper.qualifyColumn("KARTENELEMENTE", "TYPE")).appendToken(")");
		 return sql.build();	
	}
	
	/**
	 * Ordered by TITEL, with DATUMZEIT breaking ties between equal titles.
	 */
	SqlStatement pressQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(PressInfoQuery.LIST_COLUMNS).fromTable("PRESSEINFOS").whereClause().
				appendToken("(");
		appendLikeClauses(sql, "PRESSEINFOS", new String[] { "TITEL", "UNTERTITEL", "INFO", "BILDER_TEXTE" });
		sql.appendToken(")").or().appendToken(CursorHelper.qualifyColumn("PRESSEINFOS", "ID")).inOperator().appendToken("(");
		FavouritesDb.Notes.appendTextSearch(sql, PressInfo.class, searchWords).appendToken(")");
		sql.orderByColumns("PRESSEINFOS", new String[] { "TITEL", "DATUMZEIT" });
		return sql.build();
	}
	
	/**
	 * Products and vehicles share one shape: detail columns of their own table, a text match on
	 * INFO, UNTERTITEL and TITEL, a notes alternative and S_ORDER ordering.
	 */
	SqlStatement productsQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(BaseProductQuery.detailColumns("PRODUKTE")).fromTable("PRODUKTE").whereClause().
				appendToken("(");
		appendLikeClauses(sql, "PRODUKTE", new String[] { "INFO", "UNTERTITEL", "INFO",
			"TITEL" });
		sql.appendToken(")").or().appendToken(CursorHelper.qualifyColumn("PRODUKTE", "ID")).inOperator().appendToken("(");
		FavouritesDb.Notes.appendTextSearch(sql, ProductItem.class, searchWords).appendToken(")");
		sql.orderByColumn("PRODUKTE",  "S_ORDER");
		return sql.build();
	}
	
	SqlStatement vehiclesQuery()
	{
		SqlBuilder sql = new SqlBuilder().selectColumn(BaseProductQuery.detailColumns("FAHRZEUGE")).fromTable("FAHRZEUGE").whereClause().
				appendToken("(");
		appendLikeClauses(sql, "FAHRZEUGE", new String[] { 
				"INFO", "UNTERTITEL", "INFO", "TITEL" });
		sql.appendToken(")").or().appendToken(CursorHelper.qualifyColumn("FAHRZEUGE", "ID")).inOperator().appendToken("(");
		FavouritesDb.Notes.appendTextSearch(sql, NoteItem.class, searchWords).appendToken(")");
		sql.orderByColumn("FAHRZEUGE",  "S_ORDER");
		return sql.build();
	}

	/**
	 * Matches seven talk columns or notes; results are ordered by BEGINN, then S_ORDER.
	 */
	SqlStatement lecturesQuery()
	{
		 SqlBuilder sql = new SqlBuilder().selectColumn(TalkProvider.LIST_COLUMNS).fromTable("VORTRAEGE").whereClause().
			   appendToken("(");
		 appendLikeClauses(sql, "VORTRAEGE",  new String[] { "TITEL", "UNTERTITEL", 
			   "INFO", "ORT", "INFO_LANG", "SPONSOR", "SUCHWORTLISTE" });
		 sql.appendToken(")").or().appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID")).inOperator().appendToken("(");
		 FavouritesDb.Notes.appendTextSearch(sql, Talk.class, searchWords).appendToken(")");
		 sql.orderByColumns("VORTRAEGE",  new String[] { "BEGINN", "S_ORDER" });
		 return sql.build();
	}
	
	SqlStatement themesQuery()
	{
		// only themes linked to companies, products or talks, without flag 4
		SqlBuilder sql = new SqlBuilder().selectColumn(TopicQuery.COLUMNS).fromTable("THEMEN").whereClause().
			   appendToken("(");
		// The parenthesis opened after WHERE closes only at the very end, so the word groups, the
		// linked test and the flag test form one AND chain. The three HAT_ columns are used bare
		// as truth tests. No notes subquery and no ordering apply.
		appendLikeClauses(sql, "THEMEN",  new String[]  { "S_ORDER", "TITEL" });
		sql.and().appendToken("(").appendToken(CursorHelper.qualifyColumn("THEMEN", "HAT_FIRMEN")).or().appendToken(CursorHelper.qualifyColumn("THEMEN", "HAT_PRODUKTE")).
		   or().appendToken(CursorHelper.qualifyColumn("THEMEN", "HAT_VORTRAEGE")).appendToken(")").and().not().whereColumnBitMask("THEMEN", "FLAGS", 4).
		   appendToken(")");
		 return sql.build();
		 
	}

	@Override
	public Class getEntityClass() {
		return entityType;
	}

	/**
	 * Any attempt to load a single item through this repository fails; only list searches are
	 * served.
	 */
	@Override
	protected SqlStatement buildDetailQuery(LoadMode mode, String itemId) {
		throw new UnsupportedOperationException("This provider does not supports single entities.");
	}
}
